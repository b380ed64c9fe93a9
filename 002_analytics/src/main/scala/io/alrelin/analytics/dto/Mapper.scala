/*
 * Converts internal analytics events into the API event model, one API case per domain event
 * variant. Raw cluster ids are never passed through: each is replaced by a hash. Cluster versions
 * are rewrapped as non-empty strings. Provider and mismatch-context values are translated by two
 * private matchers, and ACL counts are rewrapped in primitive count types. The only shared state
 * is the Base64 encoder; the mapping keeps nothing between calls.
 */
package io.alrelin.analytics.dto

import io.alrelin.{analytics, api}
import io.alrelin.analytics.domain._
import io.alrelin.primitives.types.{ClusterId, ClusterVersion, AclConsumerGroupCount, AclCount, AclTopicCount, AclUserCount}
import eu.timepit.refined.types.string.NonEmptyString

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

object Mapper {

  /**
   * The JDK documents Base64.Encoder as usable from many threads, so one instance is shared. It
   * keeps padding: a 32-byte SHA-256 digest encodes to 44 characters ending in one '='.
   */
  private val b64 = Base64.getUrlEncoder

  // SHA-256 of the cluster id, URL-safe base64 encoded
  private def hashClusterId(clusterId: String): ClusterId =
    // A new MessageDigest is created on each call because digest instances hold state. unsafeFrom
    // cannot fail here, since the encoded digest is always 44 characters, even for an empty input
    // id.
    ClusterId(
      NonEmptyString
        .unsafeFrom(
          b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(clusterId.getBytes(StandardCharsets.UTF_8)))
        )
        .value
    )
  /**
   * Both RedhatCloudProvider and UnknownProvider map to unknown, so the API side cannot tell them
   * apart.
   */
  private def kafkaProviderMapper(provider: analytics.domain.KafkaClusterProvider): api.domain.event.KafkaClusterProvider =
    provider match {
      case analytics.domain.AwsProvider        => api.domain.event.KafkaClusterProvider.aws
      case analytics.domain.AivenProvider      => api.domain.event.KafkaClusterProvider.aiven
      case analytics.domain.AzureHubProvider   => api.domain.event.KafkaClusterProvider.azure_hub
      case analytics.domain.ConfluentProvider  => api.domain.event.KafkaClusterProvider.confluent
      case analytics.domain.CloudKarafkaProvider  => api.domain.event.KafkaClusterProvider.karafka
      case analytics.domain.RedhatCloudProvider   => api.domain.event.KafkaClusterProvider.unknown
      case analytics.domain.LocalHostProvider    => api.domain.event.KafkaClusterProvider.localhost
      case analytics.domain.IpOnlyProvider    => api.domain.event.KafkaClusterProvider.ip_only
      case analytics.domain.VectorizedProvider    => api.domain.event.KafkaClusterProvider.vectorized
      case analytics.domain.UnknownProvider    => api.domain.event.KafkaClusterProvider.unknown
    }

  private def mismatchMapper(context: analytics.domain.MismatchContext): api.domain.event.MismatchContext =
    context match {
      case analytics.domain.MismatchContextSchemaRegistry => api.domain.event.MismatchContext.SchemaRegistry
      case analytics.domain.MismatchContextKsqlDB         => api.domain.event.MismatchContext.KsqlDB
      case analytics.domain.MismatchContextKafkaConnect   => api.domain.event.MismatchContext.KafkaConnect
    }

  /**
   * This is the public entry point.
   */
  def eventMapper(event: AnalyticsEvent): api.domain.event.Event =
    event match {

      case AnalyticsEvent
            .AnalyticsEventConnectToCluster(clusterId, clusterVersion, nodeCount, ts, kafkaClusterProvider) =>
        // NonEmptyString.unsafeFrom throws IllegalArgumentException if the version string is
        // empty, so an empty version aborts the mapping instead of producing an event.
        api.domain.event.Event.ConnectToCluster(
          hashClusterId(clusterId.value),
          ClusterVersion(NonEmptyString.unsafeFrom(clusterVersion.value).value),
          nodeCount,
          kafkaProviderMapper(kafkaClusterProvider),
          ts
        )
      // Same fields and conversions as ConnectToCluster; only the API case differs.
      case AnalyticsEvent
            .AnalyticsEventPing(clusterId, clusterVersion, nodeCount, ts, kafkaClusterProvider) =>
        api.domain.event.Event.Ping(
          hashClusterId(clusterId.value),
          ClusterVersion(NonEmptyString.unsafeFrom(clusterVersion.value).value),
          nodeCount,
          kafkaProviderMapper(kafkaClusterProvider),
          ts
        )
      case AnalyticsEvent.InternalClusterIdMismatch(
            clusterId,
            detectedClusterId,
            context,
            clusterVersion,
            nodeCount,
            ts,
            kafkaClusterProvider
          ) =>
        // Both ids go through the same hash, so equal raw ids still yield equal hashes and the
        // mismatch stays detectable after hashing.
        api.domain.event.Event.ClusterIdMismatch(
          hashClusterId(clusterId.value),
          ClusterVersion(NonEmptyString.unsafeFrom(clusterVersion.value).value),
          nodeCount,
          hashClusterId(detectedClusterId.value),
          mismatchMapper(context),
          kafkaProviderMapper(kafkaClusterProvider),
          ts
        )
      case AnalyticsEvent
            .AnalyticsEventAclsCount(clusterId, ts, count, distinctTopicCount, distinctUserCount, distinctConsumerGroupCount, kafkaClusterProvider) =>
        // The arguments are positional and the API order puts user count before topic count,
        // unlike the extraction order above. Swapping them would silently mislabel the counts.
        api.domain.event.Event.AclsCount(
          hashClusterId(clusterId.value),
          AclCount(count.value),
          AclUserCount(distinctUserCount.value),
          AclTopicCount(distinctTopicCount.value),
          AclConsumerGroupCount(distinctConsumerGroupCount.value),
          kafkaProviderMapper(kafkaClusterProvider),
          ts
        )
    }
}
