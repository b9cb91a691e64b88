/*
 * Builds an ArgMax FlnInfoLogic from a graph node. checkFln accepts a node only as a single layer
 * of the ARGMAX node case. exec first stores the model, node and argmax layer in fields, then
 * fills inputs, outputs and the axis parameter, and those later steps read the fields exec just
 * set.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnArgMaxPb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.DefaultInOutTensorsNames
import const_names.flns.ArgmaxNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.Logger

class ArgMaxParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    private var layer: DnnArgMaxPb.DnnArgMax? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return (FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNodePb.DnnGraphNode.NodeCase.ARGMAX.toString()
        ))
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        // Takes the first layer node, which is the single layer that checkFln required.
        layer = flnNode.layerNodes[0].dnnNode.argmax
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, getFlnType())
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        try {
            val ifmapDesc = FlnParser.getLayerInput(flnModel, flnNode!!)
            // A constant input is registered as a const built from port 0 of the layer, not as a
            // regular input tensor.
            if(ifmapDesc.constFlag) {
                flnInfoLogicPtr.setConst(DefaultInOutTensorsNames.inputName,
                    FlnParser.getLayerConst(flnModel, flnNode, layer!!.name, 0)
                )
            }else {
                flnInfoLogicPtr.setInput(DefaultInOutTensorsNames.inputName, ifmapDesc)
            }
        }
        catch (e: RuntimeException){
            Logger.debug(e.message)
        }
    }

    private fun getFlnType(): FlnType {
        return FlnType.ArgMax
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        // The axis is copied as-is from the argmax protobuf layer. It needs exec to have set the
        // layer first.
        flnInfoLogicPtr.setParam(ArgmaxNames.axisName, layer!!.axis)
    }
}
