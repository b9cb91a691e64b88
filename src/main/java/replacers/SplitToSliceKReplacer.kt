package replacers

import graph.NnEdge
import graph.NnGraph
import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import kgraph.replacer.SubGraph
import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerPlaceholder
import uni.model.model.uni.layer.UniLayerSplit
import uni.model.model.uni.layer.UniLayerSplitV
import uni.model.model.uni.layer.UniLayerStrideSlice
import uni_extensions.ExtendedProperties

/**
 * replace continuous Split layers with StridedSlice layers
 */
class SplitToSliceKReplacer(graph: NnGraph) : NnReplacer(graph){

    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        return when {
            isSplit(node) -> {
                // find and save the location of continuous Split(can be more than one In the Path)
                val splitList = findSplitChain(node)
                // generate new insert used to replace original Split with Slice
                generateReplacement(splitList)
            }
            else -> null
        }
    }

    private fun generateReplacement(splitList: List<UniLayer>): Insert<UniLayer, NnEdge, NnGraph> {
        val nodes = mutableListOf<UniLayer>()
        val innerEdges = mutableListOf<NnEdge>()
        val linkBefore = mutableListOf<EdgeEndpoint<UniLayer>>()
        val linkAfter = mutableListOf<EdgeStartpoint<UniLayer>>()

        // record the LayerNode linked with the first Split
        val preNodeOfSplitChain = graph.inEdges(splitList.first()).first().startpoint.node

        // the LayerNode linked with the first Split should be linked with
        // each of its following nodes that is not a Split
        graph.outEdges(preNodeOfSplitChain).forEach{
            if(isNotSplit(it.endpoint.node)) {
                // Adds one startpoint at the read output for each non-Split consumer of the producer.
                linkAfter.add(EdgeStartpoint(preNodeOfSplitChain,it.fromIndex))
            }
        }
        nodes.add(preNodeOfSplitChain)

        for(split in splitList) {
            val inEdge = graph.inEdges(split).first()
            val preNode = inEdge.startpoint.node

            // A placeholder producer gets no incoming links.
            if(isNotSplit(preNode) && preNode !is UniLayerPlaceholder) {
                for( endpointIndex in 0 until graph.inEdges(preNode).size) {
                    linkBefore.add(EdgeEndpoint(preNode,endpointIndex))
                }
            }

            val idx = inEdge.startpoint.index
            val preNodeShape = preNode.outShapes[idx].elements

            val (splitDim,splitSizes) = when(split) {
                is UniLayerSplit -> {
                    val numSplit = split.numSplit
                    val splitDim = split.splitDim
                    val totalSize = preNodeShape[splitDim].toInt()
                    // Equal split uses integer division, so any remainder is dropped. For example,
                    // 10 split 3 ways gives sizes 3, 3, 3.
                    val splitSizes = MutableList(numSplit) {
                        totalSize/numSplit
                    }
                    Pair(splitDim,splitSizes)
                }
                else -> {
                    val splitV = split as UniLayerSplitV
                    Pair(splitV.splitDim,splitV.splitSizes)
                }
            }

             //valid Size and IndexList used in Slice Node
            splitSizes.indices.forEach {

                // Slice i starts at the sum of the earlier sizes on the split axis. With sizes [2,
                // 3, 5], slice 1 begins at 2 and ends at 5.
                val beginList = MutableList(preNodeShape.size) { 0 }.apply {
                    this[splitDim] = splitSizes.take(it).sum()
                }.toList()
                // Every axis except the split axis keeps its full extent, from 0 to the shape
                // size.
                val endList = preNodeShape.toList().toMutableList().apply {
                    this[splitDim] = splitSizes.take(it + 1).sum()
                }.toList()
                val stride = MutableList(preNodeShape.size) { 1 }

                val newStrideSlice = UniLayerStrideSlice(
                        name = split.name + "sts" + it,
                        begin = beginList,
                        end = endList,
                        stride = stride,
                        0,
                        0,
                        0,
                        0,
                        0,
                        outShapes = listOf(split.outShapes[it]),
                        outDtypes = listOf(split.outDtypes[it]),
                        history = split.history,
                        /**
                         * related with Breadcrumbs Recording
                         *
                         * the new slice gets the breadcrumb of the split, renamed to
                         * split:i (just the split name for the first slice)
                         */
                        extendedAttr = split.extendedAttr+ExtendedProperties.breadcrumbsProperty.asAnyMap(ExtendedProperties.breadcrumbsProperty(split).copy(
                                id = split.name+ if(it==0) "" else ":"+it
                        ))
                )

                nodes.add(newStrideSlice)

                if(isNotSplit(preNode)) {
                    innerEdges.add(NnEdge(preNode,idx,newStrideSlice,0))
                }
                else {
                    // For a Split fed by another Split, this picks the slice made earlier for
                    // producer output idx. That slice must already be in nodes, which holds
                    // because findSplitChain lists parents before children.
                    val fromNode = nodes.filter { it.name == preNode.name + "sts" + idx }
                    assert(fromNode.size == 1)
                    innerEdges.add(NnEdge(fromNode.first(),0,newStrideSlice,0))
                }

                // check if it's the last Slice which links the Split chain to following LayerNodes,
                // once for each such reader of output it
                graph.outEdges(split).filter { e -> e.fromIndex == it && isNotSplit(e.endpoint.node) }.forEach { _ ->
                    linkAfter.add(EdgeStartpoint(newStrideSlice,0))
                }

            }

        }

        val subGraphList =  mutableListOf<UniLayer>().apply {
            add(preNodeOfSplitChain)
            splitList.forEach{
             add(it) }
        }
        val insert = InsertedGraph(nodes,innerEdges,linkBefore,linkAfter)
        // The whole chain, including its producer, is swapped for the inserted slices.
        val toBeReplaced = SubGraph(subGraphList,graph)
        return Insert(toBeReplaced,insert)
    }

    /*
     *  Find out all Split Operations linked together, starting from node and following
     *  the out edges until no further Split Layer is found
     */

    private fun findSplitChain(node: UniLayer): List<UniLayer> {
        // save all the LayerNode in the Split chain and return at last
        val splitList = mutableListOf<UniLayer>()
        var currentSplit = listOf(node)
        // save all the LayerNode start with the Split in the Split chain
        // next Split will be found via finding all the sub Split of nodes in the current Split list
        var flag = true

        splitList.add(node)
        while(flag) {
            // Collects, level by level, every Split consumer of the current Splits.
            val postNodes = currentSplit.map{
                graph.outEdges(it).filter {
                    isSplit(it.endpoint.node)
                }.map{
                    it.endpoint.node
                }
            }
            // The search goes on while any node of the current level feeds a Split.
            if(postNodes.any { it.isNotEmpty() }) { // means found next Split has to be find in the neighbours
                currentSplit = postNodes.flatten()
                currentSplit.forEach{
                    splitList.add(it)
                }
            }else {
                flag = false
            }
        }
        return splitList
    }

    private fun isSplit(node: UniLayer) = node is UniLayerSplit || node is UniLayerSplitV

    private fun isNotSplit(node: UniLayer) = !(node is UniLayerSplit || node is UniLayerSplitV )

}
