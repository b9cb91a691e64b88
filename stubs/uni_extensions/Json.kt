// Stand-in for the outside uni_extensions library: its pretty-printing JSON format.
package uni_extensions

import kotlinx.serialization.json.Json

val ppJson = Json { prettyPrint = true }
