// Stand-in for the outside altair DNN-parameters library: the dnnParams.xml document (the tree's own
// JAXB classes in xml/, which the packer reads back), its builder and its writer.
package altair.dnn.common.api.dnnparams

import altair.dnn.common.allocation.memorymodel.MemoryManager
import execution_model.TensorTableEntry
import jakarta.xml.bind.JAXBContext
import jakarta.xml.bind.Marshaller
import jakarta.xml.bind.SchemaOutputResolver
import java.io.File
import javax.xml.transform.stream.StreamResult
import xml.Dimension
import xml.Dimensions
import xml.L2Memory
import xml.Networks

typealias DnnParams = xml.DnnParams
typealias Network = xml.Network
typealias InputTensors = xml.InputTensors
typealias OutputTensors = xml.OutputTensors

/** An input tensor; its ordinal is the document's tensor id. */
class InputTensor : xml.InputTensor() {
    var ordinal: Short
        get() = id
        set(v) { id = v }
}

class OutputTensor : xml.OutputTensor() {
    var ordinal: Short
        get() = id
        set(v) { id = v }
}

class DnnParamsBuilder {
    @get:JvmName("dnnParams")
    val dnnParams: DnnParams = DnnParams().apply { networks = Networks() }
    fun getDnnParams() = dnnParams

    fun networks(): Networks = dnnParams.networks

    fun addMemoryReservation(m: MemoryManager) = m.chip().let { addMemoryReservation(it.staticMemorySize, it.dynamicMemorySize, it.reservedMemory, it.totalMemory) }

    /** The l2memory element: the whole memory, the constants at its top, the reserved and the networks' dynamic memory. */
    fun addMemoryReservation(static: Int, dynamic: Int, reserved: Int, total: Int) {
        dnnParams.l2Memory = L2Memory().apply {
            totalSize = total.toLong()
            coefficientsSize = static.toLong()
            reservedMemorySize = reserved.toLong()
            networksRuntimeSize = dynamic.toLong()
        }
    }

    companion object {
        fun copyTensorToInput(entry: TensorTableEntry, inputPersistency: Boolean) = InputTensor().apply {
            name = entry.id.toString(); persistency = if (inputPersistency) 1 else 0
            numOfDimensions = entry.shape.size.toShort(); dimensions = dimensionsOf(entry); bitsPerElement = entry.nBits.toShort()
        }

        fun copyTensorToOutput(entry: TensorTableEntry) = OutputTensor().apply {
            name = entry.id.toString()
            numOfDimensions = entry.shape.size.toShort(); dimensions = dimensionsOf(entry); bitsPerElement = entry.nBits.toShort()
        }

        /** One dimension per axis of the tensor, serialized in that order, unpadded. */
        private fun dimensionsOf(entry: TensorTableEntry) = Dimensions().apply {
            entry.shape.forEachIndexed { i, size -> dimension.add(Dimension().also { it.size = size; it.serializationOrder = i.toShort() }) }
        }
    }
}

/** Writes `<folder>/dnnParams<suffix>.xml` and its schema, `dnnParams<suffix>.xsd`. */
class DnnParamsWriter(private val dnnParams: DnnParams, private val folder: File, private val suffix: String) {
    fun write(): File {
        folder.mkdirs()
        val context = JAXBContext.newInstance(DnnParams::class.java)
        context.generateSchema(object : SchemaOutputResolver() {
            override fun createOutput(namespaceUri: String, suggestedFileName: String) =
                StreamResult(File(folder, "dnnParams$suffix.xsd")).apply { systemId = File(folder, "dnnParams$suffix.xsd").toURI().toString() }
        })
        return File(folder, "dnnParams$suffix.xml").also {
            context.createMarshaller().apply { setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true) }.marshal(dnnParams, it)
        }
    }
}
