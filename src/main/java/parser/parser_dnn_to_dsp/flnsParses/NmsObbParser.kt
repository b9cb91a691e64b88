/*
 * Turns a graph node holding one multi-class non-max-suppression OBB layer into a FlnInfoLogic of
 * type NMSOBB. checkFln decides whether a node qualifies. exec then stores the model, the node and
 * the layer proto in fields, builds a ScratchHandle, and fills one result object by calling
 * setInputs, setOutputs and setParams in that order. These setters read the stored layer and
 * scratch handle, so they only work after exec has set them; called earlier, the !! throws.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnMultiClassNonMaxSuppressionOBBPb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode
import execution_model.LayerNode

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser
import parser.parser_dnn_to_dsp.Logger
import parser.parser_dnn_to_dsp.ScratchHandle

class NmsObbParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    /**
     * Proto of the node's first layer; it is null until exec runs, and every later step
     * dereferences it with !!.
     */
    var layer: DnnMultiClassNonMaxSuppressionOBBPb.DnnMultiClassNonMaxSuppressionOBB? = null
    private var scratchHandle: ScratchHandle? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode) : Boolean {
        return FlnInfoLogic.checkFlnIsSingleLayerType(flnNode, DnnGraphNodePb.DnnGraphNode.NodeCase.NMS_OBB.toString())
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode) : FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode

        // exec does not call checkFln itself, so layerNodes must have at least one entry and that
        // entry must be a LayerNode, otherwise the index or the cast throws.
        layer = (flnNode.layerNodes[0] as LayerNode).dnnNode.nmsObb

        // Scratch goes on port 5, right after the five output ports 0 to 4 used in setOutputs.
        val scratchPortIdx = 5
        scratchHandle = ScratchHandle(flnNode, flnModel, scratchPortIdx)

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, FlnType.NMSOBB)
        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }


    override fun setInputs(flnInfoLogicPtr: FlnInfoLogic) {
        // Any RuntimeException is logged and thrown on, so no partly filled object is returned.
        try {
            val boxesPortIdx = 0
            // Each input is looked up by the layer's name and an input port: 0 for boxes, 1 for
            // scores, 2 for angles.
            flnInfoLogicPtr.setInput("boxes", getLayerInput(flnModel, flnNode, layer!!.name, boxesPortIdx))

            val scoresPortIdx = 1
            flnInfoLogicPtr.setInput("scores", getLayerInput(flnModel, flnNode, layer!!.name, scoresPortIdx))

            val anglesPortIdx = 2
            flnInfoLogicPtr.setInput("angles", getLayerInput(flnModel, flnNode, layer!!.name, anglesPortIdx))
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

            val outAnglesPortIdx = 3
            val ofmapAnglesDesc = getLayerOutput(flnModel, flnNode, layer!!.name, outAnglesPortIdx)
            flnInfoLogicPtr.setOutput("ofmapAngles", ofmapAnglesDesc)

            val outNofScoresAboveThrPortIdx = 4
            val ofmapNofScoreAboveThrDesc = getLayerOutput(flnModel, flnNode, layer!!.name, outNofScoresAboveThrPortIdx)
            flnInfoLogicPtr.setOutput("ofmapNofScoresAboveThr", ofmapNofScoreAboveThrDesc)

            // Scratch is attached last, after all five outputs, through the handle built in exec.
            scratchHandle!!.setScratch(flnInfoLogicPtr, layer!!.name)
        } catch (t: RuntimeException) {
            Logger.debug(t.message)
            throw t
        }
    }

    /**
     * Copies the three thresholds from the proto under shorter keys, for example iouThresh becomes
     * iouThd; unlike the port setters this has no try block, so a failure here propagates without
     * being logged.
     */
    private fun setParams(flnInfoLogicPtr: FlnInfoLogic){
        flnInfoLogicPtr.setParam("iouThd", layer!!.iouThresh)
        flnInfoLogicPtr.setParam("scoreThd", layer!!.scoreThresh)
        flnInfoLogicPtr.setParam("maxTotalBoxes", layer!!.maxTotalSize)
    }

}
