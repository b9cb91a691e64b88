/*
 * Error message with code -1 and tag PRRMIC, naming the component and appending content after a
 * comma.
 */
package sdsp.app.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

class PreRequsitesIsMissingMessage  (componentName : String, content : String) : ErrorMessage(
    ErrorCode.of(-1, "PRRMIC"),
    "Prerequisites are missing for component $componentName, $content"
) {

}
