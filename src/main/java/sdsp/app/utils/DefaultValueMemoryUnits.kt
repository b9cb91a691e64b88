/*
 * Default MemoryUnits annotation, read at runtime by DefaultManager's reflection.
 */
package sdsp.app.utils

import sdsp.app.MemoryUnits

@Retention
annotation class DefaultValueMemoryUnits(val value: MemoryUnits)
