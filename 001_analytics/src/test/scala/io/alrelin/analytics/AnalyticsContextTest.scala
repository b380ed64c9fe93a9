/*
 * Checks what AnalyticsContext takes from the in-memory back end: cluster count, subscription,
 * license info, cgroup figures, TLS and SSO types. Each context is built by the private helper
 * over a Data value and a given cgroup reading, and run to completion on the default runtime.
 * Without an organization the context falls back to the console config, and unreadable cgroup
 * figures come out as -1.
 */
package io.alrelin.analytics

import io.alrelin.analytics.AnalyticsContext.*
import io.alrelin.analytics.CGroups.*
import io.alrelin.analytics.InMemoryBackend.*
import io.alrelin.config.input.ConsoleConfig.{LdapConfig, SSOConfig}
import io.alrelin.core.domain.license.LicensePlanName
import io.circe.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AnalyticsContextTest:
  /**
   * The license expiry is the one license field these tests vary; the rest is the shared license.
   */
  private def context(data: Data, cgroupInfo: CGroupInfo, expiredAt: Option[java.time.Instant]) =
    run(AnalyticsContext(config, license.copy(expiredAt = expiredAt), None, cgroupInfo).provideLayer(layer(data)))

  private def cgroupFigures(context: AnalyticsContext) =
    import context.*
    (cgroupVersion, memoryLimitBytes, memoryUsageBytes, cpuShares, cpuQuota, cpuPeriod)

  @Test def buildsTheContextFromTheOrganisation(): Unit =
    val cgroupInfo = CGroupInfo(Version.V2, Some(MemoryLimit.Max), Some(MemoryUsage(2048)), Some(CPUInfo(100, CpuQuota.Limit(50000), 100000)))
    val context    = this.context(Data(clusters = Data().clusters.take(1)), cgroupInfo, license.expiredAt)

    // Data keeps only the first cluster, so the count comes from the repository (1), not from the
    // config's two names.
    assertEquals(1, context.clustersCount)
    // acme.example is the domain of the first default admin; the second admin is in other.example.
    assertEquals(Subscription("acme.example", LicensePlanName("enterprise")), context.subscription)
    // expire is the license expiry in epoch seconds, and the license's limits object arrives as a
    // Map.
    assertEquals(
      LicenseInfo(Some(1814313600L), "Acme", LicensePlanName("enterprise"), 2, Map("maxClusters" -> Json.fromInt(10), "dataMasking" -> Json.True)),
      context.licenseInfo
    )
    // Version V2 gives 2, MemoryLimit.Max gives Long.MaxValue, and the CPU figures pass through as
    // shares 100, quota 50000, period 100000.
    assertEquals((2, Long.MaxValue, 2048L, 100L, 50000L, 100000L), cgroupFigures(context))
    assertEquals((config.fingerprint.toString, "Acme", false, true), (context.platformFingerprint, context.organizationName, context.onboardingEnabled, context.tlsEnabled))

  @Test def fallsBackToTheConfigWithoutAnOrganisation(): Unit =
    val context = this.context(Data(organizations = Nil, clusters = Nil), CGroupInfo(Version.Unknown, None, None, None), None)

    // With no organization the count falls back to the config's two cluster names, though the
    // repository has no clusters.
    assertEquals(config.clusters.size, context.clustersCount)
    assertEquals("unknown", context.subscription.domain)
    assertEquals(None, context.licenseInfo.expire)
    // An unknown version and missing readings each give -1, the memory limit included.
    assertEquals((-1, -1L, -1L, -1L, -1L, -1L), cgroupFigures(context))

  @Test def detectsTheSSOTypes(): Unit =
    def ssoTypes(ldap: Option[String], oauth2: List[String]) =
      getSSOTypes(config.copy(sso = Some(SSOConfig(ldap.map(LdapConfig(_)), oauth2))))

    assertEquals(List(SSOType.LDAP), ssoTypes(Some("ldap://ldap.example"), Nil))
    assertEquals(List(SSOType.OIDC, SSOType.LDAPS), ssoTypes(Some("ldaps://ldap.example"), List("keycloak")))
    assertEquals(Nil, ssoTypes(Some("LDAP://ldap.example"), Nil))
    assertEquals(List(SSOType.OIDC), ssoTypes(Some("https://ldap.example"), List("keycloak")))
    assertEquals(Nil, getSSOTypes(config.copy(sso = None)))
