// Stand-in for the outside conversion framework: formats, component descriptions, components and their results.
package conversion

import java.io.File
import progress.model.ProgressDuration
import uni.model.model.uni.layer.Shape

/** What a component takes or gives. */
enum class Format { UniModelFile, NnGraph, LayerNet, FlnNet, NetWithScheduling, NetWithAllocations, FlnModelFile }

/** How much is checked along the way, least first. */
enum class ValidationLevel { STANDARD, HIGH, MAX }

/** A stage of the pipeline; the start and end of each stage but Auto (format bridges) are reported. */
enum class Phase(val duration: ProgressDuration) {
    Init(ProgressDuration.INSTANT), Replace(ProgressDuration.STANDARD), Fln(ProgressDuration.STANDARD),
    Memory(ProgressDuration.ENDLESS), Link(ProgressDuration.SHORT), Auto(ProgressDuration.INSTANT), Deconvert(ProgressDuration.SHORT);

    val reportStartEnd get() = this != Auto
}

/** One step of the pipeline: its stage and the formats it takes and gives. */
interface ComponentDescription {
    val name: String
    val phase: Phase
    val sourceFormat: Format
    val targetFormat: Format
    fun shouldReport() = phase != Phase.Auto
}

sealed class Result {
    abstract fun passed(): Boolean
    fun failed() = !passed()
}

/** The net a step passed on. */
class SuccessfulResult(val value: Any) : Result() {
    override fun passed() = true
}

/** Typed access to the value of a result of [format]. */
class FormatCast<T>(val format: Format) {
    @Suppress("UNCHECKED_CAST")
    fun cast(step: SuccessfulResult) = step.value as T
}

abstract class Component(val desc: ComponentDescription) {
    abstract fun execute(previousStep: SuccessfulResult): Result
    open fun sourceFormat() = desc.sourceFormat
    open fun targetFormat() = desc.targetFormat
    fun shouldReport() = desc.shouldReport()
}

/** A step from an [S] to a [T]. */
abstract class StandardComponent<S, T : Any>(desc: ComponentDescription, private val source: FormatCast<S>, private val target: FormatCast<T>) :
    Component(desc) {
    abstract fun execute(source: S): T
    override fun execute(previousStep: SuccessfulResult): Result = SuccessfulResult(execute(source.cast(previousStep)))
    override fun sourceFormat() = source.format
    override fun targetFormat() = target.format
}

/** A check of an [S] that passes it on. */
abstract class StandardValidator<S : Any>(desc: ComponentDescription, cast: FormatCast<S>) : StandardComponent<S, S>(desc, cast, cast)

/** The settings of one network's conversion. */
interface TaskConvertNetConfig {
    fun netName(): String
    fun outputDir(): File
    fun validationLevel(): ValidationLevel
    fun createGraphVis(): Boolean
}

object Shapes {
    /** A negative axis counts from the end: -1 of a rank-4 shape is 3. */
    fun getPositiveDim(shape: Shape, axis: Int) = if (axis < 0) axis + shape.rank else axis
}
