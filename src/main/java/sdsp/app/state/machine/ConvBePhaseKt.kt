@file:JvmName("ConvBePhaseKt")

package sdsp.app.state.machine

import message.IMessage
import sdsp.app.FilterPattern

/**
 * Message code that triggers the aggressive-memory retry in ConvBePhase.
 */
const val InsufficientCfgMemoryErrorCode = "ICFGMCBE"

val filterInsufficientCfgMemoryError = FilterPattern({ msg: IMessage -> msg.code == InsufficientCfgMemoryErrorCode }, true)
