package executable

import conversion.ComponentDescription
import conversion.NetConfig
import uni_extensions.logging.NetTaskId

/**
 * Sub-logger key for one component on one network. It combines the input file, network ordinal,
 * component name and phase duration.
 */
fun ComponentDescription.netId(cfg: NetConfig) = NetTaskId(cfg.inputFile(), cfg.networkOrdinal(), name, phase.duration)
