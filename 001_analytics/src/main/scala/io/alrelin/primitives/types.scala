package io.alrelin.primitives

object types:
  /**
   * A value, such as a key, that is read only where it is handed on.
   */
  final case class Secret[A](doNotUseDirectly: A)
