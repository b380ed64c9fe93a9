/*
 * Reports product analytics events to Segment for the console platform: startup, started, stopped,
 * a periodic health snapshot, and each API interaction. Each event passes from a public hook
 * through sendEvent to generateMessage, which converts circe JSON into the Java maps the Segment
 * client expects, and then to send. The companion's layer builds the shared AnalyticsContext and
 * the hashed platform user id once, and reads them from the layer's services. It creates a Segment
 * client only when configured and registers its shutdown as a finalizer. When no client exists,
 * every hook still runs its queries but sends nothing.
 */
package io.alrelin.analytics

import com.segment.analytics.Analytics
import com.segment.analytics.Log
import com.segment.analytics.messages.Message
import com.segment.analytics.messages.MessageBuilder
import com.segment.analytics.messages.TrackMessage
import io.circe.syntax.EncoderOps
import io.circe.Json
import io.circe.JsonObject
import io.alrelin.admin.api.logging.logThrowable
import io.alrelin.admin.repository.AlertingMediumRepository
import io.alrelin.admin.repository.ApplicationGroupRepository
import io.alrelin.admin.repository.ApplicationInstanceRepository
import io.alrelin.admin.repository.ApplicationPolicyRepository
import io.alrelin.admin.repository.ApplicationRepository
import io.alrelin.admin.repository.GroupRepository
import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.repository.OrganizationRepository
import io.alrelin.admin.repository.UserGroupRepository
import io.alrelin.admin.repository.UserRepository
import io.alrelin.admin.service.OnboardingService
import io.alrelin.admin.service.PlatformLicenseService
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.datamasking.repository.PolicyRepository
import io.alrelin.metadata.db.repository.ConnectMetadataRepository
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.metadata.db.repository.SchemaMetadataRepository
import io.alrelin.monitoring.db.AlertV2Repository
import io.alrelin.primitives.types.Secret
import org.slf4j.LoggerFactory
import zio.UIO
import zio.URLayer
import zio.ZIO
import zio.ZLayer

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import scala.jdk.CollectionConverters._

/**
 * analytics is None when Segment is off or product metrics are disabled, and then send is a no-op.
 * platformUserId is the id used for events that carry no user email.
 */
