/*
 * Replacer type fixed to UniLayer nodes, NnEdge edges and NnGraph.
 */
package replacers

import graph.NnEdge
import graph.NnGraph

import kgraph.replacer.Replacer

import uni.model.model.uni.layer.UniLayer

interface ValidatedReplacer : Replacer<UniLayer, NnEdge, NnGraph>
