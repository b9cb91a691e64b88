// Stand-in for the outside altair DNN-parameters library: the multi-network input XML, as the
// driver writes it:
// <dnnConvInput><networks><network id ordinal type name path="<file.um.pb>:<graph>" input_persistency="true|false"
//   [memory-optimizer="normal"]>[<tiling tilecount tilestart tileend tileaxis/>][<placeholders><placeholder name>
//   <serInfo simdAxis><dimensions><dimension serializationOrder prePadding postPadding/>...]</network>...</networks>
//   [<reserved_memory>N</reserved_memory>]</dnnConvInput>
package altair.dnn.common.api.dnnconvinput

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object DnnConvInput {
    object Networks {
        class Network(e: Element) {
            val name: String = e.getAttribute("name")
            val type: String = e.getAttribute("type")
            val ordinal: Short = e.getAttribute("ordinal").toShort()
            val path: String = e.getAttribute("path")
            val isInputPersistency = e.getAttribute("input_persistency") != "false"
            val memoryOptimizer = MemoryOptimizer(e.getAttribute("memory-optimizer").ifEmpty { "normal" })
            val tiling = e.child("tiling")?.let { Tiling(it) }
            val placeholders = e.child("placeholders")?.let { Placeholders(it) }
        }
    }

    class MemoryOptimizer(private val value: String) {
        fun value() = value
    }

    /** Blank attributes take the defaults: 2 tiles along axis 0. */
    class Tiling(e: Element) {
        val tilestart: String = e.getAttribute("tilestart")
        val tileend: String = e.getAttribute("tileend")
        val tilecount = e.getAttribute("tilecount").toIntOrNull() ?: 2
        val tileaxis = e.getAttribute("tileaxis").toShortOrNull() ?: 0
    }

    class Placeholders(e: Element) {
        val placeholder = e.children("placeholder").map { Placeholder(it) }
    }
}

class Placeholder(e: Element) {
    val name: String? = e.getAttribute("name").ifEmpty { null }
    val serInfo = e.child("serInfo")?.let { SerInfo(it) }

    class SerInfo(e: Element) {
        val simdAxis = e.getAttribute("simdAxis").toIntOrNull() ?: -1
        val dimensions = Dimensions(e.child("dimensions")!!)
    }

    class Dimensions(e: Element) {
        val dimension = e.children("dimension").map { Dimension(it) }
    }

    class Dimension(e: Element) {
        val serializationOrder = e.getAttribute("serializationOrder").toInt()
        val prePadding = e.getAttribute("prePadding").toIntOrNull() ?: 0
        val postPadding = e.getAttribute("postPadding").toIntOrNull() ?: 0
    }
}

class DnnConvInputReader(xml: File) {
    private val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).documentElement
    val networks = root.child("networks")?.children("network")?.map { DnnConvInput.Networks.Network(it) } ?: emptyList()
    val reservedMemory = root.child("reserved_memory")?.textContent?.trim()?.toInt() ?: 0
}

private fun Element.children(tag: String) = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }
private fun Element.child(tag: String) = children(tag).firstOrNull()
