/*
 * Runtime exception built around a new DuplicateNetworkNameMessage each time it is created.
 */
package sdsp.app.logging

import message.RuntimeExceptionMessage

class DuplicateNetworksNamesFoundException : RuntimeExceptionMessage(DuplicateNetworkNameMessage())
