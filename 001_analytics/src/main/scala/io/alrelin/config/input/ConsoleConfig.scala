package io.alrelin.config.input

import java.util.UUID

/**
 * The console's configuration, with what analytics reads. The clusters are those of the static
 * configuration, by name; the OAuth2 entries are the OIDC providers' names.
 */
final case class ConsoleConfig(
    clusters: List[String],
    fingerprint: UUID,
    organization: String,
    sso: Option[ConsoleConfig.SSOConfig],
    platform: ConsoleConfig.PlatformConfig,
    enableProductMetrics: Boolean
)

object ConsoleConfig:
  final case class SSOConfig(ldap: Option[LdapConfig], oauth2: List[String])
  final case class LdapConfig(server: String)
  // `https` is the keystore's path when HTTPS is on.
  final case class PlatformConfig(https: Option[String])
