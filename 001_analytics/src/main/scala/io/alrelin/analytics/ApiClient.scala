package io.alrelin.analytics

import enumeratum.*

/**
 * The client that called the console's API, as sent with `cdk.console.api.Interacted`.
 */
final case class ApiClient(`type`: ApiClient.Type, version: String)

object ApiClient:
  sealed trait Type extends EnumEntry

  object Type extends Enum[Type]:
    override val values: IndexedSeq[Type] = findValues
    case object Cli       extends Type
    case object Terraform extends Type
    case object Unknown   extends Type
