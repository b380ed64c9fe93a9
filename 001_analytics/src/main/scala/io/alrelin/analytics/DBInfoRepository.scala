/*
 * Declares a ZIO effect that yields analytics database info or fails with DbException.
 */
package io.alrelin.analytics

import io.github.gaelrenoux.tranzactio.DbException
import zio.IO

trait DBInfoRepository {
  def getDbInfo: IO[DbException, AnalyticsContext.DBInfo]
}
