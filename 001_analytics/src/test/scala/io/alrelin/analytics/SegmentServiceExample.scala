package io.alrelin.analytics

import io.alrelin.core.domain.values.Email
import io.alrelin.primitives.types.Secret
import zio.*

/**
 * Does the back end's part: it builds `SegmentServiceLive.layer` on the example's config, license,
 * database and in-memory repositories, then uses every hook. Segment's client sends to the URL in
 * EVENT_SINK_URL (by default http://localhost:8089, where `stubs/EventSink.java` listens).
 */
object SegmentServiceExample extends ZIOAppDefault:

  // Releasing the layer after the hooks waits until the client has sent every event.
  override def run =
    (for
      service <- ZIO.service[SegmentServiceLive]
      _       <- service.onStartup *> service.onStarted(true) *> service.onLived(true)
      _       <- service.onApiInteracted("GET", "/api/clusters", 200, ApiClient(ApiClient.Type.Cli, "1.4.0"), Email("admin@acme.example"))
      _       <- service.onStopped
    yield ()).provide(
      SegmentServiceLive.layer,
      InMemoryBackend.layer(InMemoryBackend.Data()),
      ZLayer.succeed(InMemoryBackend.config),
      ZLayer(System.envOrElse("EVENT_SINK_URL", "http://localhost:8089").map(SegmentConfig.On(Secret("example-write-key"), _))),
      ZLayer.succeed(InMemoryBackend.sharedDataSource),
      PostgresDBInfoRepository.layer
    ) *> Console.printLine("Sent the five events.")
