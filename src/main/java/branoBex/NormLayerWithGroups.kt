/*
 * Decoration contract for norm layers that expose a group count.
 */
package branoBex

interface NormLayerWithGroups : Decoration {
    val numGroups: Int
}
