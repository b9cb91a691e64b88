package sdsp.app.utils

object WorkingDirectoryManager {
    // create and store a hidden "tempEnvDir" in its object space, only
    // settable through envDir
    private lateinit var tempEnvDir: String

    // captures tempEnvDir on first access
    private val sdspconvEnvDir: String by lazy {
        // Captured on the first read of envDir; later assignments change tempEnvDir but envDir
        // keeps the first value, and reading before any assignment throws.
        tempEnvDir
    }

    // function to allow external initialization of envDir
    var envDir: String
        get() = sdspconvEnvDir
        set(dir) {
            tempEnvDir = dir
        }
}
