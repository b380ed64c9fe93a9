package io.alrelin.core.domain.values

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.HexFormat

opaque type Email = String

object Email:
  def apply(email: String): Email = email

  extension (email: Email)
    def unwrap: String = email

    /**
     * A stable user id for analytics: the hex SHA-256 of the platform fingerprint and the email, so
     * the address itself is not sent, and the same email gives other ids on other platforms.
     */
    def generateUserIdClaim(fingerprint: String): String =
      HexFormat.of.formatHex(
        MessageDigest.getInstance("SHA-256").digest(s"$fingerprint:$email".getBytes(StandardCharsets.UTF_8))
      )
