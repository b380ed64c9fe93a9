package io.alrelin.admin.api.logging

import zio.{Cause, UIO, ZIO}

/**
 * Logs the message at error level, with the error as its cause.
 */
extension (zio: ZIO.type)
  def logThrowable(message: => String, error: Throwable): UIO[Unit] = ZIO.logErrorCause(message, Cause.fail(error))
