/*
 * Finds chains of layers that the fusion list allows to merge and replaces each chain with a
 * single fused layer. When a nonlinear-fusion check fails, it widens the chain's leading outputs
 * to 16 bits instead of fusing. initWithNewGraph runs the search and builds an identity map from
 * each claimed layer to its match. matchAndGenerateInsert then looks up a node in that map and
 * returns an Insert that removes the group's subgraph and adds either one fused node or 16-bit
 * clones. Both paths call fix16bit, so a fused layer may wrap widened copies of its members.
 */
package jalvoNo

import dsp.FlnFusionListJava
import dsp.FuseCondition
import dsp.FusionAdvisor
import dsp.PossibleFuse

import graph.NnEdge
import graph.NnGraph

import java.util.IdentityHashMap

import kgraph.EdgeEndpoint
import kgraph.EdgeStartpoint
import kgraph.IdentitySet
import kgraph.getOrSame
import kgraph.replacer.GraphFragment
import kgraph.replacer.ImplantBuilder
import kgraph.replacer.Insert
import kgraph.replacer.InsertedGraph
import kgraph.replacer.SubGraph

import replacers.NnReplacer

import uni.model.model.LayerBuilder
import uni.model.model.theName
import uni.model.model.theOutDtypes
import uni.model.model.accuracy.Qtype
import uni.model.model.uni.layer.UniLayer

import uni_extensions.ExtendedProperties
import uni_extensions.ExtendedProperties.breadcrumbsProperty
import uni_extensions.ExtendedProperties.hasScratch
import uni_extensions.ExtendedProperties.hasScratchAsAttrs
import uni_extensions.ExtendedProperties.prefixedInXTypes
import uni_extensions.common.FeBreadcrumbs
import uni_extensions.common.OpMatcher
import uni_extensions.common.QtypeSignedness
import uni_extensions.common.Xtype
import uni_extensions.common.isSigned
import uni_extensions.common.withNBits
import uni_extensions.common.withSignedness
import uni_extensions.layers.UniLayerFused
import uni_extensions.logging.Logger

class FuseLayersReplacer(origGraph: NnGraph) : NnReplacer(origGraph) {


    override fun maxPasses(): Int = 3

    /**
     * One candidate group, in chain order, with the condition that admitted it. toString gives
     * names plus the condition, e.g. "conv,relu(addResidual)".
     */
    data class FusionMatch(val layers: List<UniLayer>,
                           val cond: FuseCondition?,
                           var conditionResult : ConditionResult){
        override fun toString(): String {
            return layers.joinToString(",") { it.name } + (cond?.let{"(${it.name})"} ?: "")
        }
    }

    enum class ConditionResult{
        SHOULD_FUSE, DONT_FUSE, FIX16
    }

    companion object {
        private const val SUFFIX_16_BITS = "_16_bits"

        /**
         * Each entry is a pair: a collection of start-op keys and the PossibleFuse they begin.
         */
        private val tailMatchers = FlnFusionListJava.read().map { it.toTail() }

        /**
         * Inverts the pairs so that each start key lists every PossibleFuse naming it, in read
         * order. For example, ({a,b},F1) and ({a},F2) give a→[F1,F2] and b→[F1].
         */
        val matchers : Map<String, List<PossibleFuse>> =
                tailMatchers.flatMap { a -> a.first.map { it to a.second } }
                        .groupBy { it.first }.mapValues { it.value.map { it.second } }
    }

    /**
     * Scans nodes in graph order; a match that takes a layer claimed by an earlier match is
     * skipped, so each layer joins at most one group.
     */
    fun findPossibleFusionMatches(): List<FusionMatch> {
        val used = IdentitySet<UniLayer>()
        val fusionMatches = mutableListOf<FusionMatch>()
        for (node in graph.nodes) {
            if (node in used) continue
            // Matchers are tried in list order, and the first accepted one wins (see the break
            // below), so the order of the fusion list decides which matches are made.
            val list = matchers[OpMatcher.scalaOp(node)]
            if (list != null) {
                for (matcher in list) {
                    // A chain that reaches an already claimed layer is rejected, and so is a
                    // DONT_FUSE result; in either case the next matcher for this node is tried.
                    val attemptMatch = attemptMatch(listOf(node), matcher.chain)
                            ?.takeIf { group -> group.none { it in used } }
                            ?.let { group ->
                                checkCondition(group, matcher.cond)
                                        .let { if (it != ConditionResult.DONT_FUSE) FusionMatch(group, matcher.cond, it) else null }
                            }
                    if (attemptMatch != null) {
                        used.addAll(attemptMatch.layers)
                        fusionMatches.add(attemptMatch)
                        break
                    }
                }
            }
        }
        return fusionMatches
    }

