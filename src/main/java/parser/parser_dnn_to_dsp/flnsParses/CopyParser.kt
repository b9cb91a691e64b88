/*
 * Maps a single reshape, squeeze, identity, slice, strided-slice or cast layer onto a Copy-type
 * FlnInfoLogic. checkFln decides whether the node qualifies, and uses CopyTypes predicates for
 * reshape, cast and both slice kinds. exec then stores the model and node in the shared flnModel
 * and flnNode fields, resolves the layer name, and fills in one input and one output. setInputs
 * and setOutputs read those fields, so they depend on exec having set them first.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb.DnnGraphNode

import const_names.DefaultInOutTensorsNames
import const_names.flns.CopyNames

import dsp.common.enums.FlnType
import dsp.common.tensorflp.TensorDescFlp
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.CopyTypes
import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class CopyParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    var layerName: String? = null

    /**
     * Returns false only when the node is not a single layer of a supported kind, or when the
     * matching CopyTypes predicate rejects it; identity and squeeze are accepted without any
     * further check.
     */
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val layersSupported = listOf(
                DnnGraphNode.NodeCase.RESHAPE.toString(),
                DnnGraphNode.NodeCase.SQUEEZE.toString(),
                DnnGraphNode.NodeCase.IDENTITY.toString(),
                DnnGraphNode.NodeCase.SLICE.toString(),
                DnnGraphNode.NodeCase.STRIDESLICE.toString(),
                DnnGraphNode.NodeCase.CAST.toString()
        )
        val layerStr = FlnInfoLogic.checkFlnSingleLayerIsOneOfOptionalTypes(flnNode, layersSupported)
        return when (layerStr) {
            null -> false
            DnnGraphNode.NodeCase.RESHAPE.toString() -> CopyTypes.isReshapeCopy(flnModel, flnNode)
            DnnGraphNode.NodeCase.CAST.toString() -> CopyTypes.isCastCopy(flnModel, flnNode)
            DnnGraphNode.NodeCase.SLICE.toString(), DnnGraphNode.NodeCase.STRIDESLICE.toString() -> CopyTypes.isSliceCopy(flnModel, flnNode)
            DnnGraphNode.NodeCase.IDENTITY.toString() -> true
            //TODO: squeeze case??
            else -> true
        }
    }

    /**
     * Returns the name of the single supported layer. It returns an empty string when the kind is
     * unsupported or when a reshape, cast or slice fails its CopyTypes predicate; strided-slice,
     * identity and squeeze names are returned without a predicate check.
     */
    private fun getLayerName(flnModel: DnnConvModel, flnNode: FlnNode): String {
        val layersSupported = listOf(
                DnnGraphNode.NodeCase.RESHAPE.toString(),
                DnnGraphNode.NodeCase.SQUEEZE.toString(),
                DnnGraphNode.NodeCase.IDENTITY.toString(),
                DnnGraphNode.NodeCase.SLICE.toString(),
                DnnGraphNode.NodeCase.STRIDESLICE.toString(),
                DnnGraphNode.NodeCase.CAST.toString()
        )
        val layerStr = FlnInfoLogic.checkFlnSingleLayerIsOneOfOptionalTypes(flnNode, layersSupported)
        return when (layerStr) {
            null -> ""
            DnnGraphNode.NodeCase.RESHAPE.toString() -> if (CopyTypes.isReshapeCopy(flnModel, flnNode)) {
                flnNode.layerNodes[0].dnnNode.reshape.name
            } else ""
            DnnGraphNode.NodeCase.CAST.toString() -> if (CopyTypes.isCastCopy(flnModel, flnNode)) {
                flnNode.layerNodes[0].dnnNode.cast.name
            } else ""
            DnnGraphNode.NodeCase.SLICE.toString() -> if (CopyTypes.isSliceCopy(flnModel, flnNode)) {
                flnNode.layerNodes[0].dnnNode.slice.name
            } else ""
            DnnGraphNode.NodeCase.STRIDESLICE.toString() -> {
                flnNode.layerNodes[0].dnnNode.strideslice.name
            }
            DnnGraphNode.NodeCase.IDENTITY.toString() -> {
                flnNode.layerNodes[0].dnnNode.identity.name
            }
            DnnGraphNode.NodeCase.SQUEEZE.toString() -> {
                flnNode.layerNodes[0].dnnNode.squeeze.name
            }
            else -> ""
        }
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.Copy)
        val layer = getLayerName(flnModel, flnNode)
        setInputs(flnInfoLogicPtr, layer)
        setOutputs(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    /**
     * Describes port 0 of the named layer. A constant tensor is registered through setConst
     * together with its data, and any other tensor is registered as a plain input under the same
     * default input name, so exactly one of the two is set. From exec the name is never null,
     * though it may be empty.
     */
    protected fun setInputs(flnInfoLogicPtr: FlnInfoLogic, layerName: String?) {
        val desc0 = getLayerInput(flnModel, flnNode, layerName!!, 0)
        if (desc0.constFlag) {
            flnInfoLogicPtr.setConst(
                    DefaultInOutTensorsNames.inputName,
                    getLayerConst(flnModel, flnNode, layerName, 0)
            )
        } else {
            flnInfoLogicPtr.setInput(DefaultInOutTensorsNames.inputName, desc0)
        }
    }

    override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        val ofmapDesc: TensorDescFlp = when {
            // A reshape takes its output descriptor by name from port 0 of the reshape layer;
            // every other kind uses the model's first output tensor of the node.
            flnNode!!.layerNodes[0].dnnNode.nodeCase == DnnGraphNode.NodeCase.RESHAPE -> {
                val layerName = flnNode!!.layerNodes[0].dnnNode.reshape.name
                getLayerOutput(flnModel, flnNode, layerName, 0)
            }
            else -> flnModel!!.getFlnFirstOutputTensorDescFlp(flnNode!!)
        }
        flnInfoLogicPtr.setOutput(
                CopyNames.outputName,
                ofmapDesc)
    }

    // Drops every dimension of size one or less
    private fun trimOnes(origShape: List<Int>): List<Int> {
        val newShape = ArrayList<Int>(origShape)
        // For example, [1, 3, 1, 224] becomes [3, 224]. A zero-size dimension is dropped as well,
        // and an all-ones shape yields an empty list.
        newShape.removeIf { x -> x <= 1 }
        return newShape
    }

}
