// Stand-in for the outside chip-dependent optimiser interface: the chip's optimisation constants.
package chipDependent.common

class OptInterfacesApi private constructor() {
    private val optConstants = OptConstants()

    fun getOptConstants() = optConstants

    companion object {
        private val instance = OptInterfacesApi()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** maxConfiguration: how many configurations the configuration memory holds. */
class OptConstants(val maxConfiguration: Int = 4096)