    /**
     * A null or unlisted condition always fuses. A failed addResidual check drops the match. A
     * failed nonLinFusion check keeps the group as FIX16, which widens it without fusing.
     */
    private fun checkCondition(group: List<UniLayer>, cond: FuseCondition?) =
        when(cond) {
            FuseCondition.addResidual -> if (FusionAdvisor(group, graph).checkAddResidual()) ConditionResult.SHOULD_FUSE else ConditionResult.DONT_FUSE
            FuseCondition.nonLinFusion -> if (FusionAdvisor(group, graph).checkNonLinear()) ConditionResult.SHOULD_FUSE else ConditionResult.FIX16
            else -> ConditionResult.SHOULD_FUSE
        }

    /**
     * Each step consumes one set of allowed ops and extends the chain with the last node's single
     * successor. For example, from conv with the chain [{relu}] and one out node relu, the result
     * is [conv, relu]. An empty chain returns the nodes unchanged.
     */
    private tailrec fun attemptMatch(nodes: List<UniLayer>, chain: List<Set<String>>): List<UniLayer>? =
            if (chain.isNotEmpty()) {
                val node = nodes.last()
                if (graph.outNodes(node).size == 1) {
                    val next = graph.outNodes(node).first()
                    if (OpMatcher.scalaOp(next) in chain.first())
                        attemptMatch(nodes + next, chain.drop(1))
                    else
                        null
                } else {
                    // only regular chains - can't fuse parallel or diamond structure
                    null
                }
            } else {
                nodes
            }

    /**
     * Set by initWithNewGraph; reading it before that call throws.
     */
    lateinit var toFuse: List<FusionMatch>

    lateinit var nodesToFuse: IdentityHashMap<UniLayer, FusionMatch>

    override fun initWithNewGraph() {
        toFuse = findPossibleFusionMatches()

        // Matches are disjoint, so each layer keys exactly one match. Identity keys keep distinct
        // but equal layers apart.
        nodesToFuse = toFuse.flatMap { ml -> ml.layers.map { it to ml } }
                .toMap(IdentityHashMap())
    }


    override fun matchAndGenerateInsert(node: UniLayer): Insert<UniLayer, NnEdge, NnGraph>? {
        // Returns null for layers outside any group.
        return  nodesToFuse[node]?.let { fusionMatch: FusionMatch ->
            val group = fusionMatch.layers
            when(fusionMatch.conditionResult){
                ConditionResult.FIX16 -> {
                    // Without fusion the clones replace the originals in place, so they are
                    // renamed and forced signed.
                    fix16bit(group, true, true)
                }
                else -> {
                    val graphToRemove: SubGraph<UniLayer, NnEdge, NnGraph> = makeSubGraph(*group.toTypedArray())

                    // Widens without renaming. If nothing needs widening, the result is null and
                    // the original subgraph nodes are wrapped as they are.
                    val fix16Insert = fix16bit(group, false, false)
                    val graphToAdd: GraphFragment<UniLayer, NnEdge> = fix16Insert?.toAdd ?: graphToRemove

                    val name = "(F)" + group.first().name
                    // Pairs old and new nodes by position, so the replacement fragment must keep
                    // the group's order.
                    val groupMap: Map<UniLayer, UniLayer> = group.zip(graphToAdd.nodes()).associateTo(IdentityHashMap()) {
                        it.first to it.second }

                    // For each member, the input dtypes are read from the source outputs of its
                    // in-edges. Any source inside the group is first swapped for its replacement.
                    // The dtypes are stored under a prefix built from the replacement's name, and
                    // later members overwrite keys they share.
                    val attrs = group.fold(mutableMapOf<String, Any>()) { acc, old ->
                        val prefix = UniLayerFused.subAttPrefix(old.getOrSame(groupMap).name)
                        val inTypes = graph.inEdges(old).map { it.from.getOrSame(groupMap).outDtypes[it.fromIndex] }.map { Xtype(it) }
                        val lMap = inTypes.prefixedInXTypes(prefix)
                        acc.putAll(lMap)
                        acc
                    }
                    attrs.putAll(ExtendedProperties.breadcrumbsProperty.asAnyMap(FeBreadcrumbs(name, true, true)))

                    //add hasScratch
                    val anyHasScratch = group.any { a: UniLayer -> a.hasScratch() }
                    // The fused layer reports scratch if any member has it.
                    attrs.putAll(anyHasScratch.hasScratchAsAttrs())

                    val fused = UniLayerFused(name, graphToAdd, attrs)

                    // The fused node takes one input port per link entering the removed subgraph,
                    // with index i for the i-th link; outputs map the same way.
                    val linksBefore: List<EdgeEndpoint<UniLayer>> = graphToRemove.linksBefore.indices.map { i -> EdgeEndpoint(fused, i) }
                    val linksAfter: List<EdgeStartpoint<UniLayer>> = graphToRemove.linksAfter.indices.map { i -> EdgeStartpoint(fused, i) }
                    val insert = InsertedGraph(listOf(fused), emptySet<NnEdge>(), linksBefore, linksAfter)
                    Insert(graphToRemove, insert)
                }
            }


        }
    }

