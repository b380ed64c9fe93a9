/*
 * Checks how CGroups reads the memory limit, memory usage and CPU figures from the cgroup v1 and
 * v2 file layouts. The layout tests write the files under a temporary directory passed as the
 * root, so their results don't depend on the machine; only the first test reads the real
 * /sys/fs/cgroup. A later write in the same test overwrites one file, which checks a second value
 * of the same reader.
 */
package io.alrelin.analytics

import io.alrelin.analytics.CGroups.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.file.{Files, Path}

class CGroupsTest:
  /**
   * Each value gets a trailing newline, so the readers are checked with it present.
   */
  private def write(dir: Path, files: (String, String)*): Unit =
    files.foreach { (name, content) =>
      Files.createDirectories(dir.resolve(name).getParent)
      Files.writeString(dir.resolve(name), content + "\n")
    }

  private def read(version: Version, dir: Path) =
    (getMemoryLimit(version, dir), getMemoryUsage(version, dir), getCPUInfo(version, dir))

  @Test def loadsTheInfoOfThisMachinesCGroup(): Unit =
    val info = InMemoryBackend.run(loadCGroupInfo())
    assertEquals(getCGroupVersion, info.version)
    assertEquals(getMemoryLimit(info.version, Path.of("/sys/fs/cgroup")), info.memoryLimit)

  /**
   * In v1, ULONG_MAX_STR as the limit means no limit, and a quota of -1 means CpuQuota.Max.
   */
  @Test def readsTheV1Layout(@TempDir dir: Path): Unit =
    write(
      dir,
      V1.MEMORY_LIMIT -> ULONG_MAX_STR,
      V1.MEMORY_USAGE -> "1234",
      V1.CPU_SHARES   -> "1024",
      V1.CPU_QUOTA    -> "-1",
      V1.CPU_PERIOD   -> "100000"
    )
    assertEquals(
      (Some(MemoryLimit.Max), Some(MemoryUsage(1234)), Some(CPUInfo(1024, CpuQuota.Max, 100000))),
      read(Version.V1, dir)
    )
    // A plain byte count in v1 gives LimitInBytes with that count.
    write(dir, V1.MEMORY_LIMIT -> "536870912")
    assertEquals(Some(MemoryLimit.LimitInBytes(536870912)), getMemoryLimit(Version.V1, dir))

  @Test def readsTheV2Layout(@TempDir dir: Path): Unit =
    // v2 keeps quota and period in one file, "quota period", and writes "max" for no limit.
    write(dir, V2.MEMORY_LIMIT -> "max", V2.MEMORY_USAGE -> "5678", V2.CPU_SHARES -> "100", V2.CPU_QUOTA -> "50000 100000")
    assertEquals(
      (Some(MemoryLimit.Max), Some(MemoryUsage(5678)), Some(CPUInfo(100, CpuQuota.Limit(50000), 100000))),
      read(Version.V2, dir)
    )
    write(dir, V2.CPU_QUOTA -> "max 20000")
    assertEquals(Some(CPUInfo(100, CpuQuota.Max, 20000)), getCPUInfo(Version.V2, dir))

  /**
   * A missing file gives None only for its own figure: usage is None, and CPU info is None because
   * the shares file is missing although the quota file exists.
   */
  @Test def aMissingFileOrAnUnknownVersionGivesNone(@TempDir dir: Path): Unit =
    write(dir, V2.MEMORY_LIMIT -> "max", V2.CPU_QUOTA -> "max 100000")
    assertEquals((Some(MemoryLimit.Max), None, None), read(Version.V2, dir))
    assertEquals((None, None, None), read(Version.Unknown, dir))
