/*
 * The onboarding status and the license, as the back end's services give them.
 */
package io.alrelin.admin.service

import io.alrelin.admin.license.License
import zio.UIO

trait OnboardingService:
  def status: UIO[OnboardingService.Status]

object OnboardingService:
  final case class Status(completed: Boolean)

trait PlatformLicenseService:
  def getLicense: UIO[License]
