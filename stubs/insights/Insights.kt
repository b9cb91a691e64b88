// Stand-in for the outside insights library: a model and its memory as JSON for the insights viewer.
package insights

import com.google.gson.GsonBuilder
import uni.model.model.UniModel

/** Bytes of dynamic, static and reserved memory, and of the whole memory. */
data class MemoryUsage(val dynamicMemory: Int, val staticMemory: Int, val reservedMemory: Int, val totalMemory: Int)

class InsightsModelExporter(private val model: UniModel, private val memory: MemoryUsage) {
    /** {"layers": [{name, op, outShapes}], "edges": [{from, fromIndex, to, toIndex}], "memory": {...}} of the first graph. */
    fun jsonModelForInsights(): String = model.uniGraphs.first().let { g ->
        GsonBuilder().setPrettyPrinting().create().toJson(mapOf(
            "layers" to g.layerNode.map { mapOf("name" to it.name, "op" to it.op, "outShapes" to it.outShapes.map { s -> s.elements }) },
            "edges" to g.uniEdges.map { mapOf("from" to it.from.name, "fromIndex" to it.fromIndex, "to" to it.to.name, "toIndex" to it.toIndex) },
            "memory" to memory,
        ))
    }
}
