/*
 * Reads the PostgreSQL server version string and the names of installed extensions, and returns
 * them together as a DBInfo; the companion's layer builds this repository from a shared data
 * source.
 */
package io.alrelin.analytics

import doobie.implicits._
import io.alrelin.analytics.AnalyticsContext.DBInfo
import io.alrelin.database.datasource.SharedDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{IO, URLayer}

class PostgresDBInfoRepository(val database: Database) extends DBInfoRepository with DoobieUtils {
  override def getDbInfo: IO[DbException, DBInfo] =
    runError {
      for {
        // unique fails the combined query unless exactly one row comes back, which version()
        // gives.
        version    <- sql"select version();".query[String].unique
        extensions <- sql"select extname from pg_extension".query[String].to[List]
      } yield DBInfo(version, extensions)
    }
}

object PostgresDBInfoRepository {
  def layer: URLayer[SharedDataSource, DBInfoRepository] =
    DoobieUtils.buildLayer(_.datasource, new PostgresDBInfoRepository(_))
}
