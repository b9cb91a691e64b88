/*
 * Turns a single transform layer of the DNN graph into an FlnInfoLogic of a chosen fln type.
 * checkFln decides whether this parser claims a node. exec then stores the model and node in
 * fields that setInputs and the other setters read, so exec must run before them. Subclasses
 * change flnType and may override checkFln, setInputs and setParams to reuse the same build steps.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnTransformPb

import const_names.DefaultInOutTensorsNames

import dsp.common.enums.FlnType
import dsp.common.tensorflp.TensorDescFlp
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

open class TransformParser : FlnParser
{
  override var flnModel: DnnConvModel? = null
  override var flnNode: FlnNode? = null
  
  // Set only by exec and read there through !!, so it is null until exec runs.
  private var layer: DnnTransformPb.DnnTransform? = null
  
  
  // The type given to each FlnInfoLogic that exec builds; subclasses override it to run the same
  // steps under another type.
  protected open val flnType: FlnType
    get() = FlnType.Transform
  
  
  override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean
  {
    val isTransform = FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.TRANSFORM.toString())
    var removeSimdAxis = false
    if (isTransform)
    {
      val ifmapDesc = flnModel.getFlnFirstInputTensorDescFlp(flnNode)
      val ofmapDesc = flnModel.getFlnFirstOutputTensorDescFlp(flnNode)
      // input has a SIMD axis that the output no longer has
      removeSimdAxis = ifmapDesc.simdAxis >= 0 && ofmapDesc.simdAxis == -1
    }
    
    // A transform is claimed only if it neither just changes padding nor drops the SIMD axis; e.g.
    // input simdAxis 2 with output simdAxis -1 is rejected here and claimed by
    // TransformRemoveSimdParser.
    return isTransform &&
      !isTransformPad(flnModel, flnNode)  &&
      !removeSimdAxis
    
  }
  
  
  override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic
  {
    this.flnModel = flnModel
    this.flnNode = flnNode
    // Only the first layer node is read, so exec relies on a node that checkFln accepted as a
    // single transform layer.
    layer = flnNode.layerNodes[0].dnnNode.transform
    val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
    setInputs(flnInfoLogicPtr, layer!!.name)
    setOutputs(flnInfoLogicPtr)
    setParams(flnInfoLogicPtr)
    return flnInfoLogicPtr
  }
  
  
  protected open fun setInputs(flnInfoLogicPtr: FlnInfoLogic, layerName: String?)
  {
    
    // The !! throws if exec passed a layer with a null name.
    val desc0: TensorDescFlp = FlnParser.getLayerInput(flnModel, flnNode, layerName!!, 0)
    // A constant first input is stored as a constant under the default input name; otherwise its
    // descriptor is stored as a live input.
    if (desc0.constFlag)
    {
      flnInfoLogicPtr.setConst(DefaultInOutTensorsNames.inputName, FlnParser.getLayerConst(flnModel, flnNode, layerName, 0))
      
    }
    else flnInfoLogicPtr.setInput(DefaultInOutTensorsNames.inputName, desc0)
  }
  
  
  open fun setParams(flnInfoLogicPtr: FlnInfoLogic)
  {
  }
  
  
  // same layout and SIMD axis, only the padding differs
  protected fun isTransformPad(flnModel: DnnConvModel, flnNode: FlnNode): Boolean
  {
    val ifmapDesc = flnModel.getFlnFirstInputTensorDescFlp(flnNode)
    val ofmapDesc = flnModel.getFlnFirstOutputTensorDescFlp(flnNode)
    val removeSimdAxis = ifmapDesc.simdAxis >= 0 && ofmapDesc.simdAxis == -1
    return ifmapDesc.axisList == ofmapDesc.axisList
      && ifmapDesc.simdAxis == ofmapDesc.simdAxis
      && (ofmapDesc.prePad != ifmapDesc.prePad || ofmapDesc.postPad != ifmapDesc.postPad)
      && !removeSimdAxis
  }
  
  
}
