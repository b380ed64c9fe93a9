/*
 * The events sent to the analytics API, each stamped with its time and the cluster's provider.
 * Connecting and pinging carry the same cluster figures; a mismatch adds a second cluster id and
 * its context; the ACL count carries counts in place of version and node count.
 */
package io.alrelin.analytics.domain

import io.alrelin.primitives.types.{AclConsumerGroupCount, AclCount, AclTopicCount, AclUserCount, ClusterId, ClusterVersion}

import java.time.Instant

/**
 * Sealed, so Mapper's match over the event kinds is checked for exhaustiveness.
 */
sealed trait AnalyticsEvent

object AnalyticsEvent {
  /**
   * Has the same fields as the ping; only the event kind differs.
   */
  final case class AnalyticsEventConnectToCluster(
      clusterId: ClusterId,
      clusterVersion: ClusterVersion,
      nodeCount: Int,
      ts: Instant,
      kafkaClusterProvider: KafkaClusterProvider
  ) extends AnalyticsEvent

  final case class AnalyticsEventPing(
      clusterId: ClusterId,
      clusterVersion: ClusterVersion,
      nodeCount: Int,
      ts: Instant,
      kafkaClusterProvider: KafkaClusterProvider
  ) extends AnalyticsEvent

  /**
   * Carries two cluster ids, clusterId and detectedClusterId, with the context in which they were
   * compared.
   */
  final case class InternalClusterIdMismatch(
      clusterId: ClusterId,
      detectedClusterId: ClusterId,
      context: MismatchContext,
      clusterVersion: ClusterVersion,
      nodeCount: Int,
      ts: Instant,
      kafkaClusterProvider: KafkaClusterProvider
  ) extends AnalyticsEvent

  /**
   * Holds one total and three distinct counts, each of its own type from primitives.types.
   */
  final case class AnalyticsEventAclsCount(
      clusterId: ClusterId,
      ts: Instant,
      count: AclCount,
      distinctTopicCount: AclTopicCount,
      distinctUserCount: AclUserCount,
      distinctConsumerGroupCount: AclConsumerGroupCount,
      kafkaClusterProvider: KafkaClusterProvider
  ) extends AnalyticsEvent
}
