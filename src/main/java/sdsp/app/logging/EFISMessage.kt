/*
 * Info message, code EFIS, that names an experimental flag without quotes, unlike DFIS.
 */
package sdsp.app.logging

import message.InfoMessage

class EFISMessage(flag: String, additionalInfo: String) :
    InfoMessage(
        "EFIS",
        "Experimental flag $flag is used. $additionalInfo",
    )
