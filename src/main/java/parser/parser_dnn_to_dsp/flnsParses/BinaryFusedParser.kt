/*
 * Builds an FlnInfoLogic of type BinaryFused from a node that fuses a Mul layer and an Add layer
 * in either order. exec first records the order as the binaryFusedTypeName parameter, then reads
 * it back to decide which layer comes first and which comes last. The three operands come from the
 * two layers, and each is stored as a constant or as a tensor input according to its constFlag.
 * The output is taken from the last layer.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.flns.BinaryFusedNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class BinaryFusedParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val isAdd =
            FlnInfoLogic.isFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.ADD.toString());
        val isMul =
            FlnInfoLogic.isFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.MUL.toString());
        // Only presence is checked, not count or position, so any node with at least one Add layer
        // and one Mul layer is accepted.
        return isAdd && isMul;
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel;
        this.flnNode = flnNode;
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.BinaryFused);
        setParams(flnInfoLogicPtr, flnNode);

        // setParams always writes either MulAdd or AddMul, so one branch below always runs; the !!
        // relies on setParams having been called first.
        val order = flnInfoLogicPtr.getParam("binaryFusedTypeName")!!.string;
        if (order == "MulAdd") {
            val mulLayer = flnNode.layerNodes[0].dnnNode.mul;
            // The second layer is taken as the last one in the node. Example: layers [Mul, Add]
            // give MulAdd, with Mul at index 0 and Add at index 1.
            val addLayer = flnNode.layerNodes[flnInfoLogicPtr.layersOfFln.size - 1].dnnNode.add;
            setInputs(flnInfoLogicPtr, mulLayer.name, addLayer.name);
            setOutputs(flnInfoLogicPtr, addLayer.name)
        } else if (order == "AddMul") {
            val addLayer = flnNode.layerNodes[0].dnnNode.add;
            val mulLayer = flnNode.layerNodes[flnInfoLogicPtr.layersOfFln.size - 1].dnnNode.mul;
            setInputs(flnInfoLogicPtr, addLayer.name, mulLayer.name);
            setOutputs(flnInfoLogicPtr, mulLayer.name);
        }
        return flnInfoLogicPtr;
    }

    // Records whether the fused node starts with the Add or with the Mul layer.
    private fun setParams(flnInfoLogicPtr: FlnInfoLogic, flnNode: FlnNode) {
        val isAddFirst = FlnInfoLogic.checkFlnStartWithLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.ADD.toString());
        if (isAddFirst) {
            flnInfoLogicPtr.setParam("binaryFusedTypeName", "AddMul")
        } else {
            flnInfoLogicPtr.setParam("binaryFusedTypeName", "MulAdd")
        }
    }

    /**
     * Operands 0 and 1 are ports 0 and 1 of the first layer. Operand 2 is port 1 of the second
     * layer, and that layer's port 0 is not read here.
     */
    private fun setInputs(flnInfoLogicPtr: FlnInfoLogic, layerName1: String, layerName2: String) {
        val desc0 = FlnParser.getLayerInput(this.flnModel!!, this.flnNode!!, layerName1, 0);
        if (desc0.constFlag) {
            flnInfoLogicPtr.setConst(BinaryFusedNames.input0Name, FlnParser.getLayerConst(this.flnModel!!, this.flnNode!!, layerName1, 0))
        } else {
            flnInfoLogicPtr.setInput(BinaryFusedNames.input0Name, desc0);
        }
        val desc1 = FlnParser.getLayerInput(this.flnModel!!, this.flnNode!!, layerName1, 1);
        if(desc1.constFlag){
            flnInfoLogicPtr.setConst(BinaryFusedNames.input1Name,FlnParser.getLayerConst(this.flnModel!!,this.flnNode!!,layerName1,1))
        }else{
            flnInfoLogicPtr.setInput(BinaryFusedNames.input1Name, desc1)
        }
        val desc2 = FlnParser.getLayerInput(this.flnModel!!, this.flnNode!!, layerName2, 1)
        if(desc2.constFlag){
            flnInfoLogicPtr.setConst(BinaryFusedNames.input2Name,FlnParser.getLayerConst(this.flnModel!!,this.flnNode!!,layerName2,1))
        }else{
            flnInfoLogicPtr.setInput(BinaryFusedNames.input2Name, desc2)
        }
    }

    private fun setOutputs(flnInfoLogicPtr: FlnInfoLogic, layerName: String) {
        val desc0 = FlnParser.getLayerOutput(this.flnModel!!, this.flnNode!!, layerName, 0);
        flnInfoLogicPtr.setOutput(BinaryFusedNames.outputName, desc0);
    }

}
