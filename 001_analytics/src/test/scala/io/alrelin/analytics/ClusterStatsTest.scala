/*
 * Checks ClusterStats.from, which joins one stored cluster with the stats rows that carry its id
 * and takes its remaining counts from the cluster itself.
 */
package io.alrelin.analytics

import io.alrelin.core.domain.cluster.{EncryptedKafkaCluster, EncryptedKafkaFlavor}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.metadata.db.models.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ClusterStatsTest:
  /**
   * The registry, two Kafka Connect URLs and one ksqlDB give the registry flag and the counts 2
   * and 1.
   */
  private val cluster = EncryptedKafkaCluster(ClusterId("a"), None, Some("http://sr"), List("c1", "c2"), List("k1"))

  @Test def takesTheFirstMatchingStatsAndCountsFromTheCluster(): Unit =
    val stats = ClusterStats.from(
      cluster.copy(kafkaFlavor = Some(EncryptedKafkaFlavor.Aiven())),
      List(IndexedKafkaClusterStats(ClusterId("b"), 9, 9, 9, 9, 9, 9), IndexedKafkaClusterStats(ClusterId("a"), 1, 2, 3, 4, 5, 6), IndexedKafkaClusterStats(ClusterId("a"), 8, 8, 8, 8, 8, 8)),
      List(IndexedSubjectStats(ClusterId("a"), 7), IndexedSubjectStats(ClusterId("a"), 70)),
      List(IndexedConnectStats(ClusterId("a"), 10))
    )
    // The first row for id a wins over the later one: topics 1, partitions 2, offsets 3 and 4,
    // groups 5 and 6, subjects 7 not 70, connectors 10; true, 2 and 1 come from the cluster
    // itself.
    assertEquals(ClusterStats(ClusterId("a"), "aiven", 1, 2, true, 2, 10, 1, 3, 4, 7, 5, 6), stats)

  @Test def givesZerosWithoutStatsAndNoneWithoutFlavor(): Unit =
    // Rows for another id are ignored, so every stats figure is 0 while the cluster's own counts
    // stay.
    assertEquals(
      ClusterStats(ClusterId("a"), "none", 0, 0, true, 2, 0, 1, 0, 0, 0, 0, 0),
      ClusterStats.from(cluster, List(IndexedKafkaClusterStats(ClusterId("b"), 9, 9, 9, 9, 9, 9)), Nil, Nil)
    )
    // Each flavor is named in lowercase; a cluster without one is "none".
    val flavors = List(EncryptedKafkaFlavor.Confluent(), EncryptedKafkaFlavor.Gateway())
      .map(flavor => ClusterStats.from(cluster.copy(kafkaFlavor = Some(flavor)), Nil, Nil, Nil).flavor)
    assertEquals(List("confluent", "gateway"), flavors)
