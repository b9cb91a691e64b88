/*
 * Turns a node made of one average-pool layer into an FlnInfoLogic of type AvgPool, and rejects
 * pools that cover the whole input. Both checkFln and exec read the layer into the shared layer
 * field, and setParams depends on exec having set it. exec records the inputs and outputs through
 * the FlnParser helpers, then copies the 2D kernel, stride and padding settings as parameters.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnAvgPoolPb
import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import const_names.flns.AvgPoolNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class AvgPoolParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    private var layer: DnnAvgPoolPb.DnnAvgPool? = null


    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val containAvgPool =
            FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.AVG_POOL.toString());
        return containAvgPool && !isGlobalAvgPool(flnModel, flnNode);
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel;
        this.flnNode = flnNode;
        // Assigned before setParams, which dereferences layer with !! and would throw if it were
        // still null.
        layer = flnNode.layerNodes[0].dnnNode.avgPool;
        val flnInfoLogicPtr = FlnInfoLogic(flnNode, getFlnType());
        setInputOrConst(flnInfoLogicPtr, this.layer!!.name);
        setOutputs(flnInfoLogicPtr);
        setParams(flnInfoLogicPtr);
        return flnInfoLogicPtr;
    }

    private fun getFlnType(): FlnType {
        return FlnType.AvgPool;

    }

    /**
     * Each cfg2D field is stored under its AvgPoolNames key; the zp keys take the four paddings in
     * top, bottom, left, right order.
     */
    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        flnInfoLogicPtr.setParam(AvgPoolNames.strideH, this.layer!!.cfg2D.sh);
        flnInfoLogicPtr.setParam(AvgPoolNames.strideW, this.layer!!.cfg2D.sw);
        flnInfoLogicPtr.setParam(AvgPoolNames.kernelH, this.layer!!.cfg2D.kh);
        flnInfoLogicPtr.setParam(AvgPoolNames.kernelW, this.layer!!.cfg2D.kw);
        flnInfoLogicPtr.setParam(AvgPoolNames.zpHTop, this.layer!!.cfg2D.phUp);
        flnInfoLogicPtr.setParam(AvgPoolNames.zpHLow, this.layer!!.cfg2D.phDown);
        flnInfoLogicPtr.setParam(AvgPoolNames.zpWLeft, this.layer!!.cfg2D.pwLeft);
        flnInfoLogicPtr.setParam(AvgPoolNames.zpWRight, this.layer!!.cfg2D.pwRight);
    }


    // A global avg pool has a kernel covering the whole input and yields a 1x1 output.
    protected fun isGlobalAvgPool(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val ofmapShape = flnModel.getFlnFirstOutputTensorDescFlp(flnNode).shape;
        val ifmapShape = flnModel.getFlnFirstInputTensorDescFlp(flnNode).shape;
        // Also overwrites the shared layer field as a side effect, so calling checkFln sets it
        // before exec does.
        layer = flnNode.layerNodes[0].dnnNode.avgPool;

        val kH = layer!!.cfg2D.kh;
        val kW = layer!!.cfg2D.kw;
        // Shape indices 0 and 1 are taken as height and width for both tensors. Example: a 7x7
        // input, a 7x7 kernel and a 1x1 output give true; the same input with a 3x3 kernel gives
        // false.
        val inH = ifmapShape[0];
        val inW = ifmapShape[1];
        val outH = ofmapShape[0];
        val outW = ofmapShape[1];
        return outH == 1 && outW == 1 && kH == inH && kW == inW;
    }
}
