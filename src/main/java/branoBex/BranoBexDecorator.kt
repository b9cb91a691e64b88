package branoBex

import uni.model.model.uni.layer.UniLayer

/**
 * Open base that only holds the wrapped layer in branoBex for subclasses to read.
 */
open class BranoBexDecorator<L: UniLayer>(val branoBex: L)
