/*
 * Checks that the Java facade sends through the HttpClient its caller passes in, and that the
 * returned future completes normally when the send fails. A one-shot proxy on a local socket
 * records the first request line and answers 502.
 */
package io.alrelin.analytics.japi

import io.alrelin.analytics.domain.AnalyticsEvent.AnalyticsEventPing
import io.alrelin.analytics.domain.AwsProvider
import io.alrelin.primitives.types.{ClusterId, ClusterVersion}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.{BufferedReader, InputStreamReader}
import java.net.{InetSocketAddress, ProxySelector, ServerSocket}
import java.net.http.HttpClient
import java.time.Instant
import java.util.concurrent.{CompletableFuture, TimeUnit}

class AnalyticsServiceJapiTest {

  // The caller's HttpClient goes through a proxy on this machine, which reads the request and
  // refuses it, so the send fails.
  @Test def sendsThroughTheCallersClientAndCompletesWhenSendingFails(): Unit = {
    // Port 0 makes the system choose a free port, which the client's proxy setting then reads
    // back.
    val proxy = new ServerSocket(0)
    val firstLine = CompletableFuture.supplyAsync { () =>
      val socket = proxy.accept()
      val line   = new BufferedReader(new InputStreamReader(socket.getInputStream)).readLine()
      socket.getOutputStream.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes)
      socket.close()
      line
    }
    val client = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("localhost", proxy.getLocalPort))).build()
    val facade = new AnalyticsServiceJapi(() => "tok", false, client)

    val future = facade.track(AnalyticsEventPing(ClusterId("c1"), ClusterVersion("3.7.0"), 3, Instant.EPOCH, AwsProvider))
    // get returns without throwing even though the proxy refused the tunnel.
    future.get(30, TimeUnit.SECONDS)

    assertTrue(future.isDone)
    // An HTTPS request through a proxy begins with CONNECT host:port. This line therefore shows
    // both the facade's target host and that the caller's proxy was used.
    assertEquals("CONNECT a.analytics.example:443 HTTP/1.1", firstLine.get(5, TimeUnit.SECONDS))
    proxy.close()
  }
}
