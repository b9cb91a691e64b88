/*
 * Converts model layers into DSP layer descriptors and gives each layer a DSP type name. toJLayer
 * first asks BranoBexHandlerBase.decorator which category the layer falls in: windowed, grouped
 * norm, axes or axis. Only when none applies does it fall back to the concrete layer class.
 * getLayerType maps known layer classes to fixed names and builds the rest from op. For a const
 * layer given its out edges, it calls constKind, which picks a more specific name from the
 * consuming layer and the port it feeds. The compiled regex is the only state the object holds.
 */
package dsp

import altair.dnn.convert.memcalc.api.layers.JAxesLayer
import altair.dnn.convert.memcalc.api.layers.JAxisLayer
import altair.dnn.convert.memcalc.api.layers.JConstLayer
import altair.dnn.convert.memcalc.api.layers.JConv2DTransposeLayer
import altair.dnn.convert.memcalc.api.layers.JConvLayer
import altair.dnn.convert.memcalc.api.layers.JLayer
import altair.dnn.convert.memcalc.api.layers.JLayerNormLayer
import altair.dnn.convert.memcalc.api.layers.JResizeBilinearLayer
import altair.dnn.convert.memcalc.api.layers.JWindowedLayer

import branoBex.AxesLayer
import branoBex.AxisLayer
import branoBex.BranoBexHandlerBase
import branoBex.NormLayerWithGroups
import branoBex.WindowedLayer

import graph.NnEdge
import graph.actual
import graph.actualEdge

import java.util.Locale

import uni.model.model.uni.layer.UniLayer
import uni.model.model.uni.layer.UniLayerAdd
import uni.model.model.uni.layer.UniLayerBatchNorm
import uni.model.model.uni.layer.UniLayerBroadcast
import uni.model.model.uni.layer.UniLayerConst
import uni.model.model.uni.layer.UniLayerConv2D
import uni.model.model.uni.layer.UniLayerConv2DTranspose
import uni.model.model.uni.layer.UniLayerDecode
import uni.model.model.uni.layer.UniLayerDiv
import uni.model.model.uni.layer.UniLayerEqual
import uni.model.model.uni.layer.UniLayerFullyConnected
import uni.model.model.uni.layer.UniLayerGroupNorm
import uni.model.model.uni.layer.UniLayerIdentity
import uni.model.model.uni.layer.UniLayerLayerNorm
import uni.model.model.uni.layer.UniLayerMax
import uni.model.model.uni.layer.UniLayerMaxPool
import uni.model.model.uni.layer.UniLayerMin
import uni.model.model.uni.layer.UniLayerMul
import uni.model.model.uni.layer.UniLayerMultiClassNonMaxSuppression
import uni.model.model.uni.layer.UniLayerMultiClassNonMaxSuppressionOBB
import uni.model.model.uni.layer.UniLayerPRelu
import uni.model.model.uni.layer.UniLayerReduce
import uni.model.model.uni.layer.UniLayerRelu
import uni.model.model.uni.layer.UniLayerRelu6
import uni.model.model.uni.layer.UniLayerResize
import uni.model.model.uni.layer.UniLayerStrideSlice
import uni.model.model.uni.layer.UniLayerSub
import uni.model.model.uni.layer.UniLayerTopK
import uni.model.model.uni.layer.UniLayerTopKGather

import uni_extensions.layers.UniLayerDevNull
import uni_extensions.layers.UniLayerFused
import uni_extensions.layers.companion

object DspUtils {
  /**
   * Zero-width split points between a lowercase and an uppercase letter, and before the last
   * capital of an uppercase run that is followed by a lowercase letter, so no characters are lost;
   * "ConvLSTMCell" splits into "Conv", "LSTM", "Cell".
   */
  private val regex = "(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])".toRegex()

  fun UniLayer.toJLayer(outEdges: Collection<NnEdge>?): JLayer {
    // Called without edges, so a UniLayerConst always gets "CONST_TYPE" here, whatever its
    // consumer.
    val layerType = getLayerType()
    // Decorator categories are tested before concrete classes, so a layer whose decorator matches
    // one of them never reaches the Resize or Const cases below.
    return when (val layer = BranoBexHandlerBase.decorator(this)) {
      is WindowedLayer -> {
        // One window descriptor is built and shared by all three windowed branches.
        val jDesc = layer.cfg2d.jWindowDesc()
        when (this) {
          is UniLayerConv2D -> {
            // Besides the window descriptor, a convolution carries its group count and both rates.
            JConvLayer(
              name,
              layerType,
              jDesc,
              group,
              rate0,
              rate1,
            )
          }
          is UniLayerConv2DTranspose -> {
            // A transposed convolution carries sH, sW, outputPHAfter and outputPWAfter on top of
            // the window descriptor.
            JConv2DTransposeLayer(
              name,
              layerType,
              jDesc,
              sH,
              sW,
              outputPHAfter,
              outputPWAfter,
            )
          }
          else -> JWindowedLayer(name, layerType, jDesc)
        }
      }
      is NormLayerWithGroups -> JLayerNormLayer(name, layerType, layer.numGroups)
      is AxesLayer -> JAxesLayer(name, layerType, layer.dims)
      is AxisLayer -> JAxisLayer(name, layerType, layer.dims)
      else -> {
        // Resize is always built with the flag true. For a const, each out edge is resolved to its
        // actual endpoint node, and that node is converted with null edges, so the recursion stops
        // after one level.
        when (this) {
          is UniLayerResize -> JResizeBilinearLayer(name, layerType, true)
          is UniLayerConst -> JConstLayer(name, layerType, outEdges?.map { it.endpoint.actual().node.toJLayer(null) })
          else -> JLayer(name, layerType)
        }
      }
    }
  }

