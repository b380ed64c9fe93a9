package io.alrelin.analytics

import io.circe.derivation.Configuration

/**
 * The configuration that every `ConfiguredCodec.derived` in this package asks for: circe's default,
 * so the JSON keys are the field names.
 */
given Configuration = Configuration.default
