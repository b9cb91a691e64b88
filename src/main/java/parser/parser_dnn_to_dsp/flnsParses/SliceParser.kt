/*
 * Turns a single Slice or StrideSlice layer into a Slice FLN unless CopyTypes counts it as a copy.
 * exec fills inputs and outputs before params because setParams takes each slice length from the
 * output tensor's shape. Offsets come from the layer's begin list. Increments come from its
 * strides, or are all 1 for a plain slice.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode

import const_names.flns.SliceNames

import dsp.common.Calc
import dsp.common.Param
import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.CopyTypes
import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class SliceParser :  FlnParser{
    override var flnModel: DnnConvModel? = null
    override var flnNode   : FlnNode? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        // Either layer kind qualifies, but a copy-style slice is rejected.
        return (FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNode.NodeCase.STRIDESLICE.toString()) ||
                FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNode.NodeCase.SLICE.toString())) &&
                        !CopyTypes.isSliceCopy(flnModel, flnNode)
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.Slice)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr

    }
    
    private fun setParams(flnInfoLogic: FlnInfoLogic){
        // The non-null assertion relies on an output already being registered under
        // SliceNames.outputName when setParams runs.
        val outDesc = flnInfoLogic.getOutput(SliceNames.outputName)!!

        val sliceOffset: List<*>
        val sliceLength: List<*>
        val sliceInc: List<*>
        if (flnNode!!.getLayerKind(0) == DnnGraphNode.NodeCase.STRIDESLICE.toString()){
            val layer = flnNode!!.layerNodes[0].dnnNode.strideslice
            sliceOffset = layer.beginList
            // The length per dimension is the output tensor's extent, not a layer field.
            sliceLength = outDesc.shape
            sliceInc = layer.stridesList

        }else{
            val layer = flnNode!!.layerNodes[0].dnnNode.slice
            sliceOffset = layer.sliceConfig.beginList
            sliceLength = outDesc.shape
            // Plain slices carry no strides, so a list of 1s is built, one per dimension. For
            // example, a 4-D output shape gives four increments of 1.
            sliceInc = Calc.getConstList(sliceLength.size, 1)
        }

        flnInfoLogic.setParam("sliceOffset", Param(sliceOffset))
        flnInfoLogic.setParam("sliceInc", Param(sliceInc))
        flnInfoLogic.setParam("sliceLength", Param(sliceLength))

    }

}
