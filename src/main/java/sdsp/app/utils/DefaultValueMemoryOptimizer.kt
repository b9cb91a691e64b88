/*
 * Default MemoryOptimizer annotation, read at runtime by DefaultManager's reflection.
 */
package sdsp.app.utils

import sdsp.app.MemoryOptimizer

@Retention
annotation class DefaultValueMemoryOptimizer(val value: MemoryOptimizer)
