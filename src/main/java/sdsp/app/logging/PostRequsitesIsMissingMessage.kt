/*
 * Error message with code -1 and tag PORMIC, naming the component and appending content after a
 * comma.
 */
package sdsp.app.logging

import message.ErrorMessage
import sdsplogger.ErrorCode

class PostRequsitesIsMissingMessage(componentName : String, content : String) : ErrorMessage(
    ErrorCode.of(-1, "PORMIC"),
    "Post-requisites are missing for component $componentName, $content"
) {

}
