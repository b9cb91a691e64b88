/*
 * Warning message, code DFIS, that names a deprecated flag in quotes and adds extra info.
 */
package sdsp.app.logging

import message.WarnMessage

class DFISMessage(flag: String, additionalInfo: String) :
    WarnMessage(
        "DFIS",
        "Deprecated flag \"$flag\" is used. $additionalInfo",
    )
