package sdsp.app.logging

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target

/**
 * Kept at runtime so reflection can find it on parameters.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.PARAMETER)
annotation class ConvMainDeprecated(
    val presentedName: String = "",
    val additionalInfo: String = ""
)
