package sdsp.app.logging

import message.RuntimeExceptionMessage

/**
* @param selected  what was selected, or selection string
* @param options Legal options for the category
*/
class InvalidOptionException(category: String,
                             selected: String? = null,
                             options: List<String>? = null) : RuntimeExceptionMessage(
    NSOMessage(category,selected,options?.joinToString())
)
