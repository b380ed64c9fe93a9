/*
 * Wraps cluster ids, versions and ACL counts in value classes, so that one count can't be passed
 * where another is expected. AnyVal keeps most uses unboxed.
 */
package io.alrelin.primitives

object types {
  final case class ClusterId(value: String)             extends AnyVal
  final case class ClusterVersion(value: String)        extends AnyVal
  final case class AclCount(value: Int)                 extends AnyVal
  final case class AclUserCount(value: Int)             extends AnyVal
  final case class AclTopicCount(value: Int)            extends AnyVal
  final case class AclConsumerGroupCount(value: Int)    extends AnyVal
}
