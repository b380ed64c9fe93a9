package io.alrelin.analytics.service

import io.alrelin.analytics.domain.AnalyticsEvent
import io.alrelin.analytics.dto.Mapper
import io.circe.syntax._
import sttp.client3._
import sttp.model.{MediaType, Uri}
import zio.logging.{log, Logging}
import zio.{Has, RIO, Task, URLayer, ZIO, ZLayer}

trait AnalyticsService {
  def track(event: AnalyticsEvent): Task[Unit]
}

object AnalyticsService {

  def live(tokenAccessor: TokenAccessor, endpoint: Uri): URLayer[Has[SttpBackend[Task, Any]], Has[AnalyticsService]] =
    ZLayer.fromService[SttpBackend[Task, Any], AnalyticsService](Live(tokenAccessor, endpoint, _))

  /**
   * A failure is logged here before it is handed on, since the Java facade discards it.
   */
  def track(event: AnalyticsEvent): RIO[Has[AnalyticsService] with Logging, Unit] =
    ZIO
      .accessM[Has[AnalyticsService]](_.get.track(event))
      .tapError(error => log.warn(s"Could not track analytics event $event: $error"))

  private final case class Live(tokenAccessor: TokenAccessor, endpoint: Uri, backend: SttpBackend[Task, Any])
      extends AnalyticsService {

    // The event leaves as the API's event, in JSON; any answer but 2xx is a failure.
    override def track(event: AnalyticsEvent): Task[Unit] =
      for {
        token <- Task(tokenAccessor.getToken())
        response <- basicRequest
          .post(endpoint)
          .auth
          .bearer(token)
          .body(Mapper.eventMapper(event).asJson.noSpaces)
          .contentType(MediaType.ApplicationJson)
          .send(backend)
        _ <- ZIO
          .fromEither(response.body)
          .mapError(body => new RuntimeException(s"Analytics API answered ${response.code}: $body"))
      } yield ()
  }
}
