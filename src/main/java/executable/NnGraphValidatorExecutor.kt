package executable

import conversion.Component
import conversion.Format
import conversion.Result
import conversion.SuccessfulResult
import conversion.fe.FeComponent

import graph.NnGraph

import kgraph.Validator

class NnGraphValidatorExecutor(
    desc: FeComponent,
    vararg validators: Validator<NnGraph>,
) : Component(desc) {
    private val validators: List<Validator<NnGraph>>

    init {
        this.validators = validators.toList()
    }

    override fun execute(previousStep: SuccessfulResult): Result {
        val graph = previousStep.value
        if (graph !is NnGraph)
            throw RuntimeException("Internal error - Validator called without NnGraph")

        // Every validator runs, even after one fails. A null result, or one without errors, means
        // that validator passed, so errors holds only failures.
        val errors = validators.mapNotNull { it.test(graph) }.filter { it.hasErrors() }

        return if (errors.isEmpty()) {
            // With no failures the input step is returned unchanged, since both source and target
            // format are NnGraph.
            previousStep
        } else {
            // merge all collected errors into the first collector
            errors.drop(1).forEach { errors.first().add(it) }
            ConvFe.createFailResult(errors.first())
        }
    }

    override fun sourceFormat(): Format = Format.NnGraph
    override fun targetFormat(): Format = Format.NnGraph
}
