/*
 * Claims the transform nodes that TransformParser turns away because the input has a SIMD axis (0
 * or more) and the output has none (-1). It builds them with TransformParser's steps under the
 * TransformRemoveSimd type.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class TransformRemoveSimdParser : TransformParser(), FlnParser
{
  override val flnType: FlnType
    get() = FlnType.TransformRemoveSimd
  
  
  override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean
  {
    val isTransform = FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.TRANSFORM.toString())
    var removeSimdAxis = false
    if (isTransform)
    {
      val ifmapDesc = flnModel.getFlnFirstInputTensorDescFlp(flnNode)
      val ofmapDesc = flnModel.getFlnFirstOutputTensorDescFlp(flnNode)
      removeSimdAxis = ifmapDesc.simdAxis >= 0 && ofmapDesc.simdAxis == -1
    }
    
    // Same test as the base class with the SIMD condition inverted, so a transform node goes to at
    // most one of the two parsers.
    return isTransform &&
      !isTransformPad(flnModel, flnNode)  &&
      removeSimdAxis
    
  }
  
}
