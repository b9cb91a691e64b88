/*
 * Entry point: fixedMain parses and runs sdspconv, ending the process with a non-zero code on
 * failure.
 */
package sdsp.app

fun main(args:Array<String>) {
    ConvMain().fixedMain(args)
}
