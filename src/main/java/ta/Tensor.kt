package ta

/*
represent a tensor (output of layer) in the computational graph.
 */
class Tensor(name: String, val shape: List<Int>, val staticSize: Int=0, val dynamicSize: Int = shape.fold(1, { a, b -> a * b })) : LayerOrTensor(name) {

    // dynamicSize defaults to the product of shape: [2, 3, 4] gives 24, and [] gives 1.
    override fun toString(): String {
        return "Tensor: $shape, staticSize: $staticSize, dynamicSize: $dynamicSize"
    }
}
