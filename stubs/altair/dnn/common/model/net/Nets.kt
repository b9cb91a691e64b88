// Stand-in for the outside altair network-model library: the layer net and fused-layer net (only named so far).
package altair.dnn.common.model.net

class LayerNet

class FlnNet
