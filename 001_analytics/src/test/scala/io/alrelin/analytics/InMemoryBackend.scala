/*
 * Every repository and service here reads one immutable Data value, so a test changes the back end
 * by copying Data with other fields. layer puts them in one ZEnvironment whose methods succeed at
 * once with that data and ignore their arguments. config and license are fixed values shared by
 * all tests, and sharedDataSource alone reaches outside, to a PostgreSQL server. run executes an
 * effect on ZIO's default runtime and rethrows its failure, so JUnit tests assert on plain values.
 */
package io.alrelin.analytics

import io.alrelin.admin.domain.models.{GroupMember, Organization, User}
import io.alrelin.admin.license.License
import io.alrelin.admin.repository.*
import io.alrelin.admin.service.{OnboardingService, PlatformLicenseService}
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.cluster.{EncryptedKafkaCluster, EncryptedKafkaFlavor}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.license.LicensePlanName
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.datasource.SharedDataSource
import io.alrelin.datamasking.repository.PolicyRepository
import io.alrelin.metadata.db.models.*
import io.alrelin.metadata.db.repository.*
import io.alrelin.monitoring.db.AlertV2Repository
import io.circe.Json
import io.circe.JsonObject
import org.postgresql.ds.PGSimpleDataSource
import zio.*

import java.time.Instant
import java.util.UUID

/**
 * The back end's part, for the tests and the example: a console config, a license, the database,
 * and in-memory repositories and services over a handful of users, groups, clusters and applications.
 */
object InMemoryBackend:

  /**
   * The defaults give one default organization; two clusters, prod (Confluent, a registry and a
   * connect) and dev (no flavor, one ksqlDB); and two admins in different domains. Each count
   * differs (3, 2, 5, 7, 11, 13, 17), so an assertion catches two swapped fields. userStats.all is
   * 123456789, which a Float can't hold exactly, and the stats rows exist only for prod.
   */
  final case class Data(
      organizations: List[Organization] = List(Organization(OrganizationId.defaultOrg)),
      clusters: List[EncryptedKafkaCluster] = List(
        EncryptedKafkaCluster(ClusterId("prod"), Some(EncryptedKafkaFlavor.Confluent()), Some("http://registry:8081"), List("http://connect:8083"), Nil),
        EncryptedKafkaCluster(ClusterId("dev"), None, None, Nil, List("http://ksqldb:8088"))
      ),
      admins: List[User] = List(User(Email("admin@acme.example")), User(Email("ops@other.example"))),
      onboardingCompleted: Boolean = true,
      userStats: UserRepository.UserStats = UserRepository.UserStats(all = 123456789, active7Days = 4, active30Days = 6),
      groups: Int = 3,
      dataPolicies: Int = 2,
      applications: Int = 5,
      applicationInstances: Int = 7,
      applicationPolicies: Int = 11,
      applicationGroups: Int = 13,
      customAlerts: Int = 17,
      mediums: List[String] = List("slack", "email"),
      clusterStats: List[IndexedKafkaClusterStats] = List(IndexedKafkaClusterStats(ClusterId("prod"), 42, 300, 9876543210L, 9876543000L, 8, 21)),
      subjectStats: List[IndexedSubjectStats] = List(IndexedSubjectStats(ClusterId("prod"), 19)),
      connectStats: List[IndexedConnectStats] = List(IndexedConnectStats(ClusterId("prod"), 4))
  )

  /**
   * The config names the same two clusters, uses LDAPS with one OIDC provider, and sets a keystore
   * path, so the context reports TLS on.
   */
  val config: ConsoleConfig = ConsoleConfig(
    clusters = List("prod", "dev"),
    fingerprint = UUID.fromString("6F9619FF-8B86-D011-B42D-00C04FC964FF"),
    organization = "Acme",
    sso = Some(ConsoleConfig.SSOConfig(Some(ConsoleConfig.LdapConfig("ldaps://ldap.acme.example:636")), List("keycloak"))),
    platform = ConsoleConfig.PlatformConfig(https = Some("/etc/console/keystore.jks")),
    enableProductMetrics = true
  )

  /**
   * The expiry parses to epoch second 1814313600, the value the tests expect in licenseInfo.
   */
  val license: License = License(
    expiredAt = Some(Instant.parse("2027-06-30T00:00:00Z")),
    organization = "Acme",
    plan = LicensePlanName("enterprise"),
    version = 2,
    limits = JsonObject("maxClusters" -> Json.fromInt(10), "dataMasking" -> Json.True)
  )

  // The PostgreSQL named by DB_URL, DB_USER and DB_PASSWORD (.ci/run starts one and sets them).
  def sharedDataSource: SharedDataSource =
    // URL, user and password each fall back to a local default when their variable is unset; every
    // call builds a new data source.
    val dataSource = PGSimpleDataSource()
    dataSource.setURL(sys.env.getOrElse("DB_URL", "jdbc:postgresql://localhost:5432/postgres"))
    dataSource.setUser(sys.env.getOrElse("DB_USER", "postgres"))
    dataSource.setPassword(sys.env.getOrElse("DB_PASSWORD", "postgres"))
    SharedDataSource(dataSource)

  /**
   * Traits with one method are given as lambdas, the rest as anonymous classes; the environment is
   * keyed by each trait's type.
   */
  def layer(data: Data) = ZLayer.succeedEnvironment(
    ZEnvironment[OrganizationRepository](new OrganizationRepository { def findAll = ZIO.succeed(data.organizations) })
      .add[KafkaClusterRepository](new KafkaClusterRepository {
        // Both queries return every cluster whatever the organization or filter, so each
        // organization sees all of Data.clusters.
        def listOrganizationCluster(organizationId: OrganizationId) = ZIO.succeed(data.clusters)
        def listClusters(filter: KafkaClusterRepository.ListClustersFilter) = ZIO.succeed(data.clusters)
      })
      .add[UserGroupRepository](_ => ZIO.succeed(data.admins.map(GroupMember(_))))
      .add[OnboardingService](new OnboardingService { def status = ZIO.succeed(OnboardingService.Status(data.onboardingCompleted)) })
      .add[PlatformLicenseService](new PlatformLicenseService { def getLicense = ZIO.succeed(license) })
      .add[UserRepository](() => ZIO.succeed(data.userStats))
      .add[GroupRepository](() => ZIO.succeed(data.groups))
      .add[PolicyRepository](() => ZIO.succeed(data.dataPolicies))
      .add[ApplicationRepository](() => ZIO.succeed(data.applications))
      .add[ApplicationInstanceRepository](() => ZIO.succeed(data.applicationInstances))
      .add[ApplicationPolicyRepository](() => ZIO.succeed(data.applicationPolicies))
      .add[ApplicationGroupRepository](() => ZIO.succeed(data.applicationGroups))
      .add[AlertV2Repository](() => ZIO.succeed(data.customAlerts))
      .add[AlertingMediumRepository](_ => ZIO.succeed(data.mediums))
      .add[MetadataRepository](() => ZIO.succeed(data.clusterStats))
      .add[SchemaMetadataRepository](() => ZIO.succeed(data.subjectStats))
      .add[ConnectMetadataRepository](() => ZIO.succeed(data.connectStats))
  )

  /**
   * Blocks until the effect ends; a failure or defect is rethrown as a FiberFailure, which fails
   * the calling test with its cause.
   */
  def run[E, A](effect: ZIO[Any, E, A]): A =
    Unsafe.unsafe(implicit u => Runtime.default.unsafe.run(effect).getOrThrowFiberFailure())
