/*
 * Reads the networks listed in an XML input file.
 */
package executable.tasks.multi

import altair.dnn.common.api.dnnconvinput.DnnConvInput
import altair.dnn.common.api.dnnconvinput.DnnConvInputReader
import java.io.File

fun read(xmlFile: File): List<DnnConvInput.Networks.Network> {
    // The !! operator throws NullPointerException when the reader returns no networks list.
    return DnnConvInputReader(xmlFile).networks!!
}
