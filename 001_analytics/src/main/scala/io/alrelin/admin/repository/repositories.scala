package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.{GroupMember, Organization}
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster
import io.alrelin.core.domain.organization.OrganizationId
import zio.{Task, UIO}

// The back end's repositories, with the members that analytics calls; the back end hands in their
// implementations.

trait OrganizationRepository:
  def findAll: UIO[List[Organization]]

trait KafkaClusterRepository:
  def listOrganizationCluster(organizationId: OrganizationId): UIO[List[EncryptedKafkaCluster]]
  def listClusters(filter: KafkaClusterRepository.ListClustersFilter): UIO[List[EncryptedKafkaCluster]]

object KafkaClusterRepository:
  // An empty field doesn't filter.
  final case class ListClustersFilter(organizationId: Option[OrganizationId], name: Option[String])

trait UserGroupRepository:
  def usersOfAdminGroup(organizationId: OrganizationId): UIO[List[GroupMember]]

trait UserRepository:
  def userStats(): UIO[UserRepository.UserStats]

object UserRepository:
  final case class UserStats(all: Int, active7Days: Int, active30Days: Int)

trait GroupRepository:
  def countAll(): UIO[Int]

trait ApplicationRepository:
  def countAll(): UIO[Int]

trait ApplicationInstanceRepository:
  def countAll(): UIO[Int]

trait ApplicationPolicyRepository:
  def countAll(): UIO[Int]

trait ApplicationGroupRepository:
  def countAll(): UIO[Int]

trait AlertingMediumRepository:
  // The names of the organization's alerting mediums.
  def list(organizationId: OrganizationId): Task[List[String]]
