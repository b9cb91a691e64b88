/*
 * Info message, code CFGPATH, that reports the full configuration file path.
 */
package sdsp.app.logging

import message.InfoMessage

class CFGPathMessage(fullPath: String) : InfoMessage("CFGPATH", "Cfg file is $fullPath")
