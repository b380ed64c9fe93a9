/*
 * The monitoring alert store, asked only for its custom alerts' count.
 */
package io.alrelin.monitoring.db

import zio.UIO

trait AlertV2Repository:
  def countNumberOfCustomAlerts(): UIO[Int]
