/*
 * Turns a single max-pooling node of the DNN graph into an FLN description for the DSP. exec
 * stores the protobuf layer and fills one FlnInfoLogic through setInputs and setOutputs. It then
 * adds the pooling window settings taken from the layer's 2D config, and no scratch buffer is
 * attached.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnMaxPoolPb

import const_names.flns.MaxPoolingNames

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class MaxPoolingParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    var layer: DnnMaxPoolPb.DnnMaxPool? = null
    val flnType = FlnType.MaxPooling
    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.MAX_POOL.toString()
        )
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode
        // This must be set before setParams, which dereferences layer with !!, and only the first
        // layer node is read.
        this.layer = flnNode.layerNodes[0].dnnNode.maxPool

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    /**
     * Copies the 2D config one to one: the vertical and horizontal stride, the kernel height and
     * width, then the padding above, below, left and right.
     */
    private fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        flnInfoLogicPtr.setParam(MaxPoolingNames.strideH, this.layer!!.cfg2D.sh)
        flnInfoLogicPtr.setParam(MaxPoolingNames.strideW, this.layer!!.cfg2D.sw)
        flnInfoLogicPtr.setParam(MaxPoolingNames.kernelH, this.layer!!.cfg2D.kh)
        flnInfoLogicPtr.setParam(MaxPoolingNames.kernelW, this.layer!!.cfg2D.kw)
        flnInfoLogicPtr.setParam(MaxPoolingNames.zpHTop, this.layer!!.cfg2D.phUp)
        flnInfoLogicPtr.setParam(MaxPoolingNames.zpHLow, this.layer!!.cfg2D.phDown)
        flnInfoLogicPtr.setParam(MaxPoolingNames.zpWLeft, this.layer!!.cfg2D.pwLeft)
        flnInfoLogicPtr.setParam(MaxPoolingNames.zpWRight, this.layer!!.cfg2D.pwRight)
    }
}
