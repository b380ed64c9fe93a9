/*
 * Builds a per-cluster analytics summary by joining one cluster's configuration with three lists
 * of indexed statistics, matched on cluster id. The record derives a circe object codec, so it
 * serializes as a JSON object with one field per parameter.
 */
package io.alrelin.analytics

import io.circe.Codec
import io.alrelin.core.domain.cluster.EncryptedKafkaFlavor.Aiven
import io.alrelin.core.domain.cluster.EncryptedKafkaFlavor.Confluent
import io.alrelin.core.domain.cluster.EncryptedKafkaFlavor.Gateway
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.db.models.IndexedConnectStats
import io.alrelin.metadata.db.models.IndexedKafkaClusterStats
import io.alrelin.metadata.db.models.IndexedSubjectStats

/**
 * Schema registry, connect and ksqlDB counts come from the cluster definition itself, while the
 * remaining counts come from the indexed statistics.
 */
case class ClusterStats(
    id: ClusterId,
    /** One of `confluent`, `aiven`, `gateway`, `none` */
    flavor: String,
    topics: Int,
    partitions: Int,
    schemaRegistry: Boolean,
    kafkaConnects: Int,
    kafkaConnectConnectors: Int,
    ksqlDBs: Int,
    endOffsetsTotal: Long,
    committedOffsetsTotal: Long,
    subjects: Int,
    consumerGroups: Int,
    consumerGroupsTopicsConsumedTotal: Int
) derives Codec.AsObject

object ClusterStats:
  def from(
      cluster: EncryptedKafkaCluster,
      kafkaClusterStats: List[IndexedKafkaClusterStats],
      subjectStats: List[IndexedSubjectStats],
      connectStats: List[IndexedConnectStats]
  ): ClusterStats =
    // Only the first entry whose id matches is used, so duplicates for one cluster are ignored. No
    // match yields None, which the folds below turn into zero: a cluster with no indexed Kafka
    // stats reports topics 0 and endOffsetsTotal 0L.
    val statsOfCluster        = kafkaClusterStats.find(_.clusterId == cluster.id)
    val subjectStatsOfCluster = subjectStats.find(_.clusterId == cluster.id)
    val connectStatsOfCluster = connectStats.find(_.clusterId == cluster.id)
    ClusterStats(
      id = cluster.id,
      flavor = flavor(cluster),
      topics = statsOfCluster.fold(0)(_.topics),
      partitions = statsOfCluster.fold(0)(_.partitions),
      schemaRegistry = cluster.schemaRegistry.isDefined,
      kafkaConnects = cluster.kafkaConnects.size,
      kafkaConnectConnectors = connectStatsOfCluster.fold(0)(_.connectors),
      ksqlDBs = cluster.ksqlDBs.size,
      endOffsetsTotal = statsOfCluster.fold(0L)(_.endOffsetsTotal),
      committedOffsetsTotal = statsOfCluster.fold(0L)(_.committedOffsetsTotal),
      subjects = subjectStatsOfCluster.fold(0)(_.subjects),
      consumerGroups = statsOfCluster.fold(0)(_.groups),
      consumerGroupsTopicsConsumedTotal = statsOfCluster.fold(0)(_.consumerGroupsTopicsConsumedTotal)
    )

  /**
   * A present flavor maps to its lowercase label; a cluster without a flavor reports "none".
   */
  private def flavor(cluster: EncryptedKafkaCluster) =
    cluster.kafkaFlavor.map {
      case _: Confluent => "confluent"
      case _: Aiven     => "aiven"
      case _: Gateway   => "gateway"
    }.getOrElse("none")
