// Stand-in for the outside DSP logic-model library: the name and id of one network.
package dsp.logic

class NetworkInfo(val networkName: String, val networkId: String)
