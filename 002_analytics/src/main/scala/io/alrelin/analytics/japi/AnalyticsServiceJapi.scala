/*
 * Exposes ZIO-based event tracking to Java callers as cancellable futures. The constructor builds
 * one shared environment from the given HTTP client, an endpoint picked by the dev flag, an SLF4J
 * logger and the live clock. Each track call runs the service effect against that environment.
 */
package io.alrelin.analytics.japi

import io.alrelin.analytics.domain.AnalyticsEvent
import io.alrelin.analytics.service.{AnalyticsService, TokenAccessor}
import io.alrelin.common.scala.OpaqueCancellableFuture
import io.alrelin.common.scala.ZIOToJApi._
import sttp.client3.UriContext
import sttp.client3.httpclient.zio.HttpClientZioBackend
import zio.ZLayer
import zio.clock.Clock
import zio.logging.slf4j.Slf4jLogger

import java.net.http.HttpClient

/**
 * A java friendly facade for AnalyticsService.
 * Can be used by non-scala applications
 *
 * This class adapts the AnalyticsService:
 * * STTP for the http client library
 * * SLF4J for the logging library
 */
final class AnalyticsServiceJapi(tokenAccessor: TokenAccessor, isDev: Boolean, httpClient: HttpClient) {

  import AnalyticsServiceJapi._
  private val backend         = HttpClientZioBackend.usingClient(httpClient)
  /**
   * True selects the staging URI; false selects production.
   */
  private val endpoint        = if (isDev) STAGING_ENDPOINT_URI else PROD_ENDPOINT_URI
  private val backendLayer    = ZLayer.succeed(backend)
  private val serviceLayer    = backendLayer >>> AnalyticsService.live(tokenAccessor, endpoint)
  /**
   * The logger ignores its context argument and logs each message unchanged.
   */
  private val env             = Slf4jLogger.make((_, message) => message) ++ Clock.live ++ serviceLayer

  def track(event: AnalyticsEvent): OpaqueCancellableFuture[Unit] =
    AnalyticsService
      .track(event)
      .provideLayer(env)
      .ignore
      .japi
}

object AnalyticsServiceJapi {
  val PROD_ENDPOINT_URI    = uri"https://a.analytics.example/"
  val STAGING_ENDPOINT_URI = uri"https://staging.a.analytics.example/"
}
