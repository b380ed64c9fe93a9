/*
 * Runs AnalyticsService.live against an sttp stub backend and checks the request it builds for a
 * mapped Ping. It must be a POST to the given endpoint, carry a bearer token from the accessor,
 * and have a JSON body equal to the circe encoding of the mapped event. The second test checks
 * that an answer outside 2xx fails the effect.
 */
package io.alrelin.analytics.service

import io.alrelin.analytics.domain.AnalyticsEvent.AnalyticsEventPing
import io.alrelin.analytics.domain.AwsProvider
import io.alrelin.analytics.dto.Mapper
import io.alrelin.primitives.types.{ClusterId, ClusterVersion}
import io.circe.syntax._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sttp.client3._
import sttp.client3.httpclient.zio.HttpClientZioBackend
import sttp.client3.testing.SttpBackendStub
import sttp.model.StatusCode
import zio.{Runtime, Task, ZIO, ZLayer}

import java.net.http.HttpClient
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference

class AnalyticsServiceTest {
  private val endpoint = uri"http://analytics.test/events"
  private val event    = AnalyticsEventPing(ClusterId("c1"), ClusterVersion("3.7.0"), 3, Instant.EPOCH, AwsProvider)
  /**
   * The stub needs a Task monad, which it takes from the HttpClient backend. Nothing is sent
   * through that client.
   */
  private val stub     = SttpBackendStub[Task, Any](HttpClientZioBackend.usingClient(HttpClient.newHttpClient()).responseMonad)

  /**
   * Builds the service on a layer holding the backend, runs track on the default runtime and
   * returns the Exit, whose succeeded flag the tests check.
   */
  private def track(backend: SttpBackend[Task, Any]) =
    Runtime.default.unsafeRunSync(
      ZIO.accessM[zio.Has[AnalyticsService]](_.get.track(event)).provideLayer(ZLayer.succeed(backend) >>> AnalyticsService.live(() => "tok", endpoint))
    )

  @Test def tracksTheMappedEventAsJsonWithTheToken(): Unit = {
    val sent = new AtomicReference[Request[_, _]]()
    // The matcher stores the request and always matches. thenRespond answers 200 with an empty
    // body.
    assertTrue(track(stub.whenRequestMatches { r => sent.set(r); true }.thenRespond("")).succeeded)

    val request = sent.get()
    assertEquals(endpoint, request.uri)
    assertEquals(sttp.model.Method.POST, request.method)
    assertEquals(Some("Bearer tok"), request.header("Authorization"))
    assertEquals(Some("application/json"), request.header("Content-Type"))
    val body = request.body.asInstanceOf[StringBody].s
    assertEquals(Mapper.eventMapper(event).asJson.noSpaces, body)
    // The key is the event kind, and the provider appears as its enum name.
    assertTrue(body.startsWith("{\"Ping\":{") && body.contains("\"kafkaClusterProvider\":\"aws\""), body)
  }

  @Test def failsOnAnAnswerThatIsNot2xx(): Unit =
    assertFalse(track(stub.whenAnyRequest.thenRespondWithCode(StatusCode.InternalServerError)).succeeded)
}
