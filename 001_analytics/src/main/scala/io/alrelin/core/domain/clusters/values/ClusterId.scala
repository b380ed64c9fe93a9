/*
 * A cluster id; at runtime it is just its String, and apply accepts any string.
 */
package io.alrelin.core.domain.clusters.values

import io.circe.{Codec, Decoder, Encoder}

opaque type ClusterId = String

object ClusterId:
  def apply(id: String): ClusterId = id

  // Encoded as a JSON string.
  given Codec[ClusterId] = Codec.from(Decoder.decodeString, Encoder.encodeString)
