package sdsp.app

/**
 * Represent the memory unit type.
 */
enum class MemoryUnits {
    B,
    K,
    M,
    H;
}
