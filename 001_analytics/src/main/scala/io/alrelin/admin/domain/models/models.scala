package io.alrelin.admin.domain.models

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email

final case class User(email: Email)

final case class Organization(id: OrganizationId)

/**
 * A member of a user group, as listed by `UserGroupRepository`.
 */
final case class GroupMember(user: User)
