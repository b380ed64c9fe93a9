/*
 * Defines the events posted to the analytics API and the circe encoder that turns them into JSON.
 * Each case class carries the cluster it concerns, a provider and a timestamp. Ping and
 * ConnectToCluster have the same fields, so only the kind key written by the encoder tells them
 * apart. The private wrapper encoders are in scope where the Event encoder is derived, so ids and
 * counts go out as bare strings and numbers. Provider and mismatch context are enumeratum enums
 * whose circe codec writes the case object's name.
 */
package io.alrelin.api.domain.event

import enumeratum._
import io.alrelin.primitives.types._
import io.circe.Encoder
import io.circe.generic.semiauto.deriveEncoder

import java.time.Instant

/**
 * The events of the analytics API, as they are sent to it.
 */
sealed trait Event

object Event {
  final case class ConnectToCluster(
      clusterId: ClusterId,
      clusterVersion: ClusterVersion,
      nodeCount: Int,
      kafkaClusterProvider: KafkaClusterProvider,
      ts: Instant
  ) extends Event

  final case class Ping(
      clusterId: ClusterId,
      clusterVersion: ClusterVersion,
      nodeCount: Int,
      kafkaClusterProvider: KafkaClusterProvider,
      ts: Instant
  ) extends Event

  /**
   * clusterId is the cluster being reported on, and detectedClusterId is a second id that did not
   * match it. context is one of SchemaRegistry, KsqlDB or KafkaConnect.
   */
  final case class ClusterIdMismatch(
      clusterId: ClusterId,
      clusterVersion: ClusterVersion,
      nodeCount: Int,
      detectedClusterId: ClusterId,
      context: MismatchContext,
      kafkaClusterProvider: KafkaClusterProvider,
      ts: Instant
  ) extends Event

  final case class AclsCount(
      clusterId: ClusterId,
      aclCount: AclCount,
      aclUserCount: AclUserCount,
      aclTopicCount: AclTopicCount,
      aclConsumerGroupCount: AclConsumerGroupCount,
      kafkaClusterProvider: KafkaClusterProvider,
      ts: Instant
  ) extends Event

  // The wrapped ids and counts are sent as the plain value they hold.
  private implicit val clusterIdEncoder: Encoder[ClusterId]           = Encoder.encodeString.contramap(_.value)
  private implicit val versionEncoder: Encoder[ClusterVersion]        = Encoder.encodeString.contramap(_.value)
  private implicit val aclCountEncoder: Encoder[AclCount]             = Encoder.encodeInt.contramap(_.value)
  private implicit val userCountEncoder: Encoder[AclUserCount]        = Encoder.encodeInt.contramap(_.value)
  private implicit val topicCountEncoder: Encoder[AclTopicCount]      = Encoder.encodeInt.contramap(_.value)
  private implicit val groupCountEncoder: Encoder[AclConsumerGroupCount] = Encoder.encodeInt.contramap(_.value)

  /**
   * Each event is sent as an object keyed by its kind, for example {"Ping": {...}}.
   */
  implicit val encoder: Encoder[Event] = {
    import io.circe.generic.auto._
    // The auto import supplies encoders for the four case classes, and the enums' codecs come from
    // CirceEnum on their companions. Without the import, deriveEncoder would find no encoder for
    // the subtypes.
    deriveEncoder[Event]
  }
}

sealed trait KafkaClusterProvider extends EnumEntry

object KafkaClusterProvider extends Enum[KafkaClusterProvider] with CirceEnum[KafkaClusterProvider] {
  /**
   * findValues collects the case objects at compile time. Their names are the values on the wire,
   * so renaming azure_hub or ip_only changes what the API receives.
   */
  override val values: IndexedSeq[KafkaClusterProvider] = findValues
  case object aws        extends KafkaClusterProvider
  case object aiven      extends KafkaClusterProvider
  case object azure_hub  extends KafkaClusterProvider
  case object confluent  extends KafkaClusterProvider
  case object karafka    extends KafkaClusterProvider
  case object localhost  extends KafkaClusterProvider
  case object ip_only    extends KafkaClusterProvider
  case object vectorized extends KafkaClusterProvider
  case object unknown    extends KafkaClusterProvider
}

sealed trait MismatchContext extends EnumEntry

object MismatchContext extends Enum[MismatchContext] with CirceEnum[MismatchContext] {
  override val values: IndexedSeq[MismatchContext] = findValues
  case object SchemaRegistry extends MismatchContext
  case object KsqlDB         extends MismatchContext
  case object KafkaConnect   extends MismatchContext
}
