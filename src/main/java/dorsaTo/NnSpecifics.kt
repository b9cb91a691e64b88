/*
 * Sets up default NnGraph specifics with four validators, plus a lookup by validator name so
 * callers can build specifics with only a chosen subset.
 */
package dorsaTo

import graph.NnGraph
import kgraph.ConnectedGraphValidator
import kgraph.EmptyGraphValidator
import kgraph.GraphSpecifics
import kgraph.SpecificsBuilder
import kgraph.Validator
import validators.InputsConnectionValidator
import validators.OutputsConnectionValidator

/**
 * This is a var, so reassigning it changes what later readers get, including the default spec
 * arguments.
 */
var nnSpecifics: GraphSpecifics<NnGraph> = SpecificsBuilder<NnGraph>(false, true, mutableSetOf(), mutableMapOf())
    .with(ConnectedGraphValidator())
    .with(OutputsConnectionValidator())
    .with(EmptyGraphValidator())
    .with(InputsConnectionValidator())
    .build()

// map of named validators
private val validators = listOf<Validator<NnGraph>>(
    ConnectedGraphValidator(),
    OutputsConnectionValidator(),
    EmptyGraphValidator(),
    InputsConnectionValidator())
    .associateBy { it.validatorName }

// create specifics with given validators
fun onlyValidators(vararg names: String): GraphSpecifics<NnGraph> {
    val builder = SpecificsBuilder<NnGraph>(false, true, mutableSetOf(), mutableMapOf())
    // Unknown names are skipped silently, so a misspelled name just leaves that validator out, and
    // no names gives specifics with no validators added.
    names
        .mapNotNull { validators.get(it) }
        .forEach { builder.with(it) }
    return builder.build()
}
