package io.alrelin.analytics.japi

import io.alrelin.analytics.domain.AnalyticsEvent._
import io.alrelin.analytics.domain._
import io.alrelin.primitives.types._

import java.net.http.HttpClient
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Uses the facade as a Java caller would: it builds it with a token accessor and an HttpClient,
 * tracks one event of each kind and waits on each future.
 */
object AnalyticsServiceJapiExample {

  def main(args: Array[String]): Unit = {
    val facade  = new AnalyticsServiceJapi(() => "example-token", true, HttpClient.newHttpClient())
    val now     = Instant.now()
    val cluster = ClusterId("example-cluster")
    val version = ClusterVersion("3.7.0")
    val events = List(
      AnalyticsEventConnectToCluster(cluster, version, 3, now, ConfluentProvider),
      AnalyticsEventPing(cluster, version, 3, now, AwsProvider),
      InternalClusterIdMismatch(cluster, ClusterId("detected"), MismatchContextSchemaRegistry, version, 3, now, LocalHostProvider),
      AnalyticsEventAclsCount(cluster, now, AclCount(12), AclTopicCount(4), AclUserCount(3), AclConsumerGroupCount(2), IpOnlyProvider)
    )
    println(s"Sending to ${AnalyticsServiceJapi.STAGING_ENDPOINT_URI}. Where that host can't be reached, the facade")
    println("logs the failure and drops it by design, so each future still completes.")
    events.foreach { event =>
      facade.track(event).get(60, TimeUnit.SECONDS)
      println(s"Tracked: $event")
    }
  }
}
