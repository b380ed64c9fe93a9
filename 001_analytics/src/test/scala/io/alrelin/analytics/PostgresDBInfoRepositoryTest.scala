package io.alrelin.analytics

import io.alrelin.database.datasource.SharedDataSource
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.postgresql.ds.PGSimpleDataSource
import zio.{ZIO, ZLayer}

// Runs on the PostgreSQL named by DB_URL, DB_USER and DB_PASSWORD (.ci/run starts one and sets them).
class PostgresDBInfoRepositoryTest:
  @Test def readsTheVersionAndExtensionsFromPostgres(): Unit =
    val dataSource = PGSimpleDataSource()
    dataSource.setURL(sys.env.getOrElse("DB_URL", "jdbc:postgresql://localhost:5432/postgres"))
    dataSource.setUser(sys.env.getOrElse("DB_USER", "postgres"))
    dataSource.setPassword(sys.env.getOrElse("DB_PASSWORD", "postgres"))

    val info = InMemoryBackend.run(
      ZIO.serviceWithZIO[DBInfoRepository](_.getDbInfo).provide(ZLayer.succeed(SharedDataSource(dataSource)), PostgresDBInfoRepository.layer)
    )
    assertTrue(info.version.startsWith("PostgreSQL "), info.version)
    assertTrue(info.extensions.contains("plpgsql"), info.extensions.toString)
