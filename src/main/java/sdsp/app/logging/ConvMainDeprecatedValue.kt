package sdsp.app.logging

import java.lang.annotation.ElementType

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target

/**
 * Like ConvMainDeprecated, but deprecatedValue has no default and must be given.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
@java.lang.annotation.Target(ElementType.PARAMETER)
annotation class ConvMainDeprecatedValue(
    val deprecatedValue: String,
    val presentedName: String = "",
    val additionalInfo: String = ""
)
