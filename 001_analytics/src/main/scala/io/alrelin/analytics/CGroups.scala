/*
 * Reads resource limits from the Linux cgroup filesystem at /sys/fs/cgroup into a CGroupInfo.
 * loadCGroupInfo first detects the cgroup version from the filesystem type that stat reports for
 * the mount. It then passes that version to the memory-limit, memory-usage and CPU readers, each
 * of which picks its V1 or V2 pseudo-file and parses the trimmed text. Errors caught by their Try
 * blocks become None, and an Unknown version gives None for every metric.
 */
package io.alrelin.analytics

import sys.process.*
import scala.util.Try
import java.nio.file.{ Path, Files }
import zio.{ ZIO, UIO }

object CGroups:
  private val UNIFIED_MOUNTPOINT                    = Path.of("/sys/fs/cgroup")
  private val ROOT_CGROUP                           = UNIFIED_MOUNTPOINT
  private val CGROUP_V2_FS                          = "cgroup2fs"
  /**
   * getMemoryLimit treats this text as unlimited; it exceeds Long.MaxValue, so it must be matched
   * before toLong, which would throw and yield None.
   */
  private[analytics] val ULONG_MAX_STR: String      = "18446744073709551615"

  object V1:
    // V1 pseudo-file names
    val MEMORY_LIMIT = "memory/memory.limit_in_bytes"
    val MEMORY_USAGE = "memory/memory.usage_in_bytes"
    val CPU_SHARES   = "cpu/cpu.shares"
    val CPU_QUOTA    = "cpu/cpu.cfs_quota_us"
    val CPU_PERIOD   = "cpu/cpu.cfs_period_us"

  object V2:
    // V2 pseudo-file names
    val MEMORY_LIMIT = "memory.max"
    val MEMORY_USAGE = "memory.current"
    val CPU_SHARES   = "cpu.weight"
    val CPU_QUOTA    = "cpu.max"
    /**
     * Same file as CPU_QUOTA: getQuota takes its first token and getPeriod its last.
     */
    val CPU_PERIOD   = "cpu.max"

  enum Version:
    case V1, V2, Unknown

  enum MemoryLimit:
    case Max
    case LimitInBytes(value: Long)

  /**
   * Unlimited becomes Long.MaxValue, so it compares larger than any real byte count.
   */
  given limitToLong: Conversion[MemoryLimit, Long] with
    def apply(limit: MemoryLimit): Long =
      limit match
        case MemoryLimit.Max             => Long.MaxValue
        case MemoryLimit.LimitInBytes(x) => x

  final case class MemoryUsage(value: Long)

  enum CpuQuota:
    case Max
    case Limit(value: Long)

  given quotaToLong: Conversion[CpuQuota, Long] with
    def apply(quota: CpuQuota): Long =
      quota match
        case CpuQuota.Max => Long.MaxValue
        case CpuQuota.Limit(x) => x

  final case class CPUInfo(
      shares: Long
    , quota: CpuQuota
    , period: Long
    )

  final case class CGroupInfo(
    version: Version
  , memoryLimit: Option[MemoryLimit]
  , memoryUsage: Option[MemoryUsage]
  , cpuInfo: Option[CPUInfo]
  ):
    /**
     * A missing memory value prints N/A but missing CPU info prints nothing, e.g. "CGroup-V2
     * (memoryLimit=max, memoryUsage=N/A, )".
     */
    override def toString: String =
      val quotaToString: CpuQuota => String =
        case CpuQuota.Max      => "max"
        case CpuQuota.Limit(x) => x.toString()
      val memoryLimitStr =
        memoryLimit
          .map:
            case MemoryLimit.Max => "max"
            case MemoryLimit.LimitInBytes(x) => x.toString()
          .getOrElse("N/A")
      val memoryUsageStr = memoryUsage.map(_.value.toString()).getOrElse("N/A")
      val cpuInfoStr =
        cpuInfo.map: info =>
          s"cpushares=${info.shares}, cpuquota=${quotaToString(info.quota)}, cpuperiod=${info.period}"     
        .getOrElse("")
      s"CGroup-$version (memoryLimit=${memoryLimitStr}, memoryUsage=${memoryUsageStr}, ${cpuInfoStr})"

  def loadCGroupInfo(): UIO[CGroupInfo] =
    // Uses the blocking pool because it spawns stat and reads files; every reader gets
    // ROOT_CGROUP, so only the top-level group is inspected.
    ZIO.blocking:
      ZIO.succeed:
        val version = getCGroupVersion

        CGroupInfo(
            version = version
          , memoryLimit = getMemoryLimit(version, ROOT_CGROUP)
          , memoryUsage = getMemoryUsage(version, ROOT_CGROUP)
          , cpuInfo = getCPUInfo(version, ROOT_CGROUP)
        )

  private[analytics] def getCGroupVersion: Version =
    Try:
      // !! throws on a non-zero exit or a missing stat, and Try turns that into Unknown; any type
      // other than cgroup2fs counts as V1.
      val fsType = s"stat -f --format=%T ${UNIFIED_MOUNTPOINT}".!!.trim()
      if fsType == CGROUP_V2_FS then Version.V2 else Version.V1
    .getOrElse(Version.Unknown)

  private[analytics] def getMemoryLimit(cgroupVersion: Version, groupDir: Path): Option[MemoryLimit] =
    def readMemoryLimit(path: Path): Option[MemoryLimit] =
      Try[MemoryLimit]:
        Files
          .readString(path)
          .trim()
          match
            case "max" => MemoryLimit.Max
            case ULONG_MAX_STR => MemoryLimit.Max
            // Non-numeric text makes toLong throw, and toOption then gives None.
            case limitStr => MemoryLimit.LimitInBytes(limitStr.toLong)
      .toOption

    cgroupVersion match
      case Version.V1 => readMemoryLimit(groupDir.resolve(V1.MEMORY_LIMIT))
      case Version.V2 => readMemoryLimit(groupDir.resolve(V2.MEMORY_LIMIT))
      case Version.Unknown => None
  
  private[analytics] def getMemoryUsage(cgroupVersion: Version, groupDir: Path): Option[MemoryUsage] =
    def readMemoryUsage(path: Path): Option[MemoryUsage] =
      Try:
        MemoryUsage:
          Files
            .readString(path)
            .trim()
            .toLong
      .toOption

    cgroupVersion match
      case Version.V1 => readMemoryUsage(groupDir.resolve(V1.MEMORY_USAGE))
      case Version.V2 => readMemoryUsage(groupDir.resolve(V2.MEMORY_USAGE))
      case Version.Unknown => None
    
  private[analytics] def getCPUInfo(cgroupVersion: Version, groupDir: Path): Option[CPUInfo] =
    def readLong(path: Path): Option[Long] =
      Try:
        Files
          .readString(path)
          .trim()
          .toLong
      .toOption

    def readString(path: Path): Option[String] =
      Try:
        Files
          .readString(path)
          .trim()
      .toOption

    def getShares: Option[Long] =
      cgroupVersion match
        // The number is kept as read from either file, with no conversion between the two
        // versions.
        case Version.V1 => readLong(groupDir.resolve(V1.CPU_SHARES))
        case Version.V2 => readLong(groupDir.resolve(V2.CPU_SHARES))
        case Version.Unknown => None

    // V2 writes "max" for no quota and V1 writes -1; both mean unlimited.
    def parseQuota(quota: String): CpuQuota =
      if quota == "max" || quota == "-1"
      then CpuQuota.Max
      else CpuQuota.Limit(quota.toLong)

    // V2 keeps "<quota> <period>" in a single file
    def getQuota: Option[CpuQuota] =
      cgroupVersion match
        case Version.V1 =>
          readString(groupDir.resolve(V1.CPU_QUOTA))
            .map(parseQuota)
        case Version.V2 =>
          readString(groupDir.resolve(V2.CPU_QUOTA))
            .map(cpuMax => parseQuota(cpuMax.split(" ").head))
        case Version.Unknown => None

    def getPeriod: Option[Long] =
      cgroupVersion match
        case Version.V1 => readLong(groupDir.resolve(V1.CPU_PERIOD))
        case Version.V2 => readString(groupDir.resolve(V2.CPU_QUOTA))
          .map(_.split(" ").last.toLong)
        case Version.Unknown => None

    // CPUInfo is built only when shares, quota and period are all present; any None makes the
    // whole result None.
    for
      shares <- getShares
      quota <- getQuota
      period <- getPeriod
    yield CPUInfo(shares, quota, period)
