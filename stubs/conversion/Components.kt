// Stand-in for the outside conversion framework: formats, component descriptions, components and their
// results, component makers and the registry that orders them and bridges between formats.
package conversion

import progress.model.ProgressDuration
import sdsplogger.ErrorCode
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
    fun shouldReport() = phase.reportStartEnd
}

/** How an execution or a check ended. */
enum class Status { PASSED, FAILED, SKIPPED }

val PASSED = Status.PASSED
val FAILED = Status.FAILED
val SKIPPED = Status.SKIPPED

sealed class Result {
    abstract fun passed(): Boolean
    fun failed() = !passed()
}

/** The net a step passed on. */
class SuccessfulResult(val value: Any) : Result() {
    override fun passed() = true
}

/** The start of a chain, before any step ran. */
class FirstResult : Result() {
    override fun passed() = true
}

/** How a whole run ended; a skipped run counts as passed. */
open class ExecutionResult(val actionName: String, val status: Status, val msg: String, val exitCode: Int, val exception: Throwable? = null) : Result() {
    open fun errorCode(): ErrorCode = ErrorCode.of(exitCode)
    override fun passed() = status != FAILED
}

class PassedExecution(actionName: String, name: String) : ExecutionResult(actionName, PASSED, name, 0)

class FailedResult(processName: String, exitCode: ErrorCode, description: String, exception: Throwable?) :
    ExecutionResult(processName, FAILED, description, exitCode.returnValue, exception) {
    val errorCode = exitCode
    override fun errorCode() = errorCode
}

/** How a check ended. */
class ValidationResult(val status: Status, val msg: String, private val exitCode: Int) : Result() {
    fun exitCode() = exitCode
    override fun passed() = status != FAILED
}

/** Whether two error codes are the same kind of error. */
infix fun ErrorCode.matches(other: ErrorCode) = code == other.code && returnValue == other.returnValue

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

/** Makes the component of [desc] for a task. */
abstract class ComponentMaker<E : ComponentDescription>(val desc: E) {
    abstract operator fun invoke(cfg: TaskConfig): Component
    fun register(registry: ComponentsRegistry<E>) = registry.register(this)
}

/** The range of a run: each end a description, its name or its index in the entries; null is the open end. */
class ComponentsConfig(val first: Any?, val last: Any?)

/**
 * The components of a pipeline: [entries] in run order, each with the maker registered for it.
 * A run takes the entries in its range that are no format bridge (phase Auto) and have a maker, and
 * puts before each one, and at the end, the shortest chain of bridges from the format in hand to
 * the one wanted; where no chain leads there, nothing is put.
 */
class ComponentsRegistry<E : ComponentDescription>(private val entries: List<E>, private val byName: (String) -> E) {
    private val makers = HashMap<ComponentDescription, ComponentMaker<E>>()

    fun register(maker: ComponentMaker<E>) {
        makers[maker.desc] = maker
    }

    @JvmName("registerIt")
    fun ComponentMaker<E>.register() = register(this)

    fun getComponent(desc: ComponentDescription, cfg: TaskConfig): Component =
        (makers[desc] ?: throw IllegalArgumentException("no component is registered for ${desc.name}"))(cfg)

    fun descriptionList(cfg: ComponentsConfig, source: Format, target: Format): List<E> {
        val list = mutableListOf<E>()
        var format = source
        for (e in entries.subList(index(cfg.first, 0), index(cfg.last, entries.lastIndex) + 1)) {
            if (e.phase == Phase.Auto || e !in makers) continue
            addIf(list, format, e.sourceFormat)
            list += e
            format = e.targetFormat
        }
        addIf(list, format, target)
        return list
    }

    /** Adds the shortest chain of bridges from [from] to [to], if there is one. */
    fun addIf(list: MutableList<E>, from: Format, to: Format) {
        val bridges = entries.filter { it.phase == Phase.Auto && it in makers }
        val chains = mutableMapOf(from to emptyList<E>())
        val queue = ArrayDeque(listOf(from))
        while (queue.isNotEmpty() && to !in chains) {
            val f = queue.removeFirst()
            bridges.filter { it.sourceFormat == f && it.targetFormat !in chains }.forEach {
                chains[it.targetFormat] = chains.getValue(f) + it
                queue += it.targetFormat
            }
        }
        list += chains[to].orEmpty()
    }

    fun createComponents(cfg: TaskConvertNetConfig, source: Format, target: Format): List<Component> =
        descriptionList(cfg.componentsConfig(), source, target).map { getComponent(it, cfg) }

    private fun index(end: Any?, open: Int): Int = when (end) {
        null -> open
        is String -> end.toIntOrNull() ?: entries.indexOf(byName(end))
        else -> entries.indexOf(end)
    }
}

object Shapes {
    /** A negative axis counts from the end: -1 of a rank-4 shape is 3. */
    fun getPositiveDim(shape: Shape, axis: Int) = if (axis < 0) axis + shape.rank else axis
}