final case class SegmentServiceLive(
    analytics: Option[Analytics],
    platformUserId: String,
    platformContext: AnalyticsContext,
    userRepository: UserRepository,
    groupRepository: GroupRepository,
    policyRepository: PolicyRepository,
    metadataRepository: MetadataRepository,
    schemaMetadataRepository: SchemaMetadataRepository,
    connectMetadataRepository: ConnectMetadataRepository,
    kafkaClusterRepository: KafkaClusterRepository,
    applicationRepository: ApplicationRepository,
    applicationInstanceRepository: ApplicationInstanceRepository,
    applicationPolicyRepository: ApplicationPolicyRepository,
    applicationGroupRepository: ApplicationGroupRepository,
    alertRepository: AlertV2Repository,
    mediumRepository: AlertingMediumRepository
) extends SegmentService {

  /**
   * Iterating over the Option does nothing for None. For Some, the message is enqueued and the
   * client's flush is called right after, so flush runs once for every event.
   */
  private def send[M <: Message, MB <: MessageBuilder[M, MB]](message: MessageBuilder[M, MB]): UIO[Unit] = {
    ZIO
      .foreach(analytics) { a =>
        ZIO.succeed {
          a.enqueue(message)
          a.flush()
        }
      }
      .unit
  }

  /**
   * A user email is turned into an id through generateUserIdClaim, salted with the platform
   * fingerprint. With no email, the event is attributed to the platform's own hashed id.
   */
  private[analytics] override def sendEvent(
      eventName: String,
      context: JsonObject,
      properties: JsonObject,
      userEmail: Option[Email]
  ): UIO[Unit] = {
    val userId = userEmail.fold(platformUserId)(_.generateUserIdClaim(platformContext.platformFingerprint))
    send(generateMessage(eventName, context, properties, userId))
  }

  /**
   * Platform events carry an empty context, and their properties are the platform context
   * deep-merged with the given properties. On a key clash the given property wins, and nested
   * objects are merged key by key.
   */
  private def sendPlatformEvent(eventName: String, properties: JsonObject): UIO[Unit] = {
    sendEvent(eventName, JsonObject.empty, platformContext.asJsonObject.deepMerge(properties), None)
  }

  private def generateMessage(
      messageName: String,
      context: JsonObject,
      properties: JsonObject,
      userId: String
  ): TrackMessage.Builder =
    TrackMessage
      .builder(messageName)
      .userId(userId)
      .context(foldObjectToJavaMap(context))
      .properties(foldObjectToJavaMap(properties))

  /**
   * Only top-level entries whose value is JSON null are dropped here. For example, {"a": null,
   * "b": [null, 1]} becomes a map holding only "b", whose list keeps a null and 1L, because nulls
   * inside arrays are folded to null rather than removed.
   */
  private def foldObjectToJavaMap(jsonObject: JsonObject): java.util.Map[String, Any] =
    jsonObject.toMap.view
      .filterNot(_._2.isNull)
      .mapValues(foldJsonToJava)
      .toMap
      .asJava

  /**
   * For example, 42 becomes the Long 42, while 2.5 and whole numbers beyond the Long range become
   * Double. Nested objects recurse through foldObjectToJavaMap, so they lose null entries too.
   */
  private def foldJsonToJava(json: Json): Any =
    // Whole numbers are sent exactly, as Long, so large byte counts such as memoryUsageBytes keep
    // every digit; the others are sent as Double.
    json.fold[Any](
      jsonNull = null,
      jsonBoolean = bool => Boolean.box(bool),
      jsonNumber = n => n.toLong.fold[Any](n.toDouble)(identity),
      jsonString = string => string,
      jsonArray = vector => vector.toList.map(foldJsonToJava).asJava,
      jsonObject = foldObjectToJavaMap
    )

  override def onStartup: UIO[Unit] =
    sendPlatformEvent(
      "cdk.platform.startup.Initiated",
      JsonObject.empty
    )

  override def onStarted(isReady: Boolean): UIO[Unit] =
    sendPlatformEvent(
      "cdk.platform.Started",
      JsonObject.fromMap(
        Map(
          "isStarted" -> isReady.asJson
        )
      )
    )

  /**
   * The queries run one after another, so the snapshot's counts are read at slightly different
   * moments. A failure listing alerting mediums for the default organization is turned into a
   * defect by orDie rather than a typed error.
   */
  override def onLived(isReady: Boolean): UIO[Unit] = for {
    usersStats <- userRepository.userStats()
    groupCount <- groupRepository.countAll()
    dataPolicyCount <- policyRepository.countAll()
    clusters <- kafkaClusterRepository.listClusters(ListClustersFilter(None, None))
    applications <- applicationRepository.countAll()
    applicationInstances <- applicationInstanceRepository.countAll()
    applicationPolicies <- applicationPolicyRepository.countAll()
    applicationGroups <- applicationGroupRepository.countAll()
    kafkaClusterStats <- metadataRepository.stats()
    subjectStats <- schemaMetadataRepository.stats()
    connectStats <- connectMetadataRepository.stats()
    // Each cluster's stats are picked out of the three stats collections that were loaded once for
    // all clusters.
    clusterStats = clusters.map { cluster =>
      ClusterStats.from(cluster, kafkaClusterStats, subjectStats, connectStats)
    }
    cgroupInfo <- CGroups.loadCGroupInfo()
    alertsCount <- alertRepository.countNumberOfCustomAlerts()
    mediumsCount <- mediumRepository.list(OrganizationId.defaultOrg).map(_.size).orDie
    _ <- ZIO.logDebug(s"Loaded cgroup info: $cgroupInfo")
    // memoryUsageBytes is -1 when the cgroup data has no memory usage, so a missing reading stays
    // distinguishable from zero.
    properties = JsonObject(
      "isStarted" -> isReady.asJson,
      "userCount" -> usersStats.all.asJson,
      "groupCount" -> groupCount.asJson,
      "clustersCount" -> clusters.size.asJson,
      "dataPolicies" -> dataPolicyCount.asJson,
      "monitoringAlertsCustomTotal" -> alertsCount.asJson,
      "monitoringIntegrationsTotal" -> mediumsCount.asJson,
      "activeUsers" -> JsonObject(
        "lastSevenDays" -> usersStats.active7Days.asJson,
        "lastThirtyDays" -> usersStats.active30Days.asJson
      ).asJson,
      "memoryUsageBytes" -> cgroupInfo.memoryUsage.map(_.value).getOrElse(-1L).asJson,
      "clusters" -> clusterStats.asJson,
      "selfService" -> JsonObject(
        "apps" -> applications.asJson,
        "appInstances" -> applicationInstances.asJson,
        "appPolicies" -> applicationPolicies.asJson,
        "appGroups" -> applicationGroups.asJson
      ).toJson
    )
    _ <- sendPlatformEvent("cdk.platform.Lived", properties)
  } yield ()

  override def onStopped: UIO[Unit] =
    sendPlatformEvent(
      "cdk.platform.Stopped",
      JsonObject.empty
    )

  override def onApiInteracted(
      method: String,
      endpoint: String,
      statusCode: Int,
      apiClient: ApiClient,
      userEmail: Email
  ): UIO[Unit] = {
    // API events use a user-level context derived from the platform context instead of the full
    // platform context, and they are attributed to the caller's email-derived id.
    val contextObject = UserAnalyticsContext.fromPlatformAnalyticsContext(platformContext).asJsonObject
    sendEvent(
      "cdk.console.api.Interacted",
      contextObject,
      JsonObject.fromMap(
        Map(
          "method" -> method.asJson,
          "endpoint" -> endpoint.asJson,
          "response" -> statusCode.asJson,
          "client" -> apiClient.`type`.entryName.toLowerCase.asJson,
          "clientVersion" -> apiClient.version.asJson
        )
      ),
      Some(userEmail)
    )
  }

}

