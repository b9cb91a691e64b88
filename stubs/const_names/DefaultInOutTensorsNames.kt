// Stand-in for the outside FLN naming library: the names under which a fln keeps its tensors and
// params in the logic model. The main input and output of every fln are "ifmap" and "ofmap"; every
// other name is its own identifier.
package const_names

object DefaultInOutTensorsNames {
    const val inputName = "ifmap"
    const val outputName = "ofmap"
}
