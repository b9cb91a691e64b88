/*
 * Runtime exception wrapping a PostRequsitesIsMissingMessage built from the component name and
 * content.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class PostRequisitesForComponentIsMissingException (componentName : String, content : String)
        : RuntimeExceptionMessage(PostRequsitesIsMissingMessage(componentName, content)) {
}
