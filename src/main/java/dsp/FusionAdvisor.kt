/*
 * Decides whether a short, ordered chain of layers may be fused. It gathers the chain's DSP type
 * names and tensor descriptors and hands them to FlnFusionAdvisorHandler, whose answer it returns.
 * checkAddResidual needs a convolution first, then an Add, with an optional Relu before or after
 * the Add. checkNonLinear looks only at the last node's first output edge. A rejected chain logs a
 * warning and yields false.
 */
package dsp

import altair.dnn.convert.memcalc.api.JTensorInfo

import dsp.DspCalculator.Companion.createJTensorInfo
import dsp.DspUtils.getLayerType

import branoBex.BranoBexHandlerBase
import branoBex.WindowedLayer

import graph.NnEdge
import graph.NnGraph

import java.util.Optional

import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerAdd
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerConv2D
import uni.model.model.uni.layer.UniLayerConv2DTranspose
import uni.model.model.uni.layer.UniLayerRelu

import uni_extensions.common.FeSerializationInfo
import uni_extensions.logging.Logger

class FusionAdvisor(val nodes: List<UniLayer>, val graph: NnGraph) {
  private fun isAbstractRelu(uniLayer: UniLayer) =
    uniLayer is UniLayerRelu
  // TODO: handle more type of relu

  private fun isConv2DLike(uniLayer: UniLayer) =
    uniLayer is UniLayerConv2DTranspose || uniLayer is UniLayerConv2D

  /**
   * Logs and then returns false, so each check can reject with a single return badInput().
   */
  private fun badInput() = false.also {
    Logger.warn("Fusion condition addResidual is not applicable, layer fusion is not done")
  }

  fun checkAddResidual(): Boolean {
    val conv = nodes.first()
    if (!isConv2DLike(conv)) return badInput()
    // The cast assumes every Conv2D-like layer decorates to a WindowedLayer; any other decorator
    // throws ClassCastException.
    val convDecorator = BranoBexHandlerBase.decorator(conv) as WindowedLayer

    val jLayerTypes = ArrayList<String>().apply {
      nodes.forEach {
        add(it.getLayerType())
      }
    }

    // Accepted shapes are [conv, add], [conv, add, relu] and [conv, relu, add]; a chain of four
    // nodes, for example, returns false.
    val (addLayer, reluLayer) = when (nodes.size) {
      2 -> if (nodes[1] is UniLayerAdd) {
        nodes[1] to null
      } else return badInput()
      3 -> when {
        nodes[1] is UniLayerAdd && isAbstractRelu(nodes[2]) -> nodes[1] to nodes[2]
        nodes[2] is UniLayerAdd && isAbstractRelu(nodes[1]) -> nodes[2] to nodes[1]
        else -> return badInput()
      }
      else -> return badInput()
    }
    val convOutTensorInfo: JTensorInfo = createJTensorInfo(conv)

    // The residual input is the first edge into the Add whose source lies outside the chain. If
    // every input comes from the chain, first throws NoSuchElementException.
    return graph.inEdges(addLayer).first { it.from !in nodes }.let { addInputEdge: NnEdge ->
      val addInputTensorInfo = createJTensorInfo(addInputEdge, FeSerializationInfo.empty)
      val addInputFromConst = addInputEdge.from is UniLayerConst

      val addOutTensorInfo = (createJTensorInfo(addLayer))
      // Without a Relu, an empty Optional is passed.
      val reluOutTensorInfo = reluLayer?.let { Optional.of(createJTensorInfo(it)) } ?: Optional.empty()
      FlnFusionAdvisorHandler.addResidual(
        jLayerTypes,
        convOutTensorInfo,
        reluOutTensorInfo,
        addOutTensorInfo,
        addInputTensorInfo,
        addInputFromConst,
        convDecorator.cfg2d.rh,
        convDecorator.cfg2d.rw,
      )
    }
  }

  fun checkNonLinear(): Boolean {
    val activation = nodes.last()
    // Throws if the last node has no out edges; only its first out edge is examined.
    val outEdge = graph.outEdges(activation).first()

    val activationOutTensorDesc = createJTensorInfo(outEdge, FeSerializationInfo.empty)

    return FlnFusionAdvisorHandler.nonLinearActivation(activationOutTensorDesc)
  }
}
