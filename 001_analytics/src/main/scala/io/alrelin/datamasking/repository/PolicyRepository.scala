/*
 * The data masking policy store, seen through its count alone.
 */
package io.alrelin.datamasking.repository

import zio.UIO

trait PolicyRepository:
  def countAll(): UIO[Int]
