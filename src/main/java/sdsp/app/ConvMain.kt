package sdsp.app

const val versionsPropertyFile = "version.properties"
const val execPropertyFilename = "exec.properties"
const val execPropertyFilenameWin = "exec_win.properties"
const val innerVersionsPropertyFile = "inner.version.properties"
/**
 * Each switch comes in three spellings: enable, a "--no-" form and a "--null-" form.
 */
const val inputPersistencyStr = "--input-persistency"
const val noInputPersistencyStr = "--no-input-persistency"
const val nullInputPersistencyStr = "--null-input-persistency"
const val nullAutoTilingStr = "--null-auto-tiling"
const val autoTilingStr = "--auto-tiling"
const val noAutoTilingStr = "--no-auto-tiling"
const val nullProgressIndicationStr = "--null-progress-indication"
const val progressIndicationStr = "--progress-indication"
const val noProgressIndicationStr = "--no-progress-indication"
const val sdspconvStr = "sdspconv"
const val testModeStr = "--test-mode"
const val sampleConfigFileName = "sdspconv-cfg-example.json"
const val unimodelExt = ".um.pb"
