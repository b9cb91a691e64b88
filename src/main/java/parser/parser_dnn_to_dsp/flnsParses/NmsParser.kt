/*
 * Builds a FlnInfoLogic of type NMS from a graph node whose single layer is a multi-class
 * non-max-suppression layer. It follows the same flow as NmsObbParser: checkFln filters nodes,
 * exec stores the model, node and layer and creates a scratch handle, then setInputs, setOutputs
 * and setParams fill one result object in that order. It takes no angles input, and output port 3
 * carries indices where NmsObbParser puts angles.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnMultiClassNonMaxSuppressionPb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode
import execution_model.LayerNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.Logger
import parser.parser_dnn_to_dsp.ScratchHandle

class NmsParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    /**
     * Null until exec reads it from the first layer node; setInputs, setOutputs and setParams all
     * dereference it with !!, so they must run after exec.
     */
    var layer: DnnMultiClassNonMaxSuppressionPb.DnnMultiClassNonMaxSuppression? = null
    private var scratchHandle: ScratchHandle? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode) : Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.NMS.toString())
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode) : FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode

        // exec does not run checkFln itself, so layerNodes[0] must exist and be a LayerNode, or
        // this line throws.
        layer = (flnNode.layerNodes[0] as LayerNode).dnnNode.nms

        val scratchPortIdx = 5
        scratchHandle = ScratchHandle(flnNode, flnModel, scratchPortIdx)

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.NMS)
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }


    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        // Any RuntimeException is logged and thrown on.
        try {
            val boxesPortIdx = 0
            // Inputs come only from the layer's ports 0 (boxes) and 1 (scores).
            flnInfoLogicPtr.setInput("boxes", getLayerInput(flnModel, flnNode, layer!!.name, boxesPortIdx))

            val scoresPortIdx = 1
            flnInfoLogicPtr.setInput("scores", getLayerInput(flnModel, flnNode, layer!!.name, scoresPortIdx))
        } catch (t: RuntimeException) {
            Logger.debug(t.message)
            throw t
        }
    }

    override fun setOutputs(flnInfoLogicPtr: FlnInfoLogic) {
        try {
            val outBoxesPortIdx = 0
            val ofmapBoxesDesc = getLayerOutput(flnModel, flnNode, layer!!.name, outBoxesPortIdx)
            flnInfoLogicPtr.setOutput("ofmapBoxes", ofmapBoxesDesc)

            val outScoresPortIdx = 1
            val ofmapScoresDesc = getLayerOutput(flnModel, flnNode, layer!!.name, outScoresPortIdx)
            flnInfoLogicPtr.setOutput("ofmapScore", ofmapScoresDesc)

            val outClassesPortIdx = 2
            val ofmapClassesDesc = getLayerOutput(flnModel, flnNode, layer!!.name, outClassesPortIdx)
            flnInfoLogicPtr.setOutput("ofmapClasses", ofmapClassesDesc)

            // Port 3 holds indices here; ports 0 to 4 are all outputs, which is why scratch uses
            // port 5.
            val outIndicesPortIdx = 3
            val ofmapIndicesDesc = getLayerOutput(flnModel, flnNode, layer!!.name, outIndicesPortIdx)
            flnInfoLogicPtr.setOutput("ofmapIndices", ofmapIndicesDesc)

            val outNofScoresAboveThrPortIdx = 4
            val ofmapNofScoreAboveThrDesc = getLayerOutput(flnModel, flnNode, layer!!.name, outNofScoresAboveThrPortIdx)
            flnInfoLogicPtr.setOutput("ofmapNofScoresAboveThr", ofmapNofScoreAboveThrDesc)


            // Runs only after every output is set; the handle comes from exec, so if exec has not
            // run, the !! throws and the error is logged.
            scratchHandle!!.setScratch(flnInfoLogicPtr, layer!!.name)

        } catch (t: RuntimeException) {
            Logger.debug(t.message)
            throw t
        }
    }

    private fun setParams(flnInfoLogicPtr: FlnInfoLogic){
        // Proto field names map to shorter param keys: iouThresh to iouThd, scoreThresh to
        // scoreThd, maxTotalSize to maxTotalBoxes.
        flnInfoLogicPtr.setParam("iouThd", layer!!.iouThresh)
        flnInfoLogicPtr.setParam("scoreThd", layer!!.scoreThresh)
        flnInfoLogicPtr.setParam("maxTotalBoxes", layer!!.maxTotalSize)
    }

}
