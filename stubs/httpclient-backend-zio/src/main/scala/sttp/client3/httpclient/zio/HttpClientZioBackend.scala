// Stand-in for sttp's ZIO 1 HttpClient backend (`httpclient-backend-zio`), which no registry here serves.
// It sends each request through sttp core's own HttpClient backend, on the client it is given, and runs the
// send as a ZIO 1 Task. Only what the analytics facade calls is here.
package sttp.client3.httpclient.zio

import sttp.capabilities.Effect
import sttp.client3.{HttpClientFutureBackend, Request, Response, SttpBackend}
import sttp.monad.MonadError
import zio.{Task, ZIO}

import java.net.http.HttpClient

object HttpClientZioBackend {

  def usingClient(client: HttpClient): SttpBackend[Task, Any] = new SttpBackend[Task, Any] {
    private val delegate = HttpClientFutureBackend.usingClient(client)

    // The requests sent here describe their responses without effects of their own, so the future
    // backend can read them.
    override def send[T, R >: Any with Effect[Task]](request: Request[T, R]): Task[Response[T]] =
      ZIO.fromFuture(_ => delegate.send(request.asInstanceOf[Request[T, Any]]))

    override def close(): Task[Unit] = ZIO.fromFuture(_ => delegate.close())

    override def responseMonad: MonadError[Task] = TaskMonadError
  }

  private object TaskMonadError extends MonadError[Task] {
    override def unit[T](t: T): Task[T]                                  = ZIO.succeed(t)
    override def map[T, T2](fa: Task[T])(f: T => T2): Task[T2]           = fa.map(f)
    override def flatMap[T, T2](fa: Task[T])(f: T => Task[T2]): Task[T2] = fa.flatMap(f)
    override def error[T](t: Throwable): Task[T]                         = ZIO.fail(t)
    override def eval[T](t: => T): Task[T]                               = ZIO.effect(t)
    override def ensure[T](f: Task[T], e: => Task[Unit]): Task[T]        = f.ensuring(e.orDie)
    override protected def handleWrappedError[T](rt: Task[T])(h: PartialFunction[Throwable, Task[T]]): Task[T] =
      rt.catchSome(h)
  }
}
