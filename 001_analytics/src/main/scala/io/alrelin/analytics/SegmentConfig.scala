/*
 * Decides once, when the layer is built, whether analytics events are sent: a ZIO layer reads the
 * Environment service and yields either On, holding a private key and endpoint, or Off. Test and
 * Dev yield Off.
 */
package io.alrelin.analytics

import io.alrelin.config.Environment.{Dev, Production, Staging, Test}
import io.alrelin.config.Environment
import io.alrelin.console.BuildInfo
import io.alrelin.primitives.types.Secret
import zio.{URLayer, ZIO, ZLayer}

sealed trait SegmentConfig

object SegmentConfig {
  /**
   * The layer below never passes an endpoint, so every On it builds uses this default.
   */
  final case class On(privateKey: Secret[String], endpoint: String = "https://events.eu1.segmentapis.com") extends SegmentConfig
  case object Off                                                                            extends SegmentConfig

  /**
   * Needs only Environment and cannot fail, since every branch ends in a succeeded value.
   */
  def layer: URLayer[Environment, SegmentConfig] = ZLayer.fromZIO(
    ZIO.service[Environment].flatMap { env =>
      (env match {
        // Test and Dev never read BuildInfo, so keys baked into such a build stay unused.
        case Test => ZIO.logWarning("test env: segment disable").as(SegmentConfig.Off)
        case Dev  => ZIO.logWarning("dev env: segment disable").as(SegmentConfig.Off)
        case Staging =>
          // Staging and Production turn on only when the build carries a key; a missing key falls
          // back to Off with a warning, not a startup failure.
          BuildInfo.segmentStagingPrivateKey match {
            case Some(key) => ZIO.succeed(SegmentConfig.On(Secret(key)))
            case None =>
              ZIO.logWarning("staging env but no segmentStagingKey in BuildInfo: segment disable").as(SegmentConfig.Off)
          }
        case Production =>
          BuildInfo.segmentProdPrivateKey match {
            case Some(key) => ZIO.succeed(SegmentConfig.On(Secret(key)))
            case None =>
              ZIO.logWarning("prod env but no segmentProdKey in BuildInfo: segment disable").as(SegmentConfig.Off)
          }
      }).map(segmentConfig => segmentConfig: SegmentConfig)
    }
  )
}
