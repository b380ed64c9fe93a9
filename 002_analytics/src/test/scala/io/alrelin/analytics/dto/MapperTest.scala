/*
 * Checks that Mapper.eventMapper turns each domain event into the matching API event, for every
 * event kind, provider and mismatch context. It also checks that cluster ids are hashed. Expected
 * events reuse ids taken from mapped events, because the mapper replaces each id with its hash.
 */
package io.alrelin.analytics.dto

import io.alrelin.analytics.domain._
import io.alrelin.analytics.domain.AnalyticsEvent._
import io.alrelin.api.domain.event.{Event, KafkaClusterProvider => Api, MismatchContext}
import io.alrelin.primitives.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.Instant

class MapperTest {
  private val ts      = Instant.parse("2026-01-02T03:04:05Z")
  private val version = ClusterVersion("3.7.0")

  /**
   * Maps a Ping and casts the result back, so if the mapper returned another kind this throws
   * ClassCastException. The provider defaults to AwsProvider.
   */
  private def ping(id: String, provider: KafkaClusterProvider = AwsProvider) =
    Mapper.eventMapper(AnalyticsEventPing(ClusterId(id), version, 3, ts, provider)).asInstanceOf[Event.Ping]

  @Test def mapsEachEventKindToItsApiEvent(): Unit = {
    // The expected id is the hashed form of "c1", taken from a mapped ping. Each assertion below
    // therefore also checks that the other kinds hash ids the same way Ping does.
    val id = ping("c1").clusterId
    assertEquals(
      Event.ConnectToCluster(id, version, 3, Api.confluent, ts),
      Mapper.eventMapper(AnalyticsEventConnectToCluster(ClusterId("c1"), version, 3, ts, ConfluentProvider))
    )
    // nodeCount is set to 5 on the mapped side as well, so this line checks the Aiven provider and
    // the other fields, not the count.
    assertEquals(Event.Ping(id, version, 5, Api.aiven, ts), ping("c1", AivenProvider).copy(nodeCount = 5))
    // The domain mismatch takes the current id, detected id, context, version, node count, time
    // and provider, in that order. The detected id is expected in hashed form, as ping("c2") gives
    // it.
    assertEquals(
      Event.ClusterIdMismatch(id, version, 3, ping("c2").clusterId, MismatchContext.KafkaConnect, Api.localhost, ts),
      Mapper.eventMapper(
        InternalClusterIdMismatch(ClusterId("c1"), ClusterId("c2"), MismatchContextKafkaConnect, version, 3, ts, LocalHostProvider)
      )
    )
    // The domain event holds the topic count before the user count; each lands in its own place.
    assertEquals(
      Event.AclsCount(id, AclCount(10), AclUserCount(2), AclTopicCount(3), AclConsumerGroupCount(4), Api.unknown, ts),
      Mapper.eventMapper(
        AnalyticsEventAclsCount(ClusterId("c1"), ts, AclCount(10), AclTopicCount(3), AclUserCount(2), AclConsumerGroupCount(4), UnknownProvider)
      )
    )
  }

  @Test def clusterIdsLeaveHashed(): Unit = {
    val hashed = ping("cluster-1").clusterId.value
    assertNotEquals("cluster-1", hashed)
    // The hash is 44 characters long, is the same each time for the same id, and differs for these
    // two ids.
    assertEquals(44, hashed.length)
    assertEquals(hashed, ping("cluster-1").clusterId.value)
    assertNotEquals(hashed, ping("cluster-2").clusterId.value)
    // An empty id is hashed too.
    assertEquals(44, ping("").clusterId.value.length)
  }

  @Test def everyProviderAndMismatchContextLandsOnItsApiValue(): Unit = {
    // The API enum has no entry for RedhatCloudProvider, so it and UnknownProvider both map to
    // unknown.
    val providers = Map[KafkaClusterProvider, Api](
      AwsProvider          -> Api.aws,
      AivenProvider        -> Api.aiven,
      AzureHubProvider     -> Api.azure_hub,
      ConfluentProvider    -> Api.confluent,
      CloudKarafkaProvider -> Api.karafka,
      RedhatCloudProvider  -> Api.unknown,
      LocalHostProvider    -> Api.localhost,
      IpOnlyProvider       -> Api.ip_only,
      VectorizedProvider   -> Api.vectorized,
      UnknownProvider      -> Api.unknown
    )
    providers.foreach { case (provider, expected) => assertEquals(expected, ping("c", provider).kafkaClusterProvider) }

    // The domain MismatchContext is named in full because the API enum with the same name is
    // imported.
    val contexts = Map[io.alrelin.analytics.domain.MismatchContext, MismatchContext](
      MismatchContextSchemaRegistry -> MismatchContext.SchemaRegistry,
      MismatchContextKsqlDB         -> MismatchContext.KsqlDB,
      MismatchContextKafkaConnect   -> MismatchContext.KafkaConnect
    )
    contexts.foreach { case (context, expected) =>
      val mapped = Mapper.eventMapper(InternalClusterIdMismatch(ClusterId("a"), ClusterId("b"), context, version, 1, ts, AwsProvider))
      assertEquals(expected, mapped.asInstanceOf[Event.ClusterIdMismatch].context)
    }
  }
}
