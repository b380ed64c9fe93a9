/*
 * Builds a snapshot of deployment facts for analytics: controller and container flags, the
 * organization, the subscription domain, license details, SSO kinds, cluster count and cgroup
 * resource figures. The `apply` effect reads environment variables and marker files, asks the
 * onboarding service and repositories for data, and then assembles the case class in its `yield`.
 * The derived circe codecs let the snapshot and its nested types be encoded as JSON. Any cgroup
 * reading that is absent is stored as -1.
 */
package io.alrelin.analytics

import enumeratum._
import io.alrelin.admin.domain.models.User
import io.alrelin.admin.license.License
import io.alrelin.admin.repository._
import io.alrelin.admin.service.OnboardingService
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.config.input.Versions
import io.alrelin.core.domain.license.LicensePlanName
import io.circe.Codec
import io.circe.Json
import io.circe.derivation.ConfiguredCodec
import zio.System
import zio._

final case class AnalyticsContext(
    operatedByController: Boolean,
    controllerVersion: Option[String],
    controllerId: Option[String],
    platformVersion: String,
    platformFingerprint: String,
    organizationName: String,
    subscription: AnalyticsContext.Subscription,
    onboardingEnabled: Boolean,
    dbInfo: Option[AnalyticsContext.DBInfo],
    licenseInfo: AnalyticsContext.LicenseInfo,
    ssoType: List[AnalyticsContext.SSOType],
    clustersCount: Int,
    // 1 or 2 for the cgroup version, -1 if unknown. See `CGroups.Version`
    cgroupVersion: Int,
    // bytes
    memoryLimitBytes: Long,
    // bytes
    memoryUsageBytes: Long,
    cpuShares: Long,
    cpuQuota: Long,
    cpuPeriod: Long,
    tlsEnabled: Boolean,
    isKubernetes: Boolean,
    isDocker: Boolean
)

object AnalyticsContext {

  def apply(
      config: ConsoleConfig,
      license: License,
      dbInfo: Option[AnalyticsContext.DBInfo],
      cgroupInfo: CGroups.CGroupInfo
  ): URIO[
    OrganizationRepository with KafkaClusterRepository with UserGroupRepository with OnboardingService,
    AnalyticsContext
  ] =
    // Steps run in order. The environment helpers use `orDie`, so a failure while reading
    // variables kills the fiber instead of becoming a typed error.
    for {

      isDocker            <- isDocker
      isKubernetes        <- isKubernetes
      onboardingCompleted <- ZIO.serviceWithZIO[OnboardingService](_.status).map(_.completed)
      isManagedByController <- isRunByController()
      controllerVersion     <- getControllerVersion()
      controllerId          <- getControllerId()

      platformVersion <- Versions.fromEnv().map(_.platform)
      // Only the first organization returned is used, and any others are ignored.
      maybeOrganization <-
        ZIO.serviceWithZIO[OrganizationRepository](_.findAll).map(_.headOption)
      counts <-
        maybeOrganization match {
          case Some(organization) =>
            // Cluster listing and admin-user lookup are zipped into one `(count, admins)` pair.
            // This pair is destructured in the `yield`.
            ZIO
              .serviceWithZIO[KafkaClusterRepository](_.listOrganizationCluster(organization.id))
              .map(_.size)
              .zip(ZIO.serviceWithZIO[UserGroupRepository](_.usersOfAdminGroup(organization.id)))
          // With no organization, the count falls back to the clusters declared in config. The
          // admin list is then empty, so the subscription domain becomes "unknown".
          case None =>
            ZIO.succeed((config.clusters.size, Nil))
        }
    } yield {
      val (clustersCount, adminUsers) = counts
      val subscription = getSubscription(
        license = license,
        adminUser = adminUsers.headOption.map(_.user)
      )
      // `onboardingEnabled` is the negation of `completed`, so it is true while onboarding is
      // pending. Each missing cgroup value maps to -1L. For example, with no `cpuInfo`, shares,
      // quota and period are all -1.
      AnalyticsContext(
        operatedByController = isManagedByController,
        controllerVersion = controllerVersion,
        controllerId = controllerId,
        platformVersion = platformVersion,
        platformFingerprint = config.fingerprint.toString,
        organizationName = config.organization,
        subscription = subscription,
        onboardingEnabled = !onboardingCompleted,
        licenseInfo = LicenseInfo(license),
        dbInfo = dbInfo,
        ssoType = getSSOTypes(config),
        clustersCount = clustersCount,
        cgroupVersion = cgroupInfo.version match {
          case CGroups.Version.V1      => 1
          case CGroups.Version.V2      => 2
          case CGroups.Version.Unknown => -1
        },
        memoryLimitBytes = cgroupInfo.memoryLimit.map(CGroups.limitToLong.convert).getOrElse(-1L),
        memoryUsageBytes = cgroupInfo.memoryUsage.map(_.value).getOrElse(-1L),
        cpuShares = cgroupInfo.cpuInfo.map(_.shares).getOrElse(-1L),
        cpuQuota = cgroupInfo.cpuInfo.map(cpuInfo => CGroups.quotaToLong.convert(cpuInfo.quota)).getOrElse(-1L),
        cpuPeriod = cgroupInfo.cpuInfo.map(_.period).getOrElse(-1L),
        tlsEnabled = config.platform.https.isDefined,
        isKubernetes = isKubernetes,
        isDocker = isDocker
      )
    }

