/*
 * Component that hands the previous step's result on unchanged, while reporting the source and
 * target formats set in its description.
 */
package executable

import conversion.Component
import conversion.ComponentDescription
import conversion.Format
import conversion.SuccessfulResult

private class DummyComponent(desc: ComponentDescription) : Component(desc) {
    override fun execute(previousStep: SuccessfulResult) = previousStep

    override fun sourceFormat(): Format = desc.sourceFormat

    override fun targetFormat(): Format = desc.targetFormat
}
