// Stand-in for the outside altair library's message codes.
package altair.dnn.common.errors

object MessageCode {
    fun CONVERSION_STARTED() = "CFECS"
    fun CONVERSION_FINISHED() = "CFECF"
}
