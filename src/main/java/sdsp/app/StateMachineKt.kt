@file:JvmName("StateMachineKt")

package sdsp.app

/**
 * The JvmName gives Java callers the class name StateMachineKt.
 */
const val suffixStr = "suffix"
