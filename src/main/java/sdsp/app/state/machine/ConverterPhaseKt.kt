@file:JvmName("ConverterPhaseKt")

package sdsp.app.state.machine

import sdsp.app.ConvMainCfg
import sdsp.app.utils.Files

/**
 * A phase's componentName is the key passed to ComponentsHolder.get, so these must match the
 * registered names.
 */
const val convfe = "convfe"
const val convbe = "convbe"
const val converterFm2Lm = "converter-fm2lm"
const val convbeAggressiveMemory = "convbe-aggressive-memory"
const val convfeMemoryAllocator = "convfe-memory-allocator"
const val convfeAfterTiling = "convfe-after-tiling"
const val tilingAdvisor = "tiling-advisor"
const val converterPacker = "converter-packer"
const val initial = "initial"
const val final = "final"
const val modelInsights = "modelInsights"

const val dnnParamsFileName = "dnnParams"
const val jsonExt = ".json"
const val xmlExt = ".xml"
const val pbtxtExt = ".pbtxt"

/**
 * Temp directories sit directly under cfg.output(). Phases locate each other's output through
 * these names.
 */
fun getTempConvFeDirName(cfg: ConvMainCfg) = Files(cfg.output(), "tempConvFe")
fun getTempVanillaUnimodelDirName(cfg: ConvMainCfg) = Files(cfg.output(), "tempVanillaUniModel")
fun getTempConverterFm2LmDirName(cfg: ConvMainCfg) = Files(cfg.output(), "tempConverterFm2Lm")
fun getTempConvBeDirName(cfg: ConvMainCfg) = Files(cfg.output(), "tempConvBe")
