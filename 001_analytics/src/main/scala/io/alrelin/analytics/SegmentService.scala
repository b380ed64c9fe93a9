/*
 * Declares analytics hooks for service lifecycle changes and API calls; each returns UIO, so no
 * error reaches callers, and sendEvent is visible only inside the analytics package.
 */
package io.alrelin.analytics

import io.circe.JsonObject
import io.alrelin.core.domain.values.Email
import zio.UIO

trait SegmentService {

  private[analytics] def sendEvent(eventName: String, context: JsonObject, properties: JsonObject, userEmail: Option[Email]): UIO[Unit]

  def onStarted(isReady: Boolean): UIO[Unit]

  def onLived(isReady: Boolean): UIO[Unit]

  def onStopped: UIO[Unit]

  def onStartup: UIO[Unit]

  def onApiInteracted(method: String, endpoint: String, statusCode: Int, apiClient: ApiClient, userEmail: Email): UIO[Unit]

}
