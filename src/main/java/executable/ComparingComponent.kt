/*
 * Runs two chains of conversion components on the same input and compares their final values,
 * passing on the first chain's value only when the two match. execute runs each chain through
 * runChain, then compares with the custom predicate if one is given, otherwise by the target
 * format; FlnNet values are converted to LayerNets first. When LayerNets differ, the errors are
 * logged and each chain's model is written as a JSON export and a text visualization. The
 * companion turns comparer error locators into per-layer display strings for those visualizations.
 * Every failure becomes a FailedResult with a verification exit code.
 */
package executable

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.serialization.unimodel.UniGraphBuilder

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException

import conversion.Component
import conversion.ComponentDescription
import conversion.FailedResult
import conversion.Format
import conversion.NetConfig
import conversion.Result
import conversion.SuccessfulResult

import graph.NnGraph

import insights.InsightsModelExporter
import insights.MemoryUsage

import k_common.FileTools

import message.Severity

import uni.model.model.UniModel
import uni.model.model.uni.layer.UniLayer

import uni_extensions.common.ExitCodes
import uni_extensions.logging.Logger

import utils.UniGraphComparer
import utils.createGraphVisualization

/** Compare outputs of two components chain when applied to same input, and return output of first chain */
class ComparingComponent(
	desc: ComponentDescription,
	val cfg: NetConfig,
	private val chain1: List<Component>,
	private val chain2: List<Component>,
	private val customCompare: ((Any, Any) -> Boolean)?
) : Component(desc) {

	/**
	 * Feeds each component the previous result, timing each step under a label such as "name: 1st
	 * option #2", and stops at the first failure, which is returned; an empty chain returns
	 * previousStep unchanged.
	 */
	private fun runChain(previousStep: SuccessfulResult, chainName: String, chain: List<Component>): Result {
		var result: Result = previousStep
		for ((index, c) in chain.withIndex()) {
			Logger.measureTime("$chainName #${index + 1}", Severity.DEBUG) {
				// The cast holds because the loop breaks as soon as a result fails.
				result = c.execute(result as SuccessfulResult)
				result.passed()
			}
			if (result.failed())
				break
		}
		return result
	}

	override fun execute(previousStep: SuccessfulResult): Result {
		// Both chains run before either result is checked, so the second chain runs even when the
		// first failed; in that case the first chain's failure is the one returned.
		val result1 = runChain(previousStep, "${desc.name}: 1st option", chain1)
		val result2 = runChain(previousStep, "${desc.name}: 2nd option", chain2)

		if (result1.failed()) return result1
		if (result2.failed()) return result2

		val r1 = (result1 as SuccessfulResult).value
		val r2 = (result2 as SuccessfulResult).value

		// A supplied predicate replaces the format-based comparison entirely, whatever the target
		// format.
		if (customCompare != null)
			return if (customCompare.invoke(r1, r2)) executeResult(true, r1) else executeFailure("custom compare failed")

		return when (desc.targetFormat) {
			Format.NnGraph -> {
				if ((r1 is NnGraph) && (r2 is NnGraph)) {
					executeResult(compareNnGraphs(r1, r2), r1)
				} else {
					executeFailure("expected NnGraph but got ${r1::class.simpleName} and ${r2::class.simpleName}")
				}
			}
			Format.LayerNet -> {
				if ((r1 is LayerNet) && (r2 is LayerNet)) {
					executeResult(compareLayerNets(r1, r2), r1)
				} else {
					executeFailure("Expected LayerNet but got ${r1::class.simpleName} and ${r2::class.simpleName}")
				}
			}
			Format.FlnNet -> {
				if ((r1 is FlnNet) && (r2 is FlnNet)) {
					// Comparison goes through the LayerNet form, but the FlnNet r1 itself is what
					// is passed on.
					val ln1 = UniGraphBuilder.flnNetToLayerNet(r1)
					val ln2 = UniGraphBuilder.flnNetToLayerNet(r2)
				    executeResult(compareLayerNets(ln1, ln2), r1)
				} else
					executeFailure("Expected FlnNet but got ${r1::class.simpleName} and ${r2::class.simpleName}")
			}
			else -> executeFailure("Comparing ${desc.targetFormat} not implemented")
		}
	}

	override fun sourceFormat(): Format = desc.sourceFormat

	override fun targetFormat(): Format = desc.targetFormat

	/**
	 * Both nets are converted with the same fixed arguments, and only the first UniGraph of each
	 * model is compared; equality means the comparer recorded no error locators.
	 */
	private fun compareLayerNets(r1: LayerNet, r2: LayerNet): Boolean {
		val um1 = UniGraphBuilder.layerNetToUniModel(r1, 0, false, mapOf(), mapOf())
		val um2 = UniGraphBuilder.layerNetToUniModel(r2, 0, false, mapOf(), mapOf())
		val comparer = UniGraphComparer(10)
		comparer.requireEqual("", um1.uniGraphs.first(), um2.uniGraphs.first())
		val ok = comparer.errorLocators.isEmpty()
		if (!ok) {
			val mr = MemoryUsage( 0,0,0,0 )
			for (error in comparer.errorLocators.indices) {
				Logger.logger().error("Comparison error", comparer.errorLocatorToString(error))
			}
			cfg.outputDir().mkdirs()
			// Each chain's visualization is annotated only with the properties that differ on its
			// own layers.
			val (displayProperties1, displayProperties2) = getDisplayProperties(comparer.errorLocators)
			writeFiles(mr, 1, chain1, um1, displayProperties1)
			writeFiles(mr, 2, chain2, um2, displayProperties2)
			Logger.debug("nets written to " + cfg.outputDir())
		}
		return ok
	}

	/**
	 * Used in output file names; gives "unknown" when no component in the chain reports.
	 */
	private fun name(chain: List<Component>): String {
		return chain.firstOrNull { it.desc.shouldReport() }?.javaClass?.simpleName ?: "unknown"
	}

	/**
	 * Uses the comparer's default settings and, on mismatch, logs both sides as rendered by the
	 * comparer.
	 */
	private fun compareNnGraphs(r1: NnGraph, r2: NnGraph): Boolean {
		val comparer = UniGraphComparer()
		val equal = comparer.requireEqual("", r1, r2)
		if (!equal)
			Logger.info("ReplaceAndCompare failed.\nchain1 = \n${comparer.left()}\nchain2 = \n${comparer.right()} ")
		return equal
	}

	/**
	 * Every comparison failure shares the "Conversion" category and VerificationError exit code,
	 * with the message prefixed by the component description.
	 */
	private fun executeFailure(s: String): FailedResult {
		return FailedResult(
			"Conversion",
			ExitCodes.VerificationError,
			"Failed comparison for $desc. $s",
			null
		)
	}

	private fun executeResult(passed: Boolean, a: Any): Result {
		return if (passed) SuccessfulResult(a) else executeFailure("Results are different")
	}

	private fun writeFiles(
		mr: MemoryUsage,
		index: Int,
		chain: List<Component>,
		um: UniModel,
		displayProperties: Map<UniLayer, List<String>>
	) {
		// For example, net name "net", reporting component class "Foo" and index 1 give
		// "net_Foo_1.json" and "net_Foo_1.txt".
		val fileNamePrefix = cfg.netName() + "_" + name(chain) + "_" + index
		val fileJson = FileTools.join(cfg.outputDir(), "$fileNamePrefix.json")
		fileJson.writeText(InsightsModelExporter(um, mr).jsonModelForInsights())
		val fileVis = FileTools.join(cfg.outputDir(), "$fileNamePrefix.txt")
		fileVis.writeText(
			createGraphVisualization(um, displayProperties).joinToString("\n")
		)
	}

	companion object {
		/**
		 * Each locator entry's second pair holds the two compared objects. A UniLayer pair sets
		 * the current node pair, the last such pair winning, and only the first String pair seen
		 * after a node pair sets the property. Values come from the last entry's first pair, the
		 * full text lines. Returns null unless both were found.
		 */
		private fun getDisplayProperty(
			locator: List<Pair<Pair<String, String>, Pair<Any, Any>>>
		): Pair<Pair<UniLayer, String>, Pair<UniLayer, String>>? {
			var nodes: Pair<UniLayer, UniLayer>? = null
			var properties: Pair<String, String>? = null
			for (pair in locator.map { it -> it.second }) {
				when (val first = pair.first) {
					is UniLayer -> nodes = first to pair.second as UniLayer
					is String -> {
						if (nodes !== null && properties == null) {
							val node = nodes!!
							val fullName1 = first
							val fullName2 = pair.second as String
							val property1 = getPropertyName(fullName1, node.first)
							val property2 = getPropertyName(fullName2, node.second)
							// Extended attributes hold JSON, so they are diffed down to the first
							// differing leaf instead of being shown whole.
							properties = (if (isExtAttr(property1)) {
								getExtAttr(locator)
							} else {
								(property1 + "|" + getPropertyValue(fullName1, locator.last().first.first)) to
										(property2 + "|" + getPropertyValue(fullName2, locator.last().first.second))
							})
						}
					}
				}
			}
			return if (nodes !== null && properties !== null) {
				val p1 = nodes!!
				val p2 = properties!!
				(p1.first to p2.first) to (p1.second to p2.second)
			} else null
		}

		fun getDisplayProperties(
			locators: List<List<Pair<Pair<String, String>, Pair<Any, Any>>>>
		): Pair<Map<UniLayer, List<String>>, Map<UniLayer, List<String>>> {
			val dps = locators.mapNotNull { getDisplayProperty(it) }
			// Grouping by layer lets one layer collect several strings; the first map is for chain
			// 1, the second for chain 2.
			return listOf(dps.map { it.first }, dps.map { it.second }).map { it.groupBy({ pair -> pair.first }, { pair -> pair.second }) }.let { it[0] to it[1] }
		}

		/**
		 * Strips the layer op and one separator character, e.g. op "Conv" and "Conv.stride" give
		 * "stride"; names without that prefix are kept whole.
		 */
		private fun getPropertyName(fullName: String, uniLayer: UniLayer): String {
			return if (fullName.startsWith(uniLayer.op)) {
				fullName.substring(uniLayer.op.length + 1)
			} else {
				fullName
			}
		}

		/**
		 * E.g. name "stride" and line "stride = 2" give "2"; a line not starting with the name is
		 * returned whole.
		 */
		private fun getPropertyValue(fullName: String, fullLine: String): String {
			return if (fullLine.startsWith(fullName)) {
				fullLine.substring(fullName.length + " = ".length)
			} else {
				fullLine
			}
		}

		private fun isExtAttr(property: String): Boolean {
			return property == "extendedAttr"
		}

		/**
		 * Null for text that is not valid JSON lets getExtAttr fall back to the raw values.
		 */
		private fun getJson(string: String): JsonElement? {
			return try {
				JsonParser.parseString(string)
			} catch (e: JsonSyntaxException) {
				null
			}
		}

		/**
		 * Returns null when both elements are equal; keys present only in the second object are
		 * never visited, so a difference made only of such keys also yields null.
		 */
		private fun getJsonExtAttr(attrName: String, json1: JsonElement, json2: JsonElement): Triple<String, String, String>? {
			if (json1 != json2) {
				if (json1 is JsonObject && json2 is JsonObject) {
					val jsonObject1 = json1.asJsonObject
					val jsonObject2 = json2.asJsonObject
					for (key in jsonObject1.keySet()) {
						// Descends by the first object's keys and returns the first differing
						// leaf, with its dotted path such as "extendedAttr.a.b"; a key the second
						// object lacks compares with null.
						val res = getJsonExtAttr("$attrName.$key", jsonObject1[key], jsonObject2[key] ?: JsonNull.INSTANCE)
						if (res != null) {
							return res
						}
					}
					return null
				}
				// String leaves are shown unquoted; other values, and an object against a non-object,
				// as JSON text.
				if (json1 is JsonPrimitive && json1.isString) {
					return Triple(attrName, json1.asString, json2.asString)
				}
				return Triple(attrName, json1.toString(), json2.toString())
			}
			return null
		}

		/**
		 * The values are the last entry's lines with "name = " removed. For example, lines
		 * "extendedAttr = {"a":{"b":1}}" and the same with 2 give "extendedAttr.a.b|1" and
		 * "extendedAttr.a.b|2". Either side not being JSON, or no differing leaf being found,
		 * falls back to "name|raw value".
		 */
		private fun getExtAttr(locator: List<Pair<Pair<String, String>, Pair<Any, Any>>>): Pair<String, String> {
			val last = locator.last()
			val attrName = last.second.first as String
			val attrVal1 = last.first.first.substring(attrName.length + " = ".length)
			val attrVal2 = last.first.second.substring(attrName.length + " = ".length)
			val jsonVal1 = getJson(attrVal1) ?: return "$attrName|$attrVal1" to "$attrName|$attrVal2"
			val jsonVal2 = getJson(attrVal2) ?: return "$attrName|$attrVal1" to "$attrName|$attrVal2"
			val diff = getJsonExtAttr(attrName, jsonVal1, jsonVal2) ?: return "$attrName|$attrVal1" to "$attrName|$attrVal2"
			return diff.let { (key, v1, v2) -> "$key|$v1" to "$key|$v2" }
		}
	}
}
