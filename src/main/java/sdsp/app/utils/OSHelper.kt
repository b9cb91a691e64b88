package sdsp.app.utils

import java.util.Locale

object OSHelper {
    // Function to check if the OS is Windows
    fun isWindows(): Boolean {
        // Substring match covers names such as "Windows 10" and "Windows 11".
        val osName = System.getProperty("os.name").lowercase(Locale.getDefault())
        return osName.contains("windows")
    }

    // Function to create a shell command line based on the OS
    fun createCommand(command: String): List<String> {
        // The whole command goes as one argument, so the shell parses it and the caller handles
        // quoting.
        return if (isWindows()) {
            listOf("cmd.exe", "/c", command)
        } else {
            listOf("bash", "-c", command)
        }
    }
}
