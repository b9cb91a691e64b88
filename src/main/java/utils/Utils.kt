package utils

import sdsplogger.SdspLogger
import sdsplogger.SubLoggerId
import uni_extensions.logging.Logger

/**
 * Returns the single element; throws if the collection is empty or has more than one element.
 */
fun <T> Iterable<T>.firstAndOnly(): T {
    val iterator = iterator()
    if (!iterator.hasNext()) throw NoSuchElementException("Collection is empty")
    val single = iterator.next()
    // At most two elements are read, so long or lazy iterables are not fully walked.
    if (iterator.hasNext()) throw IllegalArgumentException("Collection has more than one element")
    return single
}

/** Do all pairs of this map appear in `other`. */
fun <K, V> Map<K, V>.isSubMap(other: Map<K, V>) =
    all { (k, v) -> other.containsKey(k) && (v == other[k]) }

/**
 * Logs through the given sub-logger and finishes it afterwards.
 */
fun logOnce(id: SubLoggerId, method: (SdspLogger) -> Unit) {
    Logger.addSubLogger(id)
    Logger.setSubLogger(id)
    method.invoke(Logger.logger())
    Logger.finishCurrent()
}
