package sdsp.app.logging

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target

/**
 * Parameter-only marker kept at runtime, matching ConvMainDeprecated's targets and retention.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.PARAMETER)
annotation class ConvMainExperimental(
    val presentedName: String = "",
    val additionalInfo: String = ""
)
