/*
 * Implements NetAdvisor for one graph and computes each result lazily, once, on first request.
 * Memory data and the expected input serialization each build their own DspNetMemCalculator.
 */
package dsp

import altair.dnn.convert.memcalc.api.JFlnDesc

import graph.NnGraph

class KNetAdvisor(val nnGraph: NnGraph) : NetAdvisor {

  private val data by lazy {
    DspNetMemCalculator(nnGraph).dspMemInfos()
  }

  /**
   * Asking for memInfos also forces data to be computed.
   */
  private val memInfos by lazy {
    data.allTensorMems()
  }

  private val qTypeInfos by lazy {
    DspNetQCalculator(nnGraph).dspQInfoByNodeName
  }

  private val expectedInSerializationInfo by lazy {
    DspNetMemCalculator(nnGraph).expectedInSerializationInfo()
  }

  override fun infosForTesting() = data

  override fun expectedInSerializationInfo() = expectedInSerializationInfo

  override fun memInfos() = memInfos

  override fun qTypeInfos() = qTypeInfos

  /**
   * Not cached: each call builds a new calculator.
   */
  fun calcMemInfoSafe(toCompare: Map<String, JFlnDesc>) = DspNetMemCalculator(nnGraph).calcMemInfoSafe(toCompare)
}
