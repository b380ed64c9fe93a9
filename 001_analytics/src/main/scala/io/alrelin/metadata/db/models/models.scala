/*
 * Per-cluster figures from the indexed metadata, each row tagged with its ClusterId; several rows
 * may share an id, and ClusterStats.from keeps the first.
 */
package io.alrelin.metadata.db.models

import io.alrelin.core.domain.clusters.values.ClusterId

final case class IndexedKafkaClusterStats(
    clusterId: ClusterId,
    topics: Int,
    partitions: Int,
    endOffsetsTotal: Long,
    committedOffsetsTotal: Long,
    groups: Int,
    consumerGroupsTopicsConsumedTotal: Int
)

final case class IndexedSubjectStats(clusterId: ClusterId, subjects: Int)

final case class IndexedConnectStats(clusterId: ClusterId, connectors: Int)
