package io.alrelin.db

import doobie.ConnectionIO
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{IO, Tag, URLayer, ZIO, ZLayer}

import javax.sql.DataSource

trait DoobieUtils:
  def database: Database

  /**
   * Runs the query in one transaction on the repository's database.
   */
  def runError[A](query: ConnectionIO[A]): IO[DbException, A] = database.transaction(query)

object DoobieUtils:
  /**
   * A layer of the repository that `make` builds on a database over the environment's data source.
   */
  def buildLayer[R: Tag, A: Tag](dataSource: R => DataSource, make: Database => A): URLayer[R, A] =
    ZLayer(ZIO.serviceWith[R](r => make(Database(dataSource(r)))))
