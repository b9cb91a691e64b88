package sdsp.app

import sdsp.app.logging.InvalidOptionException

/**
 * Matching ignores case because the input is uppercased. Unknown names raise
 * InvalidOptionException listing every valid name.
 */
fun String.toMemoryOptimizer(): MemoryOptimizer =
    try {
        MemoryOptimizer.valueOf(uppercase())
    } catch (e: IllegalArgumentException) {
        throw InvalidOptionException("MemoryOptimizer", this, MemoryOptimizer.entries.map { it.name })
    }

fun String.toMemoryUnits(): MemoryUnits =
    try {
        MemoryUnits.valueOf(uppercase())
    } catch (e: IllegalArgumentException) {
        throw InvalidOptionException("MemoryUnits", this, MemoryUnits.entries.map { it.name })
    }
