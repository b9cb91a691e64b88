// Stand-in for the outside sdsplogger library: an exit value with a text code.
package sdsplogger

interface ErrorCode {
    val returnValue: Int
    val code: String?
}
