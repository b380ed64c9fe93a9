package io.alrelin.config.input

import zio.{System, UIO}

final case class Versions(platform: String)

object Versions:
  /**
   * The platform's version from the environment variable PLATFORM_VERSION, "unknown" when unset.
   */
  def fromEnv(): UIO[Versions] = System.env("PLATFORM_VERSION").orDie.map(v => Versions(v.getOrElse("unknown")))
