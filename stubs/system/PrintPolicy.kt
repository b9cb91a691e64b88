// Stand-in for the outside `system` helpers library: whether a sub-process's raw output lines are echoed.
package system

enum class PrintPolicy { PRINT, SUPPRESS }
