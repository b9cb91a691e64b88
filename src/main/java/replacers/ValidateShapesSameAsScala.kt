/*
 * Above the standard validation level, recomputes output shapes with CalculateShapesReplacer and
 * checks that a layer net built from the same graph reports matching shapes per node name. The
 * graph is returned unchanged.
 */
package replacers

import conversion.ComponentDescription
import conversion.StandardValidator
import conversion.TaskConvertNetConfig
import conversion.ValidationLevel

import executable.Cast
import executable.NnGraph_to_LayerNet

import graph.NnGraph

class ValidateShapesSameAsScala(val cfg: TaskConvertNetConfig, desc: ComponentDescription) : StandardValidator<NnGraph>(desc, Cast.nnGraph) {

    override fun execute(source: NnGraph): NnGraph {
        if (cfg.validationLevel() > ValidationLevel.STANDARD) {
            val graphWithShapes = CalculateShapesReplacer(source).replace()
            with(NnGraph_to_LayerNet) { source.toLayerNet() }.refresh().validateSameShapes(graphWithShapes.nodes.map { it.name to it.outShapes }.toMap())
        }
        return source
    }
}
