/*
 * Runtime exception wrapping a PreRequsitesIsMissingMessage built from the component name and
 * content.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class PreRequisitesForComponentIsMissingException (componentName : String, content : String)
    : RuntimeExceptionMessage(PreRequsitesIsMissingMessage(componentName, content)) {
}
