package io.alrelin.metadata.db.repository

import io.alrelin.metadata.db.models.{IndexedConnectStats, IndexedKafkaClusterStats, IndexedSubjectStats}
import zio.UIO

// The indexed metadata of every cluster; the back end hands in their implementations.

trait MetadataRepository:
  def stats(): UIO[List[IndexedKafkaClusterStats]]

trait SchemaMetadataRepository:
  def stats(): UIO[List[IndexedSubjectStats]]

trait ConnectMetadataRepository:
  def stats(): UIO[List[IndexedConnectStats]]
