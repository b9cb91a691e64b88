/*
 * Builds an FlnInfoLogic of type Transpose from a single transpose layer. It reuses
 * TransformParser's input step and passes the layer's axis selection on as the axisList parameter.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnTransposePb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class TransposeParser : TransformParser(), FlnParser
{
  // Separate from the base class's private transform layer. This class's exec sets it and
  // setParams reads it through !!, so setParams needs exec to run first.
  private var layer: DnnTransposePb.DnnTranspose? = null
  override val flnType: FlnType
    get() = FlnType.Transpose
  
  
  override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean
  {
    val isTranspose = FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.TRANSPOSE.toString())
    if (isTranspose)
    {
      val ifmapDesc = flnModel.getFlnFirstInputTensorDescFlp(flnNode)
      val ofmapDesc = flnModel.getFlnFirstOutputTensorDescFlp(flnNode)
      // A transpose that changes the pre or post padding is not claimed; e.g. an input prePad that
      // differs from the output prePad returns false.
      if (ofmapDesc.prePad != ifmapDesc.prePad || ofmapDesc.postPad != ifmapDesc.postPad) return false
      else
        return true
    }
    return false
  }
  
  
  override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic
  {
    this.flnModel = flnModel
    this.flnNode = flnNode
    layer = flnNode.layerNodes[0].dnnNode.transpose
    val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
    setInputs(flnInfoLogicPtr, layer!!.name)
    setOutputs(flnInfoLogicPtr)
    setParams(flnInfoLogicPtr)
    return flnInfoLogicPtr
  }
  
  
  override fun setParams(flnInfoLogicPtr: FlnInfoLogic)
  {
    val axisList = layer!!.axisSelectList
    flnInfoLogicPtr.setParam("axisList", axisList)
  }
  
}
