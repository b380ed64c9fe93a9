/*
 * Checks which environments SegmentConfig.layer turns Segment on for, and the exact line it logs
 * when it leaves Segment off.
 */
package io.alrelin.analytics

import io.alrelin.analytics.InMemoryBackend.run
import io.alrelin.config.Environment
import io.alrelin.primitives.types.Secret
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.*

import java.util.concurrent.ConcurrentLinkedQueue

// The pom's Surefire settings give the build a staging key and an empty production key.
class SegmentConfigTest:
  private def configFor(environment: Environment): (SegmentConfig, String) =
    val logs   = ConcurrentLinkedQueue[String]()
    // Every log line lands in a queue, so the test can compare the whole log.
    val logger = Runtime.addLogger(ZLogger.simple[String, Unit](line => logs.add(line)))
    // The logger layer comes first, so the lines logged while the config layer is built are
    // captured.
    val config = run(ZIO.service[SegmentConfig].provideLayer(logger >>> (ZLayer.succeed(environment) >>> SegmentConfig.layer)))
    (config, String.join("\n", logs))

  @Test def turnsOnOnlyWhereTheBuildCarriesTheEnvironmentsKey(): Unit =
    // Test and dev are off whatever keys the build has; staging uses its key and logs nothing;
    // production is off because BuildInfo treats the empty key as unset.
    assertEquals((SegmentConfig.Off, "test env: segment disable"), configFor(Environment.Test))
    assertEquals((SegmentConfig.Off, "dev env: segment disable"), configFor(Environment.Dev))
    assertEquals((SegmentConfig.On(Secret("staging-key")), ""), configFor(Environment.Staging))
    assertEquals(
      (SegmentConfig.Off, "prod env but no segmentProdKey in BuildInfo: segment disable"),
      configFor(Environment.Production)
    )
