package io.alrelin.analytics.domain

/**
 * Sealed, so matches on it are checked for exhaustiveness; adding a provider means handling it
 * wherever providers are matched, or those matches warn of a missing case.
 */
sealed trait KafkaClusterProvider
  case object AwsProvider extends KafkaClusterProvider // MSK
  case object ConfluentProvider extends KafkaClusterProvider // Confluent Cloud managed service
  case object AivenProvider extends KafkaClusterProvider // Aiven
  case object AzureHubProvider extends KafkaClusterProvider // Azure (MS)
  case object CloudKarafkaProvider extends KafkaClusterProvider // Karafka
  case object RedhatCloudProvider extends KafkaClusterProvider // RedHat Cloud
  case object IpOnlyProvider extends KafkaClusterProvider // public endpoint, not Hostname --> cannot be behind a big cloud
  case object LocalHostProvider extends KafkaClusterProvider
  case object UnknownProvider extends KafkaClusterProvider // public endpoint, hostname, but we can't identify it
  case object VectorizedProvider extends KafkaClusterProvider