  implicit val codec: Codec.AsObject[AnalyticsContext] = ConfiguredCodec.derived

  final case class Subscription(domain: String, `type`: LicensePlanName)

  object Subscription {
    implicit val codec: Codec[Subscription] = ConfiguredCodec.derived
  }

  final case class LicenseInfo(
      expire: Option[Long],
      organization: String,
      plan: LicensePlanName,
      version: Int,
      features: Map[String, Json]
  )

  object LicenseInfo {
    /**
     * Expiry is converted to epoch seconds and is `None` when the license carries no expiry.
     * License limits become the `features` map.
     */
    def apply(license: License): LicenseInfo = LicenseInfo(
      expire = license.expiredAt.map(_.getEpochSecond),
      organization = license.organization,
      plan = license.plan,
      version = license.version,
      features = license.limits.toMap
    )

    implicit val codec: Codec[LicenseInfo] = ConfiguredCodec.derived
  }

  sealed trait SSOType extends EnumEntry

  object SSOType extends Enum[SSOType] with CirceEnum[SSOType] {
    /**
     * Enumeratum reads the entries from this explicit list, so any new case object must also be
     * added here.
     */
    override val values: IndexedSeq[SSOType] = IndexedSeq(LDAP, LDAPS, OIDC)
    case object LDAP  extends SSOType
    case object LDAPS extends SSOType
    case object OIDC  extends SSOType
  }

  final case class DBInfo(
      version: String,
      extensions: List[String]
  )

  object DBInfo {
    implicit val codec: Codec[DBInfo] = ConfiguredCodec.derived
  }

  def getSubscription(license: License, adminUser: Option[User]): Subscription = {
    Subscription(
      domain = adminUser.flatMap(_.email.unwrap.split("@").lastOption).getOrElse("unknown"),
      `type` = license.plan
    )
  }

  def getSSOTypes(config: ConsoleConfig): List[SSOType] = {
    val ssoTypes =
      config.sso.toList.flatMap { sso =>
        sso.ldap.flatMap { ldap =>
          if (ldap.server.startsWith("ldaps://")) Some(SSOType.LDAPS)
          else if (ldap.server.startsWith("ldap://")) Some(SSOType.LDAP)
          else None
        }
      }

    // OIDC is prepended when OAuth2 settings are present, so a combined setup yields e.g.
    // `List(OIDC, LDAPS)`.
    if (config.sso.exists(_.oauth2.nonEmpty)) {
      SSOType.OIDC :: ssoTypes
    } else { ssoTypes }
  }

  /** Checks if Console is run by the Alrelin Controller
    *
    * This is done by checking the presence of "MANAGED_BY_CONTROLLER" environment variable.
    *
    * @return
    *   true if the app is run by the controller, false otherwise
    */
  def isRunByController(): UIO[Boolean] =
    // Only the presence of the variable matters; its value is ignored.
    System.env("MANAGED_BY_CONTROLLER").map(_.isDefined).orDie

  def getControllerVersion(): UIO[Option[String]] =
    // An unset variable gives `None`.
    System.env("CONTROLLER_VERSION").orDie

  def getControllerId(): UIO[Option[String]] = System.env("CONTROLLER_ID").orDie

  /**
   * Reports true if the service-host variable is set or the service-account namespace file exists.
   */
  def isKubernetes: UIO[Boolean] = {
    val host = System.env("KUBERNETES_SERVICE_HOST").map(_.isDefined)

    val file = ZIO.succeed {
      new java.io.File("/var/run/secrets/kubernetes.io/serviceaccount/namespace").exists()
    }
    // ZIO's `||` short-circuits, so the file check runs only when the variable is absent.
    host.orDie || file
  }

  /**
   * Uses the existence of the Docker marker file at the filesystem root as the signal.
   */
  def isDocker: UIO[Boolean] = ZIO.succeed {
    new java.io.File("/.dockerenv").exists()
  }

}
