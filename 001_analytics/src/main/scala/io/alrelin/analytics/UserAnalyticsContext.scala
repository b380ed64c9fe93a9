/*
 * Builds the JSON-encodable user analytics payload from a platform AnalyticsContext, pairing app
 * details with subscription traits.
 */
package io.alrelin.analytics

import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import io.alrelin.analytics.AnalyticsContext.Subscription

/**
 * The build field is never set from the context, so converted payloads always carry the onprem
 * default.
 */
final case class AppInfo(platformFingerprint: String, version: String, build: String = "onprem")

object AppInfo {
  implicit val codec: Codec[AppInfo] = ConfiguredCodec.derived
}

final case class Traits(subscription: Subscription)

object Traits {
  implicit val codec: Codec[Traits] = ConfiguredCodec.derived
}

final case class UserAnalyticsContext(app: AppInfo, traits: Traits)

object UserAnalyticsContext {

  implicit val codec: Codec.AsObject[UserAnalyticsContext] = ConfiguredCodec.derived

  /**
   * Copies the fingerprint, version and subscription field by field, with nothing else from the
   * context.
   */
  def fromPlatformAnalyticsContext(analyticsContext: AnalyticsContext): UserAnalyticsContext =
    UserAnalyticsContext(
      AppInfo(analyticsContext.platformFingerprint, analyticsContext.platformVersion),
      Traits(analyticsContext.subscription)
    )
}
