/*
 * Reads the version and extensions from a live PostgreSQL, the one sharedDataSource names, so it
 * needs that server running; each assertion's message shows the actual value.
 */
package io.alrelin.analytics

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.{ZIO, ZLayer}

class PostgresDBInfoRepositoryTest:
  @Test def readsTheVersionAndExtensionsFromPostgres(): Unit =
    val info = InMemoryBackend.run(
      ZIO
        .serviceWithZIO[DBInfoRepository](_.getDbInfo)
        .provide(ZLayer.succeed(InMemoryBackend.sharedDataSource), PostgresDBInfoRepository.layer)
    )
    assertTrue(info.version.startsWith("PostgreSQL "), info.version)
    assertTrue(info.extensions.contains("plpgsql"), info.extensions.toString)
