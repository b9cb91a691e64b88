/*
 * Fills null constructor properties of a data class from default-value annotations on their
 * parameters. Each primary-constructor parameter is matched by name to a member property and read.
 * Null values get the annotation's value, mapped to the same-named copy parameter. Then copy runs
 * with only those overrides.
 */
package sdsp.app.utils

import kotlin.reflect.full.functions
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.KParameter
import kotlin.reflect.jvm.isAccessible

import org.apache.logging.log4j.Level

import sdsp.app.logging.ConvMainDeprecated
import sdsp.app.logging.ConvMainDeprecatedValue
import sdsp.app.logging.ConvMainExperimental

/**
 * This interface works like a [copy] function for data classes.
 * Its implementation applies default values when a parameter is left empty, the values are taken from the
 * default-value annotations of the constructor parameters, such as [DefaultValueString] or [DefaultValueInt],
 * unless [NoDefaultNeeded] is used
 */
interface DefaultManager {
   fun applyDefaults(): DefaultManager {

        val copyParams = mutableMapOf<KParameter, Any>()
        // single throws unless exactly one function is named copy.
        val copyFunction = this::class.functions.single { it.name == "copy" }
        (this::class.memberProperties.associate { it.name to it } to this::class.primaryConstructor?.parameters)
                .let {

                    it.second?.forEach { prop -> 
                        val property = it.first[prop.name]
                        // Allows private properties to be read through call.
                        property?.isAccessible = true
                        // A missing property and a null value both count as unset.
                        val paramValue = it.first[prop.name]?.call(this)
                        if (paramValue == null) {
                            // Any other annotation throws NotImplementedError. If several default
                            // annotations are present, the last one overwrites the earlier ones in
                            // copyParams.
                            prop.annotations.filter { it !is ConvMainDeprecated && it !is ConvMainExperimental && it !is ConvMainDeprecatedValue }.forEach {ann ->
                                when (ann) {
                                    is DefaultValueString -> ann.value
                                    is DefaultValueInt -> ann.value
                                    is DefaultValueBoolean -> ann.value
                                    is DefaultValueFloat -> ann.value
                                    is DefaultValueMemoryOptimizer -> ann.value
                                    is DefaultValueMemoryUnits -> ann.value
                                    is DefaultValueShort -> ann.value
                                    is DefaultValueLoggerFormat -> ann.value
                                    is DefaultValueLoggerLevel -> Level.toLevel(ann.value)
                                    is DefaultValueTarget -> ann.value
                                    is DefaultValidationLevel -> ann.value
                                    is NoDefaultNeeded -> null
                                    else -> throw NotImplementedError("This is not implemented yet")
                                }.let { value ->
                                    if (value != null) {
                                        // single throws if copy has no value parameter with this
                                        // name.
                                        val copyParameter = copyFunction.parameters.single { it.kind == KParameter.Kind.VALUE && it.name == prop.name }
                                        copyParams.put(copyParameter, value)
                                    }
                                }

                            }
                        }
                    }
                }
       // Binding the receiver to this lets copy keep current values for all parameters left out of
       // copyParams.
       val instanceParameter = copyFunction.instanceParameter!!

        val copy = copyFunction.callBy(
                mapOf(instanceParameter to this) + copyParams
        ) ?: throw Exception("something happened")
        // The cast holds because copy returns the implementing class itself.
        return (copy as DefaultManager)
   }
}