    /**
     * Throws if outDtypes is empty or its first entry is not a Qtype.
     */
    fun UniLayer.outQtype(): Qtype {
        return outDtypes.first() as Qtype
    }


    /**
     * Only the first node, and for groups of three or more also the second, is widened. nodes[1]
     * is read, so the group needs at least two layers. For a group of three with an 8-bit first
     * output and a 16-bit second output, both nodes are still replaced. The method returns null
     * when every target is already 16 bits.
     */
    private fun fix16bit(group: List<UniLayer>,
                         rename: Boolean,
                         forceSigned: Boolean) : Insert<UniLayer, NnEdge, NnGraph>?
    {
        Logger.debug("Performing Non-fusion 16 bit replacement")
        val subGraph = makeSubGraph(*group.toTypedArray())
        val firstFln = subGraph.nodes.first()
        val secondFln = subGraph.nodes[1]
        val nlCnt = subGraph.nodes.size
        val replaceFirstNeeded = firstFln.outDtypes.first().valueNBits != 16
        val replaceSecondNeeded = (nlCnt > 2 && secondFln.outDtypes.first().valueNBits != 16)
        return if (replaceFirstNeeded || replaceSecondNeeded)
            ImplantBuilder.buildImplant(graph, group) { implantBuilder: ImplantBuilder<UniLayer, NnEdge, NnGraph> ->
                run {
                    implantBuilder.replaceNode(firstFln, cloneFlnWith16bit(firstFln, forceSigned, rename))
                    if (nlCnt > 2) {
                        implantBuilder.replaceNode(secondFln, cloneFlnWith16bit(secondFln, forceSigned, rename))
                    }
                }
            }
        else null
    }

    /**
     * An unsigned 8-bit output with forceSigned becomes signed 16-bit; otherwise only the bit
     * width changes. When rename is set, the suffix goes on both the name and the breadcrumb id.
     */
    private fun cloneFlnWith16bit(oldfln: UniLayer, forceSigned: Boolean, rename: Boolean): UniLayer {
        val oldQtype = oldfln.outQtype()
        val newQtype =
                if (!oldQtype.isSigned && forceSigned)
                    oldQtype.withSignedness(QtypeSignedness.QtypeSigned).withNBits(16)
                else
                    oldQtype.withNBits(16)

        val suffix = if (rename) SUFFIX_16_BITS else ""

        return LayerBuilder(oldfln)
                .apply { change(theOutDtypes to listOf(newQtype)) }
                .apply { change(theName to oldfln.name + suffix) }
                .apply { if (breadcrumbsProperty.existsIn(oldfln)) {
                    change(breadcrumbsProperty to breadcrumbsProperty(oldfln).let { it.copy(id = it.id + suffix) })
                } }
                .build()
    }

}
