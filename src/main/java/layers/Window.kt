/*
 * Two kernel sizes and two strides, filled from layer fields by extensions.
 */
package layers

data class Window(val k0: Int, val k1: Int, val s0: Int, val s1: Int)
