/*
 * Holds one executable's defaults (logger context, first and last component, component registry)
 * and resolves the target format, preferring the override over the last component's format.
 */
package executable

import conversion.ComponentDescription
import conversion.ComponentsRegistry
import conversion.Format
import conversion.fe.FeComponent

class ConvFeExecutableSetup(
    val defaultLoggerContext: String,
    val defaultFirstComponent: ComponentDescription,
    val defaultLastComponent: ComponentDescription,
    private val overrideTargetFormat: Format? = null,
    val components: ComponentsRegistry<FeComponent> = ConvFeMain.globalComponentsRegistry
) {
    fun targetFormat() = overrideTargetFormat ?: defaultLastComponent.targetFormat
}
