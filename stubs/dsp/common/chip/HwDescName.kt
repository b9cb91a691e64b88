// Stand-in for the outside DSP common library: the chips a logic model is made for.
package dsp.common.chip

enum class HwDescName { CARACAL, TIGER, LYNX }
