package parser.parser_dnn_to_dsp

import dsp.common.tensorflp.TensorDescFlp
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

/**
 * scratchPortIdx picks which output port of the layer carries the scratch tensor.
 */
class ScratchHandle(private val flnNode: FlnNode, private val flnModel: DnnConvModel,
                    private val scratchPortIdx: Int) {

    // Sets the scratch tensor for the FlnInfoLogic object.
    fun setScratch(flnInfoLogicPtr: FlnInfoLogic, layerName : String) {
        // Get the port ID for the given scratch port index
        val portId = DnnConvModel.getPortId(layerName, scratchPortIdx)
        // Get the tensor ID associated with the port ID from the FlnNode's output tensors map
        val tensorID = flnNode.outputTensorsMap[portId] as String
        // Get the tensor description for the tensor ID from the FlnModel
        val scratchDesc: TensorDescFlp = flnModel.getTensorDesc(tensorID)
        // Scratch is always described as 8-bit with a single multiplier of 1.0, whatever the model
        // gave. The String cast above throws if no tensor is mapped to the port.
        scratchDesc.nBits = 8 //set nbits to 8
        scratchDesc.ml = mutableListOf(1.0)

        // Set the scratch tensor in the FlnInfoLogic object
        flnInfoLogicPtr.setOutput("scratch", scratchDesc)
    }
}
