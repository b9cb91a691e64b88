/*
 * Holds one network entry of a JSON configuration: its path, tiling and memory-optimizer settings,
 * and how they become command arguments. Construction runs the init block, which rejects a file
 * that sets both persistency keys and folds the legacy negative key into inputPersistency, so
 * later code reads only inputPersistency. The with* methods apply overrides by copying, and each
 * copy reruns init and recomputes the transient fields from its own values. asArgListForConvFe
 * renders the result as flags.
 */
package sdsp.app

import java.io.File

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import sdsp.app.component.BasicComponent
import sdsp.app.logging.ConvMainDeprecated
import sdsp.app.logging.InvalidJsonFileException
import sdsp.app.utils.DefaultManager
import sdsp.app.utils.DefaultValueBoolean
import sdsp.app.utils.DefaultValueInt
import sdsp.app.utils.DefaultValueMemoryOptimizer
import sdsp.app.utils.DefaultValueShort
import sdsp.app.utils.Files
import sdsp.app.utils.NoDefaultNeeded

@Serializable
data class Network(
    val path: String,
    val ordinal: Int,
    @ConvMainDeprecated @NoDefaultNeeded
    val name: String? = null,
    @NoDefaultNeeded
    @SerialName("no-input-persistency")
    var noInputPersistency: Boolean? = null,
    @DefaultValueBoolean(true)
    @SerialName("input-persistency")
    var inputPersistency: Boolean? = null,
    @DefaultValueInt(tileCountDefaultValue)
    @SerialName("tilecount")
    val tileCount: Int? = null,
    @NoDefaultNeeded
    @SerialName("tilestart")
    val tileStart: String? = null,
    @DefaultValueShort(tileAxisDefaultValue)
    @SerialName("tileaxis")
    val tileAxis: Short? = null,
    @NoDefaultNeeded
    @SerialName("tileend")
    val tileEnd: String? = null,
    @DefaultValueMemoryOptimizer(MemoryOptimizer.NORMAL)
    @SerialName("memory-optimizer")
    val memoryOptimizer: MemoryOptimizer? = null

) : DefaultManager {
    /**
     * Set only when the legacy no-input-persistency key was present at construction; a copy passes
     * that field as null, so its flag starts false.
     */
    @Transient
    var warningNeededForNoInputPersistency = false

    /**
     * True when either tiling endpoint is given; tileCount or tileAxis alone does not bring any
     * tile flags into asArgListForConvFe.
     */
    @Transient
    val isWithTilingParams: Boolean = tileStart!=null || tileEnd!=null

    // Network name is the file name without its six-character suffix
    @Transient
    private var innerNetworkName: String = File(path).name.dropLast(6)

    init {
        if (noInputPersistency!=null) warningNeededForNoInputPersistency = true
        // Checked before the fold, because the fold clears the legacy field and the conflict could
        // no longer be seen.
        if (inputPersistency!=null && noInputPersistency!=null) {
            throw InvalidJsonFileException("You cannot use both input-persistency and no-input-persistency in the same configuration file")
        }
        // Fold the legacy no-input-persistency flag into inputPersistency
        inputPersistency = if (inputPersistency==null && noInputPersistency==null) null else inputPersistency?:true && !(noInputPersistency?:false)
        // Elvis binds tighter than &&, so the fold reads (inputPersistency ?: true) &&
        // !(noInputPersistency ?: false): no-input-persistency=true alone gives false,
        // input-persistency=false alone gives false, and neither key gives null.
        noInputPersistency = null
    }

    var networkName: String
        get() = innerNetworkName
        set(value) {
            innerNetworkName = value
        }

    /**
     * Each with* method returns this for a null argument and otherwise a copy with one field
     * replaced, so chained calls apply only the overrides that are given.
     */
    fun withInputPersistency(c: Boolean?) = when {
        c!=null -> copy(inputPersistency = c)
        else -> this
    }

    fun withTileCount(i: Int?) = when {
        i!=null -> copy(tileCount = i)
        else -> this
    }

    fun withTileStart(s: String?) = when {
        s!=null -> copy(tileStart = s)
        else -> this
    }

    fun withTileAxis(i: Short?) = when {
        i!=null -> copy(tileAxis = i)
        else -> this
    }

    fun withTileEnd(s: String?) = when {
        s!=null -> copy(tileEnd = s)
        else -> this
    }

    fun withMemoryOptimizer(m: MemoryOptimizer?) = when {
        m!=null -> copy(memoryOptimizer = m)
        else -> this
    }

    /**
     * A null inputPersistency counts as enabled, which matches its default of true. Tile flags are
     * added only when isWithTilingParams holds, and each absent tile value or memory optimizer
     * adds an empty string instead of being skipped.
     */
    fun asArgListForConvFe(inputDir: String) = BasicComponent.CommandBuilder().add("-n", Files(inputDir).fileIntegratedInBashCommand)
        .add(if (inputPersistency!=false) "--input_persistency" else "--no_input_persistency").apply {
            if (isWithTilingParams) {
                add(if (tileCount!=null) "--tilecount $tileCount" else "")
                add(if (tileStart!=null) "--tilestart $tileStart" else "")
                add(if (tileAxis!=null) "--tileaxis $tileAxis" else "")
                add(if (tileEnd!=null) "--tileend $tileEnd" else "")
            }
        }
        .add(if (memoryOptimizer!=null) "--memory-optimizer $memoryOptimizer" else "")
        .build()

    /**
     * tileCountDefaultValue and tileAxisDefaultValue are const so the annotations above can use
     * them; memoryOptimizerDefaultValue repeats the value passed directly to its annotation.
     */
    companion object {
        const val tileCountDefaultValue = 2
        const val tileAxisDefaultValue = 0.toShort()
        val memoryOptimizerDefaultValue= MemoryOptimizer.NORMAL
    }
}
