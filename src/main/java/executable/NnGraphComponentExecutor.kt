/*
 * Base for components whose input and output are both NnGraph, using one cast.
 */
package executable

import conversion.ComponentDescription
import conversion.StandardComponent
import graph.NnGraph

abstract class NnGraphComponentExecutor<E : ComponentDescription>(desc: E) :
    StandardComponent<NnGraph, NnGraph>(desc, Cast.nnGraph, Cast.nnGraph)
