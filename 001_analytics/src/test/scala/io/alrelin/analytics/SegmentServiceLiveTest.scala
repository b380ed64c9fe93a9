/*
 * Runs SegmentServiceLive against a local HTTP server that collects the batches Segment's client
 * posts, and checks the JSON each hook produces. The service is built on the default in-memory
 * data, with the Segment config, database info and product-metrics flag each test chooses. The
 * second test checks that no client is built when Segment or product metrics is off, and that a
 * failing database lookup leaves dbInfo empty.
 */
package io.alrelin.analytics

import com.sun.net.httpserver.HttpServer
import io.alrelin.analytics.AnalyticsContext.DBInfo
import io.alrelin.analytics.InMemoryBackend.*
import io.alrelin.core.domain.values.Email
import io.alrelin.primitives.types.Secret
import io.circe.{ACursor, Json}
import io.circe.parser.parse
import io.github.gaelrenoux.tranzactio.DbException
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.*

import java.net.InetSocketAddress
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import java.util.zip.GZIPInputStream

class SegmentServiceLiveTest:
  /**
   * use runs inside the layers' scope; run returns only after they, the Segment client among them,
   * are released.
   */
  private def service[A](segmentConfig: SegmentConfig, dbInfo: IO[DbException, DBInfo], productMetrics: Boolean = true)(
      use: SegmentServiceLive => UIO[A]
  ) =
    run(
      ZIO
        .serviceWithZIO[SegmentServiceLive](use)
        .provide(
          SegmentServiceLive.layer,
          layer(Data()),
          ZLayer.succeed(config.copy(enableProductMetrics = productMetrics)),
          ZLayer.succeed(segmentConfig),
          ZLayer.succeed[DBInfoRepository](new DBInfoRepository { def getDbInfo = dbInfo })
        )
    )

  // Receives the Segment client's batches, as its ingestion API would.
  private class Sink:
    val messages = LinkedBlockingQueue[Json]()
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    server.createContext("/", exchange => {
      // The client may gzip its batch; the Content-Encoding header decides how the body is read.
      val gzip = exchange.getRequestHeaders.getFirst("Content-Encoding") == "gzip"
      val body = (if gzip then GZIPInputStream(exchange.getRequestBody) else exchange.getRequestBody).readAllBytes()
      // Only the messages of the batch array are kept; a body that isn't JSON or has no batch adds
      // nothing yet still gets 200.
      parse(String(body, "UTF-8")).toOption.flatMap(_.hcursor.downField("batch").as[List[Json]].toOption).foreach(_.foreach(messages.add))
      // The content length 2 matches the "{}" written next.
      exchange.sendResponseHeaders(200, 2)
      exchange.getResponseBody.write("{}".getBytes)
      exchange.close()
    })
    server.start()
    val url = s"http://localhost:${server.getAddress.getPort}"

  private def at(json: Json, path: String*): Json =
    // A numeric key indexes an array and any other key names a field; a missing step gives
    // Json.Null rather than failing.
    path.foldLeft[ACursor](json.hcursor)((cursor, key) => key.toIntOption.fold(cursor.downField(key))(cursor.downN)).focus.getOrElse(Json.Null)

  @Test def sendsEachHookAsTheSegmentClientWould(): Unit =
    val sink    = Sink()
    service(SegmentConfig.On(Secret("key"), sink.url), ZIO.succeed(DBInfo("PostgreSQL 15.18", List("plpgsql")))) { service =>
      service.onStartup *> service.onStarted(true) *> service.onLived(true) *>
        service.onApiInteracted("GET", "/api/clusters", 200, ApiClient(ApiClient.Type.Cli, "1.4.0"), Email("jane@acme.example")) *>
        service.onStopped
    }
    // Waits up to 30 seconds for each of five messages, in any order, and keys them by event name;
    // a message that never arrives fails on get.
    val events = List.fill(5)(Option(sink.messages.poll(30, TimeUnit.SECONDS)).get).map(m => at(m, "event").asString.get -> m).toMap

    // The platform events' user is the hash of the fingerprint, not of any email.
    val platformUser = SegmentServiceLive.hashString(config.fingerprint.toString)
    List("cdk.platform.startup.Initiated", "cdk.platform.Started", "cdk.platform.Lived", "cdk.platform.Stopped").foreach { name =>
      assertEquals(Json.fromString(platformUser), at(events(name), "userId"), name)
      assertEquals(Json.fromString("Acme"), at(events(name), "properties", "organizationName"), name)
    }
    val started = events("cdk.platform.Started")
    assertEquals(Json.True, at(started, "properties", "isStarted"))
    assertEquals(Json.fromString("PostgreSQL 15.18"), at(started, "properties", "dbInfo", "version"))
    // expire arrives as epoch seconds.
    assertEquals(Json.fromLong(1814313600L), at(started, "properties", "licenseInfo", "expire"))

    // Numbers arrive exactly: 123456789 as a Float would be 123456792.
    val lived = events("cdk.platform.Lived")
    assertEquals(Json.fromInt(123456789), at(lived, "properties", "userCount"))
    assertEquals(Json.fromLong(9876543210L), at(lived, "properties", "clusters", "0", "endOffsetsTotal"))
    // The two default alerting mediums make the total 2.
    assertEquals(Json.fromInt(2), at(lived, "properties", "monitoringIntegrationsTotal"))
    assertEquals(Json.fromInt(13), at(lived, "properties", "selfService", "appGroups"))

    val api = events("cdk.console.api.Interacted")
    // Unlike the platform events, the API event is attributed to the calling user.
    assertEquals(Json.fromString(Email("jane@acme.example").generateUserIdClaim(config.fingerprint.toString)), at(api, "userId"))
    // The subscription sits in the context's traits, not in the properties.
    assertEquals(Json.fromString("acme.example"), at(api, "context", "traits", "subscription", "domain"))
    // The Cli client type is sent lowercased.
    assertEquals(Json.fromString("cli"), at(api, "properties", "client"))
    assertEquals(Json.fromInt(200), at(api, "properties", "response"))

  @Test def buildsNoClientWithoutSegmentOrProductMetricsAndSurvivesADatabaseFailure(): Unit =
    // The wrapped SQLException makes getDbInfo fail; the service is still built, with dbInfo None.
    val off = service(SegmentConfig.Off, ZIO.fail(DbException.Wrapped(java.sql.SQLException("down"))))(ZIO.succeed(_))
    assertEquals(None, off.analytics)
    assertEquals(None, off.platformContext.dbInfo)
    // With product metrics off, no client is built even though Segment is on.
    assertEquals(None, service(SegmentConfig.On(Secret("key")), ZIO.succeed(DBInfo("v", Nil)), productMetrics = false)(ZIO.succeed(_)).analytics)
