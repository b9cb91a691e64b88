// Stand-in for the outside altair rewrites of the fused net: plain stand-ins that pass the net on.
package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.model.net.FlnNet

interface FlnReplacer {
    fun replace(flnNet: FlnNet): FlnNet?
}

/** Passes the net on. */
open class PassOnFlnReplacer : FlnReplacer {
    override fun replace(flnNet: FlnNet) = flnNet
}

class FlnFixReplacer : PassOnFlnReplacer()
class FlnIdentityAddReplacer : PassOnFlnReplacer()
class FlnPlaceholderReplacer : PassOnFlnReplacer()
class FlnQTypeReplacer : PassOnFlnReplacer()
class FlnTransformReplacer : PassOnFlnReplacer()
