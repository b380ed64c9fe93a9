/*
 * The four environments the platform can run in.
 */
package io.alrelin.config

enum Environment:
  case Test, Dev, Staging, Production
