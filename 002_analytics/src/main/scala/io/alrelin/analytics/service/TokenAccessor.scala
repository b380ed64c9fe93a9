package io.alrelin.analytics.service

/**
 * Gives the current access token for the analytics API. It has a single method, so a Java caller
 * can hand in a lambda.
 */
trait TokenAccessor {
  def getToken(): String
}
