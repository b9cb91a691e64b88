@file:JvmName("MainWithTilingKt")
@file:JvmMultifileClass

package executable

/**
 * Call conv_fe with command line arguments.
 */
fun main(args: Array<String>) {
    // Uses the default convFeSetup; the "--json" handling happens in execute.
    MainWithTiling.execute(args, convFeSetup)
}
