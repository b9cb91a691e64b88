/*
 * Lets callers reach the underlying layer a decorator wraps.
 */
package branoBex

import uni.model.model.uni.layer.UniLayer

interface Decoration {
    val branoBex: UniLayer
}
