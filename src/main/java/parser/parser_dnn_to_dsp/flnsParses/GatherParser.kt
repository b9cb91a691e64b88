/*
 * Turns an fln made of a single TOPK_GATHER layer into a Gather FlnInfoLogic descriptor. exec
 * stores the model and node in fields, takes the gather layer from layerNodes[0], then calls
 * setInputs and setOutputs on one new descriptor. setInputs reads port 0 as the data input and
 * port 1 as the indices. Each is stored as a const or as an input according to its descriptor's
 * constFlag, and the axis is normalised to a non-negative index.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode as DnnNode
import altair.flnLayer.model.pb.graph.DnnTopKGatherPb.DnnTopKGather

import const_names.flns.GatherNames
import const_names.flns.TopKNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.Logger

class GatherParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    /**
     * Set by exec; setInputs reads its name and axis with !!.
     */
    var layer: DnnTopKGather? = null
    val flnType = FlnType.Gather

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnNode.NodeCase.TOPK_GATHER.toString())
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode

        layer = flnNode.layerNodes[0].dnnNode.topkGather

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    /**
     * Each input has its own try block. A RuntimeException is logged at debug level and thrown on,
     * so no descriptor is returned without its input, axis or indices.
     */
    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        //ifmap
        try {
            val ifmapDesc = FlnParser.getLayerInput(flnModel, flnNode, layer!!.name, 0)
            // When the data is constant, the value stored is the const fetched through
            // getLayerConst, not the descriptor itself.
            if (ifmapDesc.constFlag) {
                flnInfoLogicPtr.setConst(
                    GatherNames.inputName,
                    FlnParser.getLayerConst(flnModel, flnNode, layer!!.name, 0)
                )
            } else {
                flnInfoLogicPtr.setInput(GatherNames.inputName, ifmapDesc)
            }
            // A negative axis counts from the last dimension. For example, with a 4-D shape, -1
            // gives 3 and -2 gives 2.
            val axis = if (layer!!.axis >= 0) layer!!.axis else (ifmapDesc.shape.size + layer!!.axis)
            // The axis is stored under the TopK names key.
            flnInfoLogicPtr.setParam(TopKNames.axisName, axis)
        } catch (e: RuntimeException) {
            Logger.debug(e.message)
            throw e
        }
        //indices
        try {
            // Port 1 holds the indices, stored under the literal key "indices".
            val indicesDesc = FlnParser.getLayerInput(flnModel, flnNode, layer!!.name, 1)
            if (indicesDesc.constFlag) {
                flnInfoLogicPtr.setConst("indices", FlnParser.getLayerConst(flnModel, flnNode, layer!!.name, 1))
            } else {
                flnInfoLogicPtr.setInput("indices", indicesDesc)
            }
        } catch (e: RuntimeException) {
            Logger.debug(e.message)
            throw e
        }
    }
}
