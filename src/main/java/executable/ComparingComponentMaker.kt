/*
 * Builds a component that runs two alternative chains for the same conversion and compares their
 * results, with an optional custom comparison. Each chain centers on one maker's component.
 * Registry components may be added before and after it so that the chain spans this descriptor's
 * source and target formats.
 */
package executable

import conversion.Component
import conversion.ComponentMaker
import conversion.ComponentsRegistry
import conversion.NetConfig
import conversion.TaskConfig
import conversion.fe.FeComponent

class ComparingComponentMaker(desc: FeComponent,
                              val first: ComponentMaker<FeComponent>,
                              val second: ComponentMaker<FeComponent>,
                              private val registry: ComponentsRegistry<FeComponent>,
                              private val customCompare: ((Any?, Any?) -> Boolean)? = null
) : ComponentMaker<FeComponent>(desc) {

    /**
     * registry.addIf may add a descriptor to bridge this descriptor's source format to c1's source
     * format, and another to bridge c1's target format to this target.
     */
    private fun chain(cfg: TaskConfig, maker: ComponentMaker<FeComponent>): List<Component> {
        val c1 = maker(cfg)
        val list = mutableListOf<FeComponent>()
        registry.addIf(list, desc.sourceFormat, c1.sourceFormat())
        list.add(c1.desc as FeComponent)
        registry.addIf(list, c1.targetFormat(), desc.targetFormat)
        // The identity check reuses the c1 instance already built instead of asking the registry
        // for a new one.
        return list.map { if (it === c1.desc) c1 else registry.getComponent(it, cfg) }
    }

    override fun invoke(cfg: TaskConfig): Component {
        val chain1 = chain(cfg, first)
        val chain2 = chain(cfg, second)
        // The cast throws a ClassCastException if cfg is not a NetConfig.
        return ComparingComponent(desc, cfg as NetConfig, chain1, chain2, customCompare)
    }

}
