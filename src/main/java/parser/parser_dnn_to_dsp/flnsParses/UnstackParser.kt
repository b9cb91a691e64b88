/*
 * Builds an FlnInfoLogic of type Unstack from a single unstack layer, with one numbered output for
 * each output tensor of the node. exec stores the model, node and layer before setOutputs and
 * setParams run, because they read them through !!. Both read the output count from the model's
 * output list, so nofOutputs and the named outputs agree.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnUnstackPb

import const_names.flns.UnstackNames

import dsp.common.TestOptions
import dsp.common.enums.FlnType
import dsp.common.tensorflp.TensorDescFlp
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class UnstackParser : FlnParser
{
  override var flnModel: DnnConvModel? = null
  override var flnNode: FlnNode? = null
  var layer: DnnUnstackPb.DnnUnstack? = null
  val flnType: FlnType
    get() = FlnType.Unstack
  
  
  override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean
  {
    // Any node that is a single unstack layer is claimed, with no descriptor checks.
    return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.UNSTACK.toString())
  }
  
  
  override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic
  {
    this.flnModel = flnModel
    this.flnNode = flnNode
    layer = flnNode.layerNodes[0].dnnNode.unstack
    val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)
    setInputs(flnInfoLogicPtr)
    setOutputs(flnInfoLogicPtr)
    setParams(flnInfoLogicPtr)
    return flnInfoLogicPtr
  }
  
  
  private fun setParams(flnInfoLogicPtr: FlnInfoLogic)
  {
    val nofOutputs = flnModel!!.getFlnOutputsTensorDescFlpList(flnNode!!).size
    // dimIdx carries the layer's axis as given; e.g. a node with three output tensors gets
    // nofOutputs 3.
    flnInfoLogicPtr.setParam("dimIdx", layer!!.axis)
    flnInfoLogicPtr.setParam("nofOutputs", nofOutputs)
  }
  
  
  override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic)
  {
    // A RuntimeException while looking up outputs is logged at debug level and thrown on, so no
    // fln is built with fewer outputs than nofOutputs counts.
    try
    {
      val nofOutputs = flnModel!!.getFlnOutputsTensorDescFlpList(flnNode!!).size
      for (i in 0 until nofOutputs)
      {
        val outDesc: TensorDescFlp =
          FlnParser.getLayerOutput(flnModel, flnNode, layer!!.name, i)
        // Each name is the output name with the index appended, so three outputs get the suffixes
        // 0, 1 and 2 in order.
        flnInfoLogicPtr.setOutput(UnstackNames.outputName + i, outDesc)
      }
    }
    catch (t: RuntimeException)
    {
      TestOptions.getInstance().logger.debug(t.message)
      throw t
    }
  }
}
