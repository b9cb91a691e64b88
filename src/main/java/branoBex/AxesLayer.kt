/*
 * Resolves a layer's axes, including negative ones, against its first output's rank.
 */
package branoBex

interface AxesLayer : Decoration {
    val axes: List<Int>
    val dims: List<Int> get() = AxesLayer.dims(axes, branoBex.outShapes.first().rank)
    companion object {
        // Each axis goes through AxisLayer.dims, so -1 with rank 4 becomes 3.
        fun dims(axes: List<Int>, rank: Int) = axes.map { AxisLayer.dims(it, rank) }
    }
}
