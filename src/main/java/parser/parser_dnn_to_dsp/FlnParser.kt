/*
 * Defines the common contract for parsers that turn one FLN of a DnnConvModel into a FlnInfoLogic,
 * with the abstract exec and checkFln left to implementers. The default setInputs, setInputOrConst
 * and setOutputs methods read tensor descriptors for the current flnModel and flnNode and register
 * them on the given FlnInfoLogic under the default input and output names. The companion helpers
 * follow one path: build a port id from a layer name and port index, look the tensor id up in the
 * node's input or output map, then ask the model for the descriptor, the constant data or the
 * QInfo. Implementers must assign flnModel and flnNode before calling the set methods, because the
 * helpers dereference them with !!.
 */
package parser.parser_dnn_to_dsp

import altair.fln.model.pb.TensorTablePB
import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import const_names.DefaultInOutTensorsNames
import dsp.common.tensorflp.TensorDescFlp
import dsp.common.tensorflp.TensorFlp
import dsp.logic.FlnInfoLogic
import execution_model.FlnNode
import execution_model.LayerNode

interface FlnParser {
    var flnModel: DnnConvModel?
    var flnNode: FlnNode?

    fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic

    /**
     * Registers the FLN's first input descriptor; this throws NullPointerException if flnNode or
     * flnModel is still null.
     */
    fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        val ifmapDesc = getLayerInput(flnModel, flnNode!!)
        flnInfoLogicPtr.setInput(DefaultInOutTensorsNames.inputName, ifmapDesc)
    }

    /**
     * layerName must be non-null. When port 0 of that layer is flagged constant, the tensor's data
     * is registered as a const under the input name instead of its descriptor.
     */
    fun setInputOrConst(flnInfoLogicPtr: FlnInfoLogic, layerName: String?) {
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

    /**
     * Mirrors setInputs with the FLN's first output descriptor.
     */
    fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        val ofmapDesc = getLayerOutput(flnModel, flnNode)
        flnInfoLogicPtr.setOutput(DefaultInOutTensorsNames.outputName, ofmapDesc)
    }

    fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean

    // The implementing parsers call the companion's helpers unqualified, which reaches only members (the
    // companion is not static, so these do not clash with it on the JVM).
    fun getLayerInput(flnModel: DnnConvModel?, flnNode: FlnNode?, LayerName: String, portIdx: Int) = Companion.getLayerInput(flnModel, flnNode, LayerName, portIdx)
    fun getLayerInput(flnModel: DnnConvModel?, flnNode: FlnNode) = Companion.getLayerInput(flnModel, flnNode)
    fun getLayerConst(flnModel: DnnConvModel?, flnNode: FlnNode?, LayerName: String, portIdx: Int) = Companion.getLayerConst(flnModel, flnNode, LayerName, portIdx)
    fun getLayerOutput(flnModel: DnnConvModel?, flnNode: FlnNode?, LayerName: String, portIdx: Int) = Companion.getLayerOutput(flnModel, flnNode, LayerName, portIdx)
    fun getLayerOutput(flnModel: DnnConvModel?, flnNode: FlnNode?) = Companion.getLayerOutput(flnModel, flnNode)
    fun readQinfoLayerOutputByType(flnModel: DnnConvModel, flnNode: FlnNode, nodeType: DnnGraphNodePb.DnnGraphNode.NodeCase) =
        Companion.readQinfoLayerOutputByType(flnModel, flnNode, nodeType)

    companion object {
        // The map lookup here is not asserted, so a port missing from inputTensorsMap passes a
        // null id on to getTensorDesc.
        fun getLayerInput(flnModel: DnnConvModel?, flnNode: FlnNode?, LayerName: String, portIdx: Int): TensorDescFlp {
            val portId = DnnConvModel.getPortId(LayerName, portIdx)
            val tensorId = flnNode!!.inputTensorsMap[portId]
            return flnModel!!.getTensorDesc(tensorId)
        }

        fun getLayerInput(flnModel: DnnConvModel?, flnNode: FlnNode): TensorDescFlp {
            return flnModel!!.getFlnFirstInputTensorDescFlp(flnNode)
        }

        fun getLayerConst(flnModel: DnnConvModel?, flnNode: FlnNode?, LayerName: String, portIdx: Int): TensorFlp {
            val portId = DnnConvModel.getPortId(LayerName, portIdx)
            // Unlike getLayerInput, a port missing from the map fails here with
            // NullPointerException before the model is read.
            val tensorId = flnNode!!.inputTensorsMap[portId]!!
            return flnModel!!.readTensorId(tensorId)
        }

        // First layer of the FLN whose DNN node is of the given kind
        fun getLayerNodeByType(flnNode: FlnNode, nodeType: DnnGraphNodePb.DnnGraphNode.NodeCase): LayerNode? {
            for (layerNode in flnNode.layerNodes) {
                // Layers are scanned in layerNodes order, so the earliest match wins; NodeCase is
                // an enum, so identity comparison equals equality.
                if (layerNode.dnnNode.nodeCase === nodeType) {
                    return layerNode
                }
            }
            return null
        }

        fun readQinfoLayerOutputByType(
            flnModel: DnnConvModel,
            flnNode: FlnNode,
            nodeType: DnnGraphNodePb.DnnGraphNode.NodeCase
        ): TensorTablePB.QInfo {
            // Throws NullPointerException when the FLN has no layer of that kind; otherwise it
            // reads the QInfo of that layer's first output tensor.
            val firstLayerInFln = getLayerNodeByType(flnNode, nodeType)!!
            val innerTensorId = firstLayerInFln.outputTensorsIdList[0]
            return flnModel.getQInfo(innerTensorId)
        }

        fun getLayerOutput(flnModel: DnnConvModel?, flnNode: FlnNode?, LayerName: String, portIdx: Int): TensorDescFlp {
            val portId = DnnConvModel.getPortId(LayerName, portIdx)
            val tensorId = flnNode!!.outputTensorsMap[portId]
            return flnModel!!.getTensorDesc(tensorId)
        }

        fun getLayerOutput(flnModel: DnnConvModel?, flnNode: FlnNode?): TensorDescFlp {
            // Both arguments must be non-null, and the model resolves the FLN's first output
            // descriptor.
            return flnModel!!.getFlnFirstOutputTensorDescFlp(flnNode!!)
        }
    }

}
