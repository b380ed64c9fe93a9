/*
 * An organization id over a String, with a fixed default id.
 */
package io.alrelin.core.domain.organization

opaque type OrganizationId = String

object OrganizationId:
  def apply(id: String): OrganizationId = id

  val defaultOrg: OrganizationId = OrganizationId("default")
