/*
 * Warning with code NIPD, saying the no-input-persistency attribute is being deprecated and naming
 * the given file.
 */
package sdsp.app.logging

import message.WarnMessage

class NIPDMessage(config: String) : WarnMessage("NIPD","no-input-persistency attribute in json file is getting " +
    "deprecated the next release. Please use input-persistency with the opposite value instead. Given file is $config")
