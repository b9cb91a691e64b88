package unnamed

/**
 * Provides the application version.
 * Version is extracted from resource version.properties.
 */
object VersionManager {
  
  /**
   * Returns current version of application.
   */
  val version: String
	get() {
	  val resourcePath = "version.properties"
	  val bytes = VersionManager::class.java.getResource(resourcePath)?.readBytes()
	  // A missing resource yields "1.0.0"; trim drops a trailing newline.
	  return String(bytes ?: return "1.0.0").trim()
	}
}
