package parser.parser_dnn_to_dsp

import dsp.common.Calc
import dsp.common.tensorflp.TensorDescFlp

import execution_model.FlnNode
import execution_model.LayerNode

object CopyTypes {

    /**
     *   return true if is Model Node is Reshape Layer and can be represented as Copy.
     *   return false otherwise.
     */
    fun isReshapeCopy(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val inDesc = flnModel.getFlnFirstInputTensorDescFlp(flnNode)
        // Only the first layer node is read, and it must be a LayerNode, otherwise the cast
        // throws.
        val layerName = (flnNode.layerNodes[0] as LayerNode).dnnNode.reshape.name
        val outDesc = FlnParser.getLayerOutput(flnModel, flnNode, layerName, 0)

        // Dropping size-1 dimensions lets [1,4,1,8] and [4,8] compare as equal shapes.
        val inShapeNoOnes = getShapeWithoutOnes(inDesc.shape)
        val outShapeNoOnes = getShapeWithoutOnes(outDesc.shape)

        val equalShape: Boolean = inShapeNoOnes == outShapeNoOnes

        if (equalShape)
            return true

        // otherwise look for an input dimension and an output dimension of the same size
        // whose products of the dimensions before and after them are equal as well
        var beforeProductIn = Calc.getProdectOfBeforeDimsPerDim(inShapeNoOnes)
        var afterProductIn = Calc.getProdectOfAfterDimsPerDim(inShapeNoOnes)
        var beforeProductOut = Calc.getProdectOfBeforeDimsPerDim(outShapeNoOnes)
        var afterProductOut = Calc.getProdectOfAfterDimsPerDim(outShapeNoOnes)

        // For example, [2,3,4] to [6,4] matches on the 4, since its before-products (6) and
        // after-products (1) agree. An all-ones shape becomes empty, so it can only match through
        // the equality check above.
        for (inIndex in beforeProductIn.indices) {
            for (outIndex in beforeProductOut.indices) {
                if (outShapeNoOnes[outIndex] == inShapeNoOnes[inIndex] &&
                        beforeProductOut[outIndex] == beforeProductIn[inIndex] &&
                        afterProductOut[outIndex] == afterProductIn[inIndex])
                    return true
            }
        }
        return false
    }

    /**
     * method returns list constructed from argument parameter, without all elements equal to 1
     * @param origShape  - input shape
     */
    private fun getShapeWithoutOnes(origShape: List<Int>): List<Int> {
        val sizesWithoutOneIn = ArrayList(origShape)
        while (sizesWithoutOneIn.remove(1));
        return sizesWithoutOneIn
    }

    /**
     * method returns true if the first input and the first output of the node
     * have equal shape, prePad and postPad, returns false otherwise.
     *
     * @param  flnModel - model, containing the node under consideration
     * @param flnNode  - the node under consideration
     */
    fun isSliceCopy(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        //in Slice input and output not only shape are equal, but also prePad / postPad
        val inDesc = flnModel.getFlnFirstInputTensorDescFlp(flnNode)
        val outDesc = flnModel.getFlnFirstOutputTensorDescFlp(flnNode)
        return (inDesc.shape == outDesc.shape
                && inDesc.postPad == outDesc.postPad
                && inDesc.prePad == outDesc.prePad)
    }

    /**
     * returns true if the first input and the first output of the node
     * have equal number of bits, signedness and ML, returns false otherwise.
     */
    fun isCastCopy(flnModel: DnnConvModel, flnNode: FlnNode): Boolean {
        val inDesc = flnModel.getFlnFirstInputTensorDescFlp(flnNode)
        val outDesc = flnModel.getFlnFirstOutputTensorDescFlp(flnNode)
        // Shape is not compared here; only the bit width, signedness and ML must agree.
        return (inDesc.nBits == outDesc.nBits
                && inDesc.unsigned == outDesc.unsigned
                && inDesc.ml == outDesc.ml)
    }
}
