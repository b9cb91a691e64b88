/*
 * Runs a DspCalculator on each node in nnGraph.nodes order and adds each result to one shared
 * DspMemInfos. Every calculator reads input serialization info from that accumulator, so a node
 * sees info only from nodes added before it and gets empty info otherwise. One method returns
 * expected input serialization infos, one returns memory infos, and the third also prints
 * descriptor differences against a given map.
 */
package dsp

import altair.dnn.convert.memcalc.api.JFlnDesc

import execution_model.TensorId

import graph.NnGraph

import uni.model.model.uni.layer.UniLayer

import uni_extensions.common.FeSerializationInfo

/**
 * Runs a DspCalculator over every layer of the graph to collect mem info.
 */

class DspNetMemCalculator(val nnGraph: NnGraph) : MemInfoNetAdvisor<UniLayer> {
     /**
      * Builds memory info only to feed later nodes' inputs, and returns the advisor's
      * serialization infos per input tensor.
      */
     fun expectedInSerializationInfo(): Map<TensorId, List<FeSerializationInfo>> {
        val result = mutableMapOf<TensorId, List<FeSerializationInfo>>()
        val allMem = DspMemInfos.empty()
        nnGraph.nodes.forEach { node ->
            val calc = DspCalculator(
                fln = node,
                graph = nnGraph,
                serializationInfo = { allMem.serializationInfo(it) })
            // Calc config
            val cnf: JFlnDesc = calc.buildJFlnDesc()

            val tensors = calc.getInOutTensorInfo(cnf)
            val mem = calc.getMemInfo(cnf, tensors)

            // Added before the next node runs, so that node's lookup can find these outputs.
            allMem.add(mem)
            calc.getExpectedInSerializationInfos(tensors, result)
        }

        return result
    }

    override fun dspMemInfos(): DspMemInfos {
        val allMem = DspMemInfos.empty()
        nnGraph.nodes.forEach { node ->
            val calc = DspCalculator(
                fln = node,
                graph = nnGraph,
                serializationInfo = { allMem.serializationInfo(it) })
            // Calc config
            val cnf: JFlnDesc = calc.buildJFlnDesc()

            // Calc mem
            val mem = calc.getMemInfo(cnf, calc.getInOutTensorInfo(cnf))
            allMem.add(mem)
        }

        return allMem
    }

    /**
     * Works like dspMemInfos, but first prints each node's descriptor when it differs from the one
     * given for that node name.
     */
    fun calcMemInfoSafe(toCompare: Map<String, JFlnDesc>): DspMemInfos {
        val allMem = DspMemInfos.empty()
        nnGraph.nodes.forEach { node ->
            val calc = DspCalculator(
                fln = node,
                graph = nnGraph,
                serializationInfo = { allMem.serializationInfo(it) })
            // Calc config
            val cnf: JFlnDesc = calc.buildJFlnDesc()

            val old = toCompare[node.name]

            // A missing name makes old null, so the node is printed with OLD=null. Descriptors
            // that differ by equals but print the same text give only a fixed line.
            if (old != cnf) {
                val oldTxt = old.toString()
                val newTxt = cnf.toString()
                if (oldTxt != newTxt) {
                    System.out.println("OLD=" + old + "\n\nNEW=" + cnf)
                } else {
                    System.out.println("Same but different")
                }
            }

            // Calc mem
            val mem = calc.getMemInfo(cnf, calc.getInOutTensorInfo(cnf))
            allMem.add(mem)
        }

        return allMem
    }
}
