/*
 * Lists the hardware target chips with their memory and reserved memory sizes, and maps each chip
 * between two paired names.
 */
package sdsp.app

/**
 * The HW target chip information.
 */
enum class Target(val memSize: Int, val reservedMemSize: Int) {
    IMX500(0x7FFF80, 0x400),
    SVP8150(0x7FFF80, 0x400),
    CXD5623GG(0x2FFFF80, 0x100000),
    CARACAL(0x7FFF80, 0x400),
    TIGER(0x7FFF80, 0x400),
    LYNX(0x2FFFF80, 0x100000);

    /**
     * Maps to the second name of each pair, e.g. IMX500 and CARACAL both give CARACAL, while
     * toExternal gives IMX500.
     */
    fun toInternal(): Target {
        return when (this) {
            IMX500, CARACAL -> CARACAL
            SVP8150, TIGER -> TIGER
            CXD5623GG, LYNX -> LYNX
        }
    }

    fun toExternal(): Target {
        return when (this) {
            IMX500, CARACAL -> IMX500
            SVP8150, TIGER -> SVP8150
            CXD5623GG, LYNX -> CXD5623GG
        }
    }

    override fun toString(): String {
        return name.uppercase()
    }
}
