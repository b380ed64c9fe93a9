package io.alrelin.core.domain.cluster

import io.alrelin.core.domain.clusters.values.ClusterId

/**
 * A Kafka cluster as stored. The schema registry, Kafka Connect and ksqlDB entries are their URLs.
 */
final case class EncryptedKafkaCluster(
    id: ClusterId,
    kafkaFlavor: Option[EncryptedKafkaFlavor],
    schemaRegistry: Option[String],
    kafkaConnects: List[String],
    ksqlDBs: List[String]
)

enum EncryptedKafkaFlavor:
  case Confluent()
  case Aiven()
  case Gateway()
