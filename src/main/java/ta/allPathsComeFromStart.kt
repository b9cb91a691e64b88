package ta

// Checks whether every path that reaches `end` comes from `start`
object allPathsComeFromStart : Function3<NeuralNetwork, Fln, Fln, Boolean> {

	// a memorization map: (network, start, end) -> execution result
	private val memory : MutableMap<Triple<NeuralNetwork, Fln, Fln>, Boolean> = mutableMapOf()

	override fun invoke(net: NeuralNetwork, start: Fln, end: Fln): Boolean {
		return inner(net, start, end)
	}

	private fun inner(net: NeuralNetwork, start: Fln, end: Fln): Boolean =
		memory.getOrPut(Triple(net, start, end)) {
			when {
				// Reaching start ends the walk along that branch, whatever lies before start.
				start == end -> true
				// A source layer other than start is a path that avoids start.
				net.predecessorLayers(end).isEmpty() -> false
				else -> net.predecessorLayers(end).all { it -> inner(net, start, it) }
			}
		}
}
