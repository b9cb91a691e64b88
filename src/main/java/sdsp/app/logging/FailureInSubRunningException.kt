/*
 * Runtime exception wrapping an FSUCMessage built from the code prefix and text.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class FailureInSubRunningException(codePrefix: String, msg: String) : RuntimeExceptionMessage(FSUCMessage(codePrefix,msg))
