/*
 * Two command kinds, Convert and Tiling, with no attached data.
 */
package executable

enum class CommandType {
    Convert,
    Tiling
}