object SegmentServiceLive {
  /**
   * This named SLF4J logger receives every log line the Segment client emits through
   * slf4jLoggerForAnalytics.
   */
  private val LOGGER = LoggerFactory.getLogger("SegmentServiceLive")

  def layer: URLayer[
    DBInfoRepository with ConsoleConfig with PlatformLicenseService with SegmentConfig with OrganizationRepository with KafkaClusterRepository with UserGroupRepository with OnboardingService with UserRepository with GroupRepository with PolicyRepository with MetadataRepository with ApplicationRepository with ApplicationInstanceRepository with ApplicationPolicyRepository with SchemaMetadataRepository with ConnectMetadataRepository with ApplicationGroupRepository with AlertV2Repository with AlertingMediumRepository,
    SegmentServiceLive
  ] = ZLayer.scoped(
    (for {
      // build context
      config <- ZIO.service[ConsoleConfig]
      // The license, database info and cgroup info are read once at layer construction, so the
      // AnalyticsContext stays fixed for the service's lifetime.
      license <- ZIO.serviceWithZIO[PlatformLicenseService](_.getLicense)
      // A failure to read database info is logged and replaced with None, so it does not stop the
      // layer from building.
      dbInfo <- ZIO
        .serviceWithZIO[DBInfoRepository](_.getDbInfo)
        .foldZIO(
          error => ZIO.logThrowable("Could not retrieve info about database", error).as(None),
          dbInfo => ZIO.some(dbInfo)
        )
      cgroupInfo <- CGroups.loadCGroupInfo()
      _ <- ZIO.logDebug(s"Loaded cgroup info: $cgroupInfo")
      analyticsContext <- AnalyticsContext(config, license, dbInfo, cgroupInfo)
      // ZIO.service for SegmentConfig
      segmentConfig <- ZIO.service[SegmentConfig]
      userRepository <- ZIO.service[UserRepository]
      groupRepository <- ZIO.service[GroupRepository]
      policyRepository <- ZIO.service[PolicyRepository]
      metadataRepository <- ZIO.service[MetadataRepository]
      schemaMetadataRepository <- ZIO.service[SchemaMetadataRepository]
      connectMetadataRepository <- ZIO.service[ConnectMetadataRepository]
      kafkaClusterRepository <- ZIO.service[KafkaClusterRepository]
      applicationRepository <- ZIO.service[ApplicationRepository]
      applicationInstanceRepository <- ZIO.service[ApplicationInstanceRepository]
      applicationPolicyRepository <- ZIO.service[ApplicationPolicyRepository]
      applicationGroupRepository <- ZIO.service[ApplicationGroupRepository]
      alertRepository <- ZIO.service[AlertV2Repository]
      mediumRepository <- ZIO.service[AlertingMediumRepository]
    } yield {
      // A client is built only when Segment is on and product metrics are enabled, and releasing the
      // layer shuts it down. Otherwise every send does nothing.
      val analytics = segmentConfig match {
        // Product metrics must be enabled in ConsoleConfig as well. SegmentConfig.On alone does
        // not create a client.
        case SegmentConfig.On(privateKey, endpoint) if config.enableProductMetrics =>
          Some(buildAnalytics(privateKey, endpoint))
        case _ => None
      }
      SegmentServiceLive(
        analytics,
        generateUserId(config.fingerprint),
        analyticsContext,
        userRepository,
        groupRepository,
        policyRepository,
        metadataRepository,
        schemaMetadataRepository,
        connectMetadataRepository,
        kafkaClusterRepository,
        applicationRepository,
        applicationInstanceRepository,
        applicationPolicyRepository,
        applicationGroupRepository,
        alertRepository,
        mediumRepository
      )
    }).tap(service => ZIO.addFinalizer(ZIO.succeedBlocking(service.analytics.foreach(_.shutdown()))))
  )

