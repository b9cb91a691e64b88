/*
 * The first read caches the set value, so later sets are ignored; reading before any set throws.
 */
package sdsp.app.utils

object ContextManager {

    private lateinit var tempContext: String

    var context: String
        get() {return convMainContext}
        set(value) { tempContext = value }

    private val convMainContext: String by lazy {
        tempContext
    }

}
