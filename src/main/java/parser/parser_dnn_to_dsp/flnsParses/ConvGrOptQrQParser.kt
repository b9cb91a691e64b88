/*
 * Decides whether a convolution node can take the ConvGrOptQReluQ path on the LYNX hardware
 * description; when it can, it reports that type and inherits the rest of the conversion from
 * ConvGrQrQParser. checkFln rejects any other hardware first, then nodes without a conv layer. It
 * then requires a depthwise grouped 3x3 or 5x5 kernel with dilation 1, plus operands that are both
 * 4-bit or both 8-bit.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb

import dsp.common.chip.HwDescName
import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic
import dsp.logic.LogicModel

import execution_model.FlnNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

open class ConvGrOptQrQParser : ConvGrQrQParser(), FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode : FlnNode?      = null

    override fun  checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val isConv    = FlnInfoLogic.isFlnContainLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.CONV2D.toString())

        if (LogicModel.hwDescNameGlobal != HwDescName.LYNX) {
            return false
        }
        return when(isConv) {
            // The && stops early, so bit widths are read only when the kernel shape test passes.
            true  -> isDW3x3Or5x5(flnModel, flnNode) && isNbitsSupported(flnModel, flnNode)
            false -> false
        }
    }

    private fun isDW3x3Or5x5(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val weightsPortIdx = 1
        val layerName      = flnNode.layerNodes[0].dnnNode.conv2D.name
        val coeffDesc      = FlnParser.getLayerConst(flnModel, flnNode, layerName ,weightsPortIdx).desc
        // The weights' physical shape is read as kh, kw and input channels per group. A missing
        // descriptor or shape gives 0, which fails every test below.
        val kh             = coeffDesc?.physicalShape?.get(0) ?: 0
        val kw             = coeffDesc?.physicalShape?.get(1) ?: 0
        val cinPerGroup    = coeffDesc?.physicalShape?.get(2) ?: 0
        val isGrConv       = flnNode.layerNodes[0].dnnNode.conv2D.group != 1
        val is3x3          = kh == 3 && kw == 3
        val is5x5          = kh == 5 && kw == 5
        val isDW           = cinPerGroup == 1
        val isDilation1    = flnNode.layerNodes[0].dnnNode.conv2D.rateH == 1 && flnNode.layerNodes[0].dnnNode.conv2D.rateW == 1
        return (is3x3 || is5x5) && isDW && isGrConv && isDilation1
    }

    private fun isNbitsSupported(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val ifmapPortIdx   = 0
        val weightsPortIdx = 1
        val layerName      = flnNode.layerNodes[0].dnnNode.conv2D.name
        val coeffDesc      = FlnParser.getLayerConst(flnModel, flnNode, layerName ,weightsPortIdx).desc
        val ifmapDesc      = FlnParser.getLayerInput(flnModel, flnNode, layerName, ifmapPortIdx)

        // Input and weights must share a width: 4 and 4 or 8 and 8 pass, while 8-bit weights with
        // a 4-bit input fail, as does a null descriptor.
        val is4x4Bits      = coeffDesc?.nBits == 4 && ifmapDesc?.nBits == 4
        val is8x8Bits      = coeffDesc?.nBits == 8 && ifmapDesc?.nBits == 8
        return is4x4Bits || is8x8Bits
    }

    override val flnType: FlnType
        get() = FlnType.ConvGrOptQReluQ
}
