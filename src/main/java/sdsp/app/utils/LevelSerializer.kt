package sdsp.app.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.apache.logging.log4j.Level

/**
 * A log4j level as its name in the cfg json, e.g. "debug"; an unknown name is refused.
 */
object LevelSerializer : KSerializer<Level> {
    override val descriptor = PrimitiveSerialDescriptor("Level", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Level) = encoder.encodeString(value.name())

    override fun deserialize(decoder: Decoder): Level = decoder.decodeString().let {
        Level.toLevel(it, null) ?: throw IllegalArgumentException("Unknown logger level $it")
    }
}
