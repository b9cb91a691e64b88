/*
 * Base for validators that check an NnGraph, keyed by a component description.
 */
package executable

import conversion.ComponentDescription
import conversion.StandardValidator
import graph.NnGraph

abstract class NnGraphComponentVerifier<E : ComponentDescription>(desc: E) :
    StandardValidator<NnGraph>(desc, Cast.nnGraph)
