/*
 * Converts a single reduce-style layer (mean, sum, max or norm) into an FlnInfoLogic of type
 * Reduce. checkFln tests the node and also caches all four typed layer views from its first layer,
 * and exec does not refresh them. So setParams sees the right dims only when checkFln ran on the
 * same node before exec. funcName picks the operation from the node each time it is read, and
 * setParams uses it to choose which cached layer supplies dims and keepDims.
 */
package parser.parser_dnn_to_dsp.flnsParses

import altair.flnLayer.model.pb.graph.DnnGraphNodePb
import altair.flnLayer.model.pb.graph.DnnNormPb
import altair.flnLayer.model.pb.graph.DnnReduceMaxPb
import altair.flnLayer.model.pb.graph.DnnReduceMeanPb
import altair.flnLayer.model.pb.graph.DnnReduceSumPb

import dsp.common.enums.FlnType
import dsp.logic.FlnInfoLogic

import execution_model.FlnNode

import java.util.ArrayList

import parser.parser_dnn_to_dsp.DnnConvModel
import parser.parser_dnn_to_dsp.FlnParser

class ReduceSumParser : FlnParser {
    override var flnModel: DnnConvModel? = null
    override var flnNode: FlnNode? = null
    /**
     * Set only by checkFln; exec and setParams read these fields without reassigning them.
     */
    private var reduceSumLayer: DnnReduceSumPb.DnnReduceSum? = null
    private var reduceMeanLayer: DnnReduceMeanPb.DnnReduceMean? = null
    private var reduceMaxLayer: DnnReduceMaxPb.DnnReduceMax? = null
    private var normLayer: DnnNormPb.DnnNorm? = null

    override fun checkFln(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        var containReduceMean = FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNodePb.DnnGraphNode.NodeCase.REDUCE_MEAN.toString()
        )

        // Taken for every node, whichever case matched. Reading an unset protobuf oneof message
        // case returns its default instance, so all four fields are non-null after checkFln. An
        // empty layerNodes makes this index throw.
        reduceMeanLayer = flnNode.layerNodes[0].dnnNode.reduceMean

        var containReduceSum = FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNodePb.DnnGraphNode.NodeCase.REDUCE_SUM.toString()
        )

        reduceSumLayer = flnNode.layerNodes[0].dnnNode.reduceSum

        var containReduceMax= FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNodePb.DnnGraphNode.NodeCase.REDUCE_MAX.toString()
        )

        reduceMaxLayer = flnNode.layerNodes[0].dnnNode.reduceMax

        var containNorm = FlnInfoLogic.checkFlnIsSingleLayerType(
            flnNode,
            DnnGraphNodePb.DnnGraphNode.NodeCase.NORM.toString()
        )

        normLayer = flnNode.layerNodes[0].dnnNode.norm

        // True when the node is any one of the four kinds.
        return (containReduceMean || containReduceSum || containReduceMax || containNorm)
    }

    override fun exec(flnModel: DnnConvModel, flnNode: FlnNode): FlnInfoLogic {
        this.flnModel = flnModel
        this.flnNode = flnNode

        val flnInfoLogicPtr = FlnInfoLogic(flnNode, flnType)

        setInputs(flnInfoLogicPtr)
        setOutputs(flnInfoLogicPtr)
        setParams(flnInfoLogicPtr)

        return flnInfoLogicPtr
    }

    val funcName: String
        get(){
             // Checks run in the order Mean, Sum, Max, L2Norm, and the first match wins. The
             // getter recomputes this on every read, so setParams repeats the checks up to five
             // times.
             return if(FlnInfoLogic.checkFlnIsSingleLayerType(
                    flnNode!!,
                    DnnGraphNodePb.DnnGraphNode.NodeCase.REDUCE_MEAN.toString()
                ) ){
                 "Mean"
            }else  if(FlnInfoLogic.checkFlnIsSingleLayerType(
                    flnNode!!,
                    DnnGraphNodePb.DnnGraphNode.NodeCase.REDUCE_SUM.toString()
                ) ){
                "Sum"
            } else  if(FlnInfoLogic.checkFlnIsSingleLayerType(
                    flnNode!!,
                    DnnGraphNodePb.DnnGraphNode.NodeCase.REDUCE_MAX.toString()
                ) ){
                "Max"
            } else if(FlnInfoLogic.checkFlnIsSingleLayerType(
                    flnNode!!,
                    DnnGraphNodePb.DnnGraphNode.NodeCase.NORM.toString()
                ) ){
                "L2Norm"
            }else{
                // assert only fires when JVM assertions are enabled. Otherwise the getter returns
                // an empty string, setParams matches no branch, and only funcName is written.
                assert(false) { "Not supported flnType" }
                ""
            }
        }

    fun setParams(flnInfoLogicPtr: FlnInfoLogic) {
        when{
            funcName == "Mean" ->{
                // Passing dims through a HashSet drops duplicates, so dims [1,1,2] become two
                // entries. The list order then follows set iteration rather than the layer's
                // order.
                flnInfoLogicPtr.setParam("DimsListName", ArrayList(reduceMeanLayer!!.dimsList.toHashSet()))
                flnInfoLogicPtr.setParam("keepDims", reduceMeanLayer!!.keepDims)
            }
            funcName == "Sum" ->{
                flnInfoLogicPtr.setParam("DimsListName", ArrayList(reduceSumLayer!!.dimsList.toHashSet()))
                flnInfoLogicPtr.setParam("keepDims", reduceSumLayer!!.keepDims)
            }
            funcName == "Max" ->{
                flnInfoLogicPtr.setParam("DimsListName", ArrayList(reduceMaxLayer!!.dimsList.toHashSet()))
                flnInfoLogicPtr.setParam("keepDims", reduceMaxLayer!!.keepDims)
            }
            funcName == "L2Norm" ->{
                flnInfoLogicPtr.setParam("DimsListName", ArrayList(normLayer!!.dimsList.toHashSet()))
                flnInfoLogicPtr.setParam("keepDims", normLayer!!.keepDims)
            }
        }
        flnInfoLogicPtr.setParam("funcName", funcName)
    }

    val flnType: FlnType = FlnType.Reduce
}
