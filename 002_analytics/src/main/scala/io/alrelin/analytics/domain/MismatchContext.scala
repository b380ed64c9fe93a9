/*
 * A closed set of three marker values; sealing lets the compiler check matches over them for
 * exhaustiveness.
 */
package io.alrelin.analytics.domain

sealed trait MismatchContext
case object MismatchContextKsqlDB        extends MismatchContext
case object MismatchContextSchemaRegistry extends MismatchContext
case object MismatchContextKafkaConnect   extends MismatchContext
