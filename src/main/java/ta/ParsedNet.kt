/*
 * Pairs a parsed network with its dynamic memory size, usage and convention.
 */
package ta

data class ParsedNet(val net: NeuralNetwork,
                     val dynamicMemorySize: Int,
                     val dynamicMemoryUsed: Int,
                     val netConvention: String)
