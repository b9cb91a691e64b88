// Stand-in for the outside DSP code generator's model: what the ETD stage hands to the CFG stage,
// written as etdModel.json.
package dsp.etdmodel.general

import dsp.logic.NetworkInfo

class EtdModel(val hwDescName: String, val l2StaticStartAddress: Int, val networks: List<EtdNetwork>)

class EtdNetwork(val networkInfo: NetworkInfo, val l2StaticStartAddress: Int, val l2StaticSize: Int, val flns: List<EtdFln>)

/** One fln, with the bytes of its input and output tensors and its consts. */
class EtdFln(val flnId: Int, val flnType: String, val layersOfFln: List<String>, val tensorBytes: Long, val consts: List<EtdConst>)

/** A const's values and where they lie in L2 static memory. */
class EtdConst(val staticMemAddr: Int, val data: List<Double>)
