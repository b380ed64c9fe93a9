/*
 * A license plan's name; at runtime just its String, and apply accepts any string unchecked.
 */
package io.alrelin.core.domain.license

import io.circe.{Codec, Decoder, Encoder}

opaque type LicensePlanName = String

object LicensePlanName:
  def apply(name: String): LicensePlanName = name

  // Encoded as a JSON string.
  given Codec[LicensePlanName] = Codec.from(Decoder.decodeString, Encoder.encodeString)
