package branoBex

interface AxesLayer : Decoration {
    val axes: List<Int>
    /** The input's rank, which the axes count in: the first output's, unless the layer drops axes. */
    val rank: Int get() = branoBex.outShapes.first().rank
    /**
     * Resolves every axis, negative ones included, against [rank].
     */
    val dims: List<Int> get() = AxesLayer.dims(axes, rank)
    companion object {
        fun dims(axes: List<Int>, rank: Int) = axes.map { AxisLayer.dims(it, rank) }
    }
}
