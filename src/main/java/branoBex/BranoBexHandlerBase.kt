/*
 * Supplies shared defaults for layer handlers and finds the handler for a given layer. To resolve
 * a layer, the code reads its runtime class's companion object, which must be a
 * UniLayerProperties, takes that companion's op name and looks it up in a fixed table of handler
 * objects. The defaults mark a handler as not forward-propagatable, not back-propagatable and not
 * keeping values and types. They also hand the output dtype straight back in backward propagation
 * and pass a single input dtype through in forward propagation. By default, each call builds a new
 * extra or decorator.
 */
package branoBex

import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance
import sdsplogger.orFail
import sdsplogger.shouldEqual
import uni.model.model.UniLayerProperties
import uni.model.model.accuracy.Dtype
import uni.model.model.uni.layer.UniLayer
import uni_extensions.layers.BranoBexHandler

/**
 * Because it is sealed, it can only be implemented within this module and package.
 */
sealed interface BranoBexHandlerBase<L : UniLayer> :
    BranoBexHandler<L> {
    override fun createExtra(): BranoBexExtra = BranoBexExtra()
    override fun decorator(branoBex: L): BranoBexDecorator<L> = BranoBexDecorator(
        branoBex
    )

    /**
     * These three flags default to false, so a handler reports true only by overriding them.
     */
    override val isBackPropagatable: Boolean get() = false
    override val isForwardPropagatable: Boolean get() = false
    override val isKeepingValuesAndTypes: Boolean get() = false
    /**
     * By default, the input at any index gets the output dtype, whatever the input dtypes were.
     */
    override fun backPropagate(
        inputIndex: Int,
        inDtypes: List<Dtype>,
        outDtype: Dtype,
        layer: UniLayer,
    ): Dtype = outDtype

    override fun forwardPropagate(
        outputIndex: Int,
        inTypes: List<Dtype>,
        layer: UniLayer,
    ): Dtype = inTypes.let {
        // A layer with zero or several inputs does not pass this check, and the message names the
        // layer, so the first input is never picked silently from a longer list.
        it.size.shouldEqual(1).orFail { "forward propagate $layer" }
        it.first()
    }

    companion object {
        // Handlers keyed by the op name of the layer they handle
        val map: Map<String, BranoBexHandler<*>> = mapOf(
            "Abs" to AbsHandler,
            "Add" to AddHandler,
            "ArgMax" to ArgMaxHandler,
            "AvgPool" to AvgPoolHandler,
            "BatchNorm" to BatchNormHandler,
            "BiasAdd" to BiasAddHandler,
            "Broadcast" to BroadcastHandler,
            "Cast" to CastHandler,
            "Clip" to ClipHandler,
            "Concat" to ConcatHandler,
            "Const" to ConstHandler,
            "Conv2D" to Conv2DHandler,
            "Conv2DTranspose" to Conv2DTransposeHandler,
            "Decode" to DecodeHandler,
            "Div" to DivHandler,
            "Equal" to EqualHandler,
            "Exp" to ExpHandler,
            "ExpandDims" to ExpandDimsHandler,
            "FullyConnected" to FullyConnectedHandler,
            "FusedBatchNorm" to FusedBatchNormHandler,
            "Gelu" to GeluHandler,
            "HardSigmoid" to HardSigmoidHandler,
            "HardSwish" to HardSwishHandler,
            "Identity" to IdentityHandler,
            "LayerNorm" to LayerNormHandler,
            "GroupNorm" to GroupNormHandler,
            "Norm" to NormHandler,
            "Matmul" to MatmulHandler,
            "MaxPool" to MaxPoolHandler,
            "Max" to MaxHandler,
            "Min" to MinHandler,
            "Mul" to MulHandler,
            "MultiClassNonMaxSuppression" to MultiClassNonMaxSuppressionHandler,
            "MultiClassNonMaxSuppressionOBB" to MultiClassNonMaxSuppressionObbHandler,
            "Neg" to NegHandler,
            "Output" to OutputHandler,
            "Pad" to PadHandler,
            "Placeholder" to PlaceholderHandler,
            "PRelu" to PReluHandler,
            "ReduceMax" to ReduceMaxHandler,
            "ReduceMean" to ReduceMeanHandler,
            "ReduceSum" to ReduceSumHandler,
            "Relu6" to Relu6Handler,
            "Relu" to ReluHandler,
            "Reshape" to ReshapeHandler,
            "Resize" to ResizeHandler,
            "Rsqrt" to RsqrtHandler,
            "Sigmoid" to SigmoidHandler,
            "Slice" to SliceHandler,
            "Softmax" to SoftmaxHandler,
            "Split" to SplitHandler,
            "SplitV" to SplitVHandler,
            "Sqrt" to SqrtHandler,
            "Squeeze" to SqueezeHandler,
            "Stack" to StackHandler,
            "StrideSlice" to StrideSliceHandler,
            "Sub" to SubHandler,
            "Swish" to SwishHandler,
            "Tanh" to TanhHandler,
            "Sin" to SinHandler,
            "Cos" to CosHandler,
            "TopK" to TopKHandler,
            "TopKGather" to TopKGatherHandler,
            "Transpose" to TransposeHandler,
            "Unstack" to UnstackHandler,
            "UpSampling2D" to UpSampling2DHandler,
            "Fused" to FusedLayerHandler,
            "Transform" to TransformLayerHandler,
            "DevNull" to DevNullLayerHandler,
        )

        /**
         * getValue throws NoSuchElementException for an op that has no entry in the table, so an
         * unknown op name fails here instead of yielding null.
         */
        private fun getHandler(op: String): BranoBexHandler<*> = map.getValue(op)

        /**
         * The JvmName avoids a JVM signature clash with the UniLayer.decorator extension below,
         * since both compile to a method that takes one UniLayer.
         */
        @JvmName("decoratorOf")
        fun decorator(layer: UniLayer) = layer.decorator()

        /**
         * This is renamed for the same reason as decoratorOf, to avoid a clash with the handler
         * extension.
         */
        @JvmName("handlerOf")
        fun handler(layer: UniLayer) = layer.handler()

        /**
         * The handler is found through the layer's runtime class, so the subclass's companion
         * supplies the op; for example, a layer whose companion op is "Relu" gets ReluHandler's
         * decorator.
         */
        fun UniLayer.decorator(): BranoBexDecorator<UniLayer> =
            getHandler(this::class).decorator(this)

        /**
         * Throws UnsupportedOperationException when the layer class has no UniLayerProperties
         * companion. The cast checks only BranoBexHandlerBase at runtime; the type argument is
         * erased.
         */
        fun UniLayer.handler(): BranoBexHandlerBase<UniLayer> =
            getHandler(this::class)

        // Resolves the handler through the op name exposed by the layer class's companion
        @Suppress("UNCHECKED_CAST")
        private fun <L : UniLayer> getHandler(kClass: KClass<out L>): BranoBexHandlerBase<L> =
            when (val companion = kClass.companionObjectInstance) {
                is UniLayerProperties -> getHandler(companion.op) as BranoBexHandlerBase<L>
                else -> throw UnsupportedOperationException(kClass.simpleName)
            }
    }
}
