/*
 * Runs a chosen slice of the FE conversion pipeline on an in-memory net and returns the result in
 * a requested format, for use from tests. Each entry point builds a MyConfig naming the first and
 * last component to run and passes it to the config-based runConvFePartial. That method works out
 * the source format from the input's runtime class and asks the registry for the convertors
 * between the source and target formats. ConvFe then executes those convertors. The test logger is
 * set up in relaxed mode before each run and torn down in a finally block afterwards, so calls can
 * be made one after another.
 */
package utils

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.model.net.LayerNet
import altair.dnn.convert.mem.allocation.NetWithAllocations
import altair.dnn.convert.net.replace.AddMissingOutputsReplacer
import conversion.AstarConfig
import conversion.ComponentDescription
import conversion.ComponentsConfig
import conversion.ComponentsRegistry
import conversion.DnnParamsNetConfig
import conversion.FailedResult
import conversion.FormatCast
import conversion.LayerReplacersCfg
import conversion.SuccessfulResult
import conversion.TaskConvertNetConfig
import conversion.TilingConfig
import conversion.ValidationLevel
import conversion.Zap
import conversion.fe.FeComponent
import executable.Cast
import executable.ConvFe
import executable.ConvFeMain
import graph.NnGraph
import java.io.File
import k_common.FileTools
import k_common.MemoryUnits
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.apache.logging.log4j.Level
import sdsplogger.ErrorCode
import uni_extensions.common.FeSerializationInfo
import uni_extensions.logging.Logger

object KotlinTestUtils {
  /**
   * Shared by the wrappers and the component-based overload: a TestResults directory under the
   * current working directory.
   */
  val defaultOutputDir: File = FileTools.join(FileTools.cwd, "TestResults")

  /** return output of convfe partial */
  fun <Source : Any, Target : Any> runConvFePartial(
    input: Source,
    outputType: FormatCast<Target>,
    first: FeComponent?,
    last: FeComponent?,
    registry: ComponentsRegistry<FeComponent> = ConvFeMain.globalComponentsRegistry,
    outputDir: File = defaultOutputDir,
    logLevel: Level = Level.OFF,
    validationLevel: ValidationLevel = ValidationLevel.STANDARD
  ): Target {
    // Only the component range, output dir and validation level are set, so every other setting
    // takes the MyConfig default (for example net name "someNet" and ordinal 0).
    val cfg = MyConfig(first, last, outputDir, validationLevel)
    return runConvFePartial(input, outputType, cfg, registry, logLevel)
  }

  /**
   * A TaskConvertNetConfig built from constructor values. Most getters return a field unchanged, a
   * few are derived, and graphIndex is fixed at 0.
   */
  data class MyConfig(
    val firstComponent: ComponentDescription?, val lastComponent: ComponentDescription?,
    val outputDir: File = FileTools.cwd,
    val validationLevel: ValidationLevel = ValidationLevel.STANDARD,
    val networkName: String = "someNet",
    val networkOrdinal: Short = 0,
    val outputSuffix: String = "",
    val inputPersistency: Boolean = false,
    val createInsights: Boolean = false,
    val flnModelSerializationDir: File? = null,
    val createGraphVis: Boolean = false,
    val createIntermediateGraph: Boolean = false,
    val specificVis: String = "",
    val zapScheduler: Zap = Zap.legacyNormal(),
    val jsonMode: Boolean = false,
    val totalMemSize: Int = 8388480,
    val reservedMem: Int = 1024,
    val tilingConfig: TilingConfig = TilingConfig.empty(),
    val netType: String = "",
    val aStar: AstarConfig = AstarConfig(Zap.legacyNormal()),
    val placeholdersSerInfo: Map<String, FeSerializationInfo> = emptyMap(),
    val reportMemoryUnit: MemoryUnits = MemoryUnits.Human,
    val multiNetMode: Boolean = false
  ) : TaskConvertNetConfig {

    override fun netName(): String = networkName

    override fun componentsConfig() = ComponentsConfig(firstComponent, lastComponent)
    override fun networkOrdinal(): Short = networkOrdinal
    override fun validationLevel(): ValidationLevel = validationLevel
    override fun outputDir() = outputDir
    override fun outputSuffix(): String = outputSuffix
    /**
     * Derived rather than stored: with the defaults this is the current working directory joined
     * with "someNet". rootPrefix reuses this path, so changing outputDir or networkName moves
     * both.
     */
    override fun inputFile(): File = FileTools.join(outputDir(), netName())
    override fun graphIndex(): Short = 0
    override fun inputPersistency(): Boolean = inputPersistency
    override fun createInsights(): Boolean = createInsights
    override fun jsonMode(): Boolean = jsonMode
    override fun createGraphVis(): Boolean = createGraphVis
    override fun createIntermediateGraph(): Boolean = createIntermediateGraph
    override fun specificVis(): String = specificVis
    override fun zapScheduler(): Zap = zapScheduler
    override fun totalMemSize(): Int = totalMemSize
    override fun reportMemoryUnit(): MemoryUnits = reportMemoryUnit
    override fun reservedMem(): Int = reservedMem
    override fun tilingConfig(): TilingConfig = tilingConfig
    override fun netType(): String = netType
    /**
     * The A* settings come from aStar, whose default is built from its own Zap.legacyNormal().
     * Overriding zapScheduler does not change these values.
     */
    override fun astarIterations(): Int = aStar.iterations
    override fun astarSteps(): Int = aStar.steps
    override fun astarMargin(): Double = aStar.margin
    override fun placeholdersSerInfo(): Map<String, FeSerializationInfo> = placeholdersSerInfo
    override fun multiNetMode(): Boolean = multiNetMode

    /**
     * Passes this config itself along with the graph-vis flag, tiling config and placeholder info.
     */
    override fun toLayerReplacersCfg(): LayerReplacersCfg =
      LayerReplacersCfg(createGraphVis, this, tilingConfig, placeholdersSerInfo)

    /**
     * Prints only some of the fields. The serialization dir is shown as resolved by
     * flnModelSerializationDir(), so it includes the interface fallback.
     */
    override fun toString(): String =
      "cfg (outputDir = $outputDir,outputSuffix = $outputSuffix, inputPersistency = $inputPersistency, execModelSerializationDir = ${flnModelSerializationDir()}, createGraphVis = $createGraphVis, zapScheduler = $zapScheduler, totalMemSize = $totalMemSize, tilingConfig = $tilingConfig, netType = $netType, astar = $aStar"

    override fun toDnnParamsNetConfig(): DnnParamsNetConfig =
      DnnParamsNetConfig(inputPersistency(), netName(), netType, networkOrdinal(), emptyMap())

    // Falls back to the interface default when no directory was given
    override fun flnModelSerializationDir(): File = flnModelSerializationDir ?: super.flnModelSerializationDir()

    override fun rootPrefix(): String = inputFile().path
  }

