package ta

/**
 * A node of the network graph: an FLN or a tensor. Nodes compare by identity.
 */
abstract class LayerOrTensor(val name: String)
