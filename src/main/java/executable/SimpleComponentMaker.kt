/*
 * Wraps a lambda as a ComponentMaker; invoking it casts the TaskConfig to TaskConvertNetConfig,
 * which throws ClassCastException for any other config type.
 */
package executable

import conversion.Component
import conversion.ComponentDescription
import conversion.ComponentMaker
import conversion.TaskConfig
import conversion.TaskConvertNetConfig

open class SimpleComponentMaker<E : ComponentDescription>(
    desc: E,
    val maker: (cfg: TaskConvertNetConfig, desc: E) -> Component,
) :
    ComponentMaker<E>(desc) {
    override operator fun invoke(cfg: TaskConfig): Component {
        return maker(cfg as TaskConvertNetConfig, desc)
    }
}
