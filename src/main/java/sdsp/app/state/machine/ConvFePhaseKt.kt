package sdsp.app.state.machine

import java.io.File
import java.security.MessageDigest

import message.Severity

import sdsp.app.FilterPattern

const val InsufficientMemoryErrorCode = "ISM"

/**
 * "ISMA" starts with "ISM"; only exact equality tells them apart.
 */
const val InsufficientMemoryAllocatorErrorCode = "ISMA"

val filterInsufficientMemoryError = FilterPattern({ msg ->
    msg.code == InsufficientMemoryErrorCode
}, decision = true)

val filterAllError = FilterPattern({ msg ->
    msg.severity == Severity.ERROR
}, decision = true)

/**
 * The whole file is read into memory.
 */
internal fun File.toMD5(): String {
    val bytes = this.readBytes()
    val md = MessageDigest.getInstance("MD5")
    val digest = md.digest(bytes)
    return digest.toHex()
}

internal fun ByteArray.toHex(): String {
    // Two lowercase hex digits per byte, so 32 characters for MD5.
    return joinToString("") { "%02x".format(it) }
}
