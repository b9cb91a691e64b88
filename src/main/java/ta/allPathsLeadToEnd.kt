package ta

// Checks whether every path that leaves `start` leads to `end`
object allPathsLeadToEnd : Function3<NeuralNetwork, Fln, Fln, Boolean> {

	// a memorization map: (network, start, end) -> execution result
	private val memory : MutableMap<Triple<NeuralNetwork, Fln, Fln>, Boolean> = mutableMapOf()

	override fun invoke(net: NeuralNetwork, start: Fln, end: Fln): Boolean {
		return inner(net, start, end)
	}

	private fun inner(net: NeuralNetwork, start: Fln, end: Fln): Boolean =
		memory.getOrPut(Triple(net, start, end)) {
			when {
				// Reaching end ends the walk along that branch, whatever lies after end.
				start == end -> true
				// A sink layer other than end is a path that avoids end.
				net.successorLayers(start).isEmpty() -> false
				else -> net.successorLayers(start).all { it -> inner(net, it, end) }
			}
		}
}
