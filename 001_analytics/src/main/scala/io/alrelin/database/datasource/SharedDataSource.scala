package io.alrelin.database.datasource

import javax.sql.DataSource

/**
 * The back end's one data source, shared by the repositories that build on it.
 */
final case class SharedDataSource(datasource: DataSource)