  /** @param lastComponent - last component to execute - is the final convertor in the convertors discovery used */
  @JvmStatic
  @JvmOverloads
  fun toFlnNet(layerNet: LayerNet, inputPersistency: Boolean, lastComponent: FeComponent = FeComponent.FlnIdentityAddReplacer): FlnNet {
    // Starts at FlnFuseReplacer and stops at lastComponent. @JvmOverloads lets Java callers omit
    // lastComponent here.
    val cfg = MyConfig(FeComponent.FlnFuseReplacer, lastComponent, defaultOutputDir, ValidationLevel.STANDARD, inputPersistency = inputPersistency)
    return runConvFePartial(layerNet, Cast.flnNet, cfg)
  }

  @JvmStatic
  fun toFlnNet(nnGraph: NnGraph, inputPersistency: Boolean, lastComponent: FeComponent = FeComponent.FlnIdentityAddReplacer): FlnNet {
    // Unlike the LayerNet overload, this one has no @JvmOverloads, so Java callers must pass
    // lastComponent explicitly.
    val cfg = MyConfig(FeComponent.FlnFuseReplacer, lastComponent, defaultOutputDir, ValidationLevel.STANDARD, inputPersistency = inputPersistency)
    return runConvFePartial(nnGraph, Cast.flnNet, cfg)
  }

  @JvmStatic
  fun convertLayerNetToAlloc(layerNet: LayerNet): NetWithAllocations {
    // Two separate pipeline runs, each with default config and its own logger setup and teardown.
    // The first produces an FlnNet and the second turns it into NetWithAllocations. The !! throws
    // NullPointerException if the replacer returns null.
    val lnetWithOuts = AddMissingOutputsReplacer().replace(layerNet)!!
    val flnNet = runConvFePartial(lnetWithOuts, Cast.flnNet, FeComponent.FlnFuseReplacer, FeComponent.FlnPlaceholderReplacer)
    return runConvFePartial(flnNet, Cast.netWithAllocations, FeComponent.Scheduling, FeComponent.Allocation)
  }

  @JvmStatic
  fun runScheduleAndAllocation(flnNet: FlnNet): FlnNet {
    // Same Scheduling-to-Allocation range as convertLayerNetToAlloc, but the result is requested
    // back as an FlnNet.
    val cfg = MyConfig(FeComponent.Scheduling,FeComponent.Allocation,defaultOutputDir,ValidationLevel.STANDARD)
    return runConvFePartial(flnNet, Cast.flnNet, cfg)
  }

  /** return output of convfe partial */
  fun <Source : Any, Target : Any> runConvFePartial(input: Source, outputType: FormatCast<Target>, cfg: TaskConvertNetConfig,
                                                    registry: ComponentsRegistry<FeComponent> = ConvFeMain.globalComponentsRegistry, logLevel: Level = Level.OFF): Target {
    try {
      // Logging is reconfigured per call. The finally block below undoes it whether the run
      // succeeds or throws.
      Logger.setTestLogger(false, logLevel)
      Logger.isRelaxed = true
      // The format is taken from the input's runtime class, not from the declared Source type.
      val firstFormat = Cast.of(input::class)
      // The registry picks the convertors from cfg's component range that lead from the source
      // format to outputType's format.
      val convertors = registry.createComponents(cfg, firstFormat.format, outputType.format)
      val convFe = ConvFe(registry, firstFormat.format, input)
      val result = convFe.execute(convertors, cfg)
      when (result) {
        is SuccessfulResult -> {
          // Target is erased at runtime, so this cast checks nothing. A value of the wrong type
          // fails with ClassCastException only where the caller uses it.
          @Suppress("UNCHECKED_CAST")
          return result.value as Target
        }
        is FailedResult -> throw with(ConvFe) { result.toSdspException() }
        else -> ErrorCode.GeneralError.fail("Unknown result type " + result::class + ". message=" + result + ".msg")
      }
    } finally {
      // Runs even on failure, so one failing call does not leave relaxed logging or open loggers
      // behind for the next test.
      Logger.terminateAllLoggersUnchecked()
      Logger.isRelaxed = false
    }
  }
}
