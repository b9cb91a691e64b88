// Stand-in for the outside `system` helpers library: whether a sub-process's raw output lines are echoed
// (the callers only suppress them).
package system

enum class PrintPolicy { SUPPRESS }
