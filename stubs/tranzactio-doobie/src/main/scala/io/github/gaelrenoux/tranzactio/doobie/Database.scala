// Stand-in for tranzactio's doobie module (`tranzactio-doobie`), which no registry here serves.
// A Database over a javax.sql.DataSource: it runs a doobie ConnectionIO in one transaction with
// doobie-core and fails with tranzactio-core's DbException. Only what DoobieUtils calls is here.
package io.github.gaelrenoux.tranzactio.doobie

import cats.effect.IO
import cats.effect.unsafe.implicits.global
import doobie.ConnectionIO
import doobie.implicits.*
import doobie.util.transactor.Transactor
import io.github.gaelrenoux.tranzactio.DbException
import zio.ZIO

import javax.sql.DataSource
import scala.concurrent.ExecutionContext

final class Database(dataSource: DataSource):
  // doobie's default strategy: auto-commit off, commit at the end, roll back on an error.
  private val transactor = Transactor.fromDataSource[IO](dataSource, ExecutionContext.global)

  def transaction[A](query: ConnectionIO[A]): zio.IO[DbException, A] =
    ZIO.fromFuture(_ => query.transact(transactor).unsafeToFuture()).mapError(DbException.Wrapped(_))
