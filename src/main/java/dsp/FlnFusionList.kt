package dsp

enum class FuseCondition { addResidual, nonLinFusion }

/** The ops allowed at each step after the head of a fusion, and what must hold to fuse. */
data class PossibleFuse(val chain: List<Set<String>>, val cond: FuseCondition?)

/** The fusion table: chains of op names (as OpMatcher.scalaOp gives them), longest first. */
object FlnFusionListJava {
    class Fusion(private val ops: List<Set<String>>, private val cond: FuseCondition? = null) {
        fun toTail() = ops.first() to PossibleFuse(ops.drop(1), cond)
    }

    private val conv = setOf("Conv2D", "Conv2DTranspose")
    private val add = setOf("Add")
    private val relu = setOf("Relu")

    fun read() = listOf(
        Fusion(listOf(conv, add, relu), FuseCondition.addResidual),
        Fusion(listOf(conv, relu, add), FuseCondition.addResidual),
        Fusion(listOf(conv, add), FuseCondition.addResidual),
        Fusion(listOf(conv, setOf("Relu", "Relu6"))),
        Fusion(listOf(conv, setOf("Sigmoid", "HardSigmoid", "Swish", "HardSwish", "Gelu", "Tanh")), FuseCondition.nonLinFusion),
        Fusion(listOf(add, setOf("Mul"))),
        Fusion(listOf(setOf("Mul"), add)),
    )
}
