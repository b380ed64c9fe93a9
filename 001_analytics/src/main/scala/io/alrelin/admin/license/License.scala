package io.alrelin.admin.license

import io.alrelin.core.domain.license.LicensePlanName
import io.circe.JsonObject

import java.time.Instant

/**
 * The platform's license. `limits` holds the licensed features, each with its JSON value.
 */
final case class License(
    expiredAt: Option[Instant],
    organization: String,
    plan: LicensePlanName,
    version: Int,
    limits: JsonObject
)