  /**
   * The secret key is unwrapped only here to build the client, whose own logging is routed through
   * the SLF4J adapter and whose messages go to the configured endpoint.
   */
  private def buildAnalytics(privateKey: Secret[String], endpoint: String): Analytics = {
    Analytics
      .builder(privateKey.doNotUseDirectly)
      .log(slf4jLoggerForAnalytics)
      .endpoint(endpoint)
      .build()
  }

  /**
   * This adapts the Segment client's Log interface to SLF4J. The format string is applied with
   * String.format, and VERBOSE messages are logged at info because SLF4J has no verbose level.
   */
  private val slf4jLoggerForAnalytics: Log = new Log() {
    override def print(level: Log.Level, format: String, args: Any*): Unit = {
      level match {
        case Log.Level.DEBUG   => LOGGER.debug(format.format(args: _*))
        case Log.Level.ERROR   => LOGGER.error(format.format(args: _*))
        case Log.Level.VERBOSE => LOGGER.info(format.format(args: _*))
      }
    }

    override def print(level: Log.Level, error: Throwable, format: String, args: Any*): Unit = {
      level match {
        // The format takes its own arguments; the throwable goes to the logger as the exception.
        case Log.Level.DEBUG   => LOGGER.debug(format.format(args: _*), error)
        case Log.Level.ERROR   => LOGGER.error(format.format(args: _*), error)
        case Log.Level.VERBOSE => LOGGER.info(format.format(args: _*), error)
      }
    }
  }

  /**
   * The id is the SHA-256 hex of the fingerprint's lowercase text, so the same fingerprint always
   * maps to the same id.
   */
  private def generateUserId(fingerprint: UUID): String = hashString(fingerprint.toString.toLowerCase)

  /**
   * The 32 digest bytes are each written as two lowercase hex digits, giving 64 characters. A
   * negative byte such as -1 is formatted as its unsigned value, "ff".
   */
  private[analytics] def hashString(str: String): String =
    MessageDigest
      .getInstance("SHA-256")
      .digest(str.getBytes(StandardCharsets.UTF_8))
      .map("%02x".format(_))
      .mkString("")

}
