/*
 * Picks whether a magnitude rounds to the next larger or smaller power of two.
 */
package validators

enum class RoundDirection {
    UP,
    DOWN
}
