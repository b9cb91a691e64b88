/*
 * Marks decorations that carry a two-dimensional window configuration.
 */
package branoBex

import helpers.Cfg2d

interface WindowedLayer : Decoration {
    val cfg2d: Cfg2d
}
