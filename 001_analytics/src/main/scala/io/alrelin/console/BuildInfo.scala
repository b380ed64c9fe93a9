package io.alrelin.console

/**
 * The Segment keys the build carries: each from its environment variable, None when unset or empty.
 */
object BuildInfo:
  val segmentStagingPrivateKey: Option[String] = sys.env.get("SEGMENT_STAGING_PRIVATE_KEY").filter(_.nonEmpty)
  val segmentProdPrivateKey: Option[String]    = sys.env.get("SEGMENT_PROD_PRIVATE_KEY").filter(_.nonEmpty)
