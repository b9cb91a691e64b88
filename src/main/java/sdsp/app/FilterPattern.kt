/*
 * Pairs a predicate on IMessage with a Boolean decision.
 */
package sdsp.app

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

import message.IMessage

@Serializable
data class FilterPattern(@Polymorphic val isMatch: (IMessage) -> Boolean, val decision: Boolean)
