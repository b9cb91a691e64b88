package validators

import graph.NnGraph
import kgraph.GraphStateLenience
import kgraph.SpecProperty

/**
 * There are no unassigned outputs.
 */
val danglingOutput = SpecProperty<GraphStateLenience, NnGraph>("danglingOutput", GraphStateLenience.REJECT)
