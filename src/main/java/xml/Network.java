/*
 * JAXB binding, by field access, of one network element of the DNN parameters XML. It holds two
 * required child elements, read in the fixed order inputTensors then outputTensors, and three
 * attributes. Unmarshalling fills the fields directly, and the accessors only read and write them.
 */
package xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type: one network of dnnParams.xml, with its ordinal, name and type.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;sequence>
 *     &lt;element ref="{http:}inputTensors"/>
 *     &lt;element ref="{http:}outputTensors"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"inputTensors", "outputTensors"})
@XmlRootElement(name = "network")
public class Network {

	@XmlElement(required = true)
	protected InputTensors inputTensors;
	@XmlElement(required = true)
	protected OutputTensors outputTensors;
	// ordinal is a primitive short, so an absent ordinal attribute leaves 0 rather than null. An
	// absent name or type stays null.
	@XmlAttribute(name = "ordinal")
	protected short ordinal;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "type")
	protected String type;

	public InputTensors getInputTensors() {
		return inputTensors;
	}

	public OutputTensors getOutputTensors() {
		return outputTensors;
	}

	public void setInputTensors(InputTensors value) {
		this.inputTensors = value;
	}

	public void setOutputTensors(OutputTensors value) {
		this.outputTensors = value;
	}

	public short getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(short value) {
		this.ordinal = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}
}