  /**
   * translates the model's layer op-type into a DSP layer type name
   */
  fun UniLayer.getLayerType(outEdges: List<NnEdge>? = null): String {
    // The first matching branch wins. PRelu, MaxPool and Reduce uppercase op whole, without
    // splitting; an op "MaxPool" would give "MAXPOOL_TYPE", where the default branch would give
    // "MAX_POOL_TYPE". A fused layer takes the type of the first node in its subgraph, and first()
    // throws if that subgraph is empty.
    return when (this) {
      is UniLayerBroadcast -> "BROADCAST_TO_TYPE"
      is UniLayerConst -> if (outEdges == null) "CONST_TYPE" else constKind(outEdges.first())
      is UniLayerConv2D -> "CONV_TYPE"
      is UniLayerConv2DTranspose -> "CONV_TRANSPOSE_TYPE"
      is UniLayerDecode -> "BOX_DECODE_TYPE"
      is UniLayerDevNull -> "DEV_NULL"
      is UniLayerEqual -> "EQUAL"
      is UniLayerFullyConnected -> "MATMUL_BIAS_TYPE"
      is UniLayerFused -> subGraph.nodes().first().getLayerType(outEdges)
      is UniLayerMultiClassNonMaxSuppression -> "MULTICLASS_NMS_TYPE"
      is UniLayerMultiClassNonMaxSuppressionOBB -> "MULTICLASS_NMS_OBB_TYPE"
      is UniLayerRelu6 -> "RELUX_TYPE"
      is UniLayerRelu -> {
        // Float.MAX_VALUE counts as no clipping and maps to "RELU_TYPE"; any other clipping value
        // maps to "RELUX_TYPE".
        if (clippingValue == Float.MAX_VALUE) {
          "RELU_TYPE"
        } else {
          "RELUX_TYPE" // TODO: handle upper_bound transparent lower bound case
        }
      }
      is UniLayerStrideSlice -> "STRIDED_SLICE_TYPE"
      is UniLayerTopK -> "TOPK_TYPE"
      is UniLayerTopKGather -> "TOPK_GATHER_TYPE"
      is UniLayerPRelu, is UniLayerMaxPool, is UniLayerReduce -> this.op.uppercase(Locale.ROOT) + "_TYPE"
      else -> {
        // Splits op at its case boundaries, joins the parts with underscores and uppercases them;
        // "DepthToSpace" becomes "DEPTH_TO_SPACE_TYPE".
        op.split(regex).joinToString(separator = "_") { it.uppercase(Locale.ROOT) } + "_TYPE"
      }
    }
  }

  /**
   * Returns the most appropriate DspType given the UniLayerConst's usage. (Most of them results in "CONST_TYPE")
   * Must applied only over UniLayerConst. It relies on the index and port of the inports of the "to" side of the edge.
   */
  private fun constKind(out: NnEdge): String {
    // The edge is resolved to its actual endpoint first.
    val l = out.actualEdge().to
    val portName by lazy { l.companion().inputNames[out.actualEdge().toIndex] }
    // portName is lazy, so the final else branch never indexes inputNames. In the other branches,
    // a toIndex beyond inputNames throws instead of returning "CONST_TYPE".
    return when (l) {
      is UniLayerConv2D -> when {
        // Within each consumer the conditions are tested in order. Port names are matched exactly
        // and differ by layer: "weights" for a convolution, "filters" for a transposed one,
        // "weight" for fully connected.
        portName == "bias" -> "CONST_BIAS_TYPE"
        // A grouped convolution (group above 1) gets its own filter type, so this test must stay
        // ahead of the plain "weights" case.
        portName == "weights" && l.group > 1 -> "CONST_FILTER_CONV_GROUP_TYPE"
        portName == "weights" -> "CONST_FILTER_CONV_TYPE"
        else -> "CONST_TYPE"
      }
      is UniLayerConv2DTranspose -> when {
        portName == "bias" -> "CONST_BIAS_TYPE"
        portName == "filters" -> "CONST_FILTER_CONV_TYPE"
        else -> "CONST_TYPE"
      }
      is UniLayerFullyConnected -> when {
        portName == "bias" -> "CONST_BIAS_MATMUL_TYPE"
        portName == "weight" -> "CONST_FILTER_MATMUL_TYPE"
        else -> "CONST_TYPE"
      }
      is UniLayerDecode -> when {
        portName == "input_anchors" -> "CONST_ANCHORS_BOX_DECODE_TYPE"
        else -> "CONST_TYPE"
      }
      is UniLayerLayerNorm -> when {
        portName == "beta" -> "CONST_LAYER_NORM_BETA_TYPE"
        portName == "gamma" -> "CONST_LAYER_NORM_GAMMA_TYPE"
        else -> "CONST_TYPE"
      }
      is UniLayerGroupNorm -> when {
        portName == "beta" -> "CONST_GROUP_NORM_BETA_TYPE"
        portName == "gamma" -> "CONST_GROUP_NORM_GAMMA_TYPE"
        else -> "CONST_TYPE"
      }
      else -> {
        // Constants feeding these consumers take the consumer's own type name with a "CONST_"
        // prefix; a consumer whose type is "ADD_TYPE" yields "CONST_ADD_TYPE". Any other consumer
        // yields "CONST_TYPE".
        if (
          l is UniLayerIdentity ||
          l is UniLayerAdd || l is UniLayerMax || l is UniLayerMin ||
          l is UniLayerMul || l is UniLayerDiv || l is UniLayerSub ||
          l is UniLayerBatchNorm
        ) {
          "CONST_${l.getLayerType()}"
        } else {
          "CONST_TYPE"
        }
      }
    }
  }
}
