package io.alrelin.common.scala

import zio.{CancelableFuture, Runtime, ZEnv, ZIO}

import java.util.concurrent.{CompletableFuture, Future, TimeUnit}
import scala.concurrent.ExecutionContext

/**
 * A running effect, seen from Java: wait on it with get, or stop it with cancel. Only
 * java.util.concurrent types show in its members.
 */
final class OpaqueCancellableFuture[A] private[scala] (running: CancelableFuture[A]) extends Future[A] {
  private val completed = new CompletableFuture[A]
  running.onComplete(_.fold(completed.completeExceptionally, completed.complete))(ExecutionContext.parasitic)

  // Cancelling also interrupts the effect itself.
  override def cancel(mayInterruptIfRunning: Boolean): Boolean = {
    val cancelled = completed.cancel(mayInterruptIfRunning)
    if (cancelled) running.cancel()
    cancelled
  }

  override def isCancelled: Boolean                 = completed.isCancelled
  override def isDone: Boolean                      = completed.isDone
  override def get(): A                             = completed.get()
  override def get(timeout: Long, unit: TimeUnit): A = completed.get(timeout, unit)
}

object ZIOToJApi {

  implicit final class ZIOToJApiOps[A](private val effect: ZIO[ZEnv, Throwable, A]) extends AnyVal {

    /**
     * Starts the effect on ZIO's default runtime.
     */
    def japi: OpaqueCancellableFuture[A] = new OpaqueCancellableFuture(Runtime.default.unsafeRunToFuture(effect))
  }
}
