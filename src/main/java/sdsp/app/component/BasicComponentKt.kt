@file:JvmName("BasicComponentKt")

package sdsp.app.component

import sdsplogger.progress.AnalysedOutput

/**
 * Keys read from CommandParams.extraParams.
 */
const val xmlFilePathStr = "xmlFilePath"

const val inputStr = "input"

/**
 * One message per line. The result is empty when nothing was collected.
 */
fun AnalysedOutput.errorText() = collectedMessages.joinToString("\n")
