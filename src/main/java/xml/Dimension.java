package xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http:>string">
 *       &lt;attribute name="size" use="required" type="{http:}unsignedShort" />
 *       &lt;attribute name="serializationOrder" use="required" type="{http:}unsignedByte" />
 *       &lt;attribute name="padding" use="required" type="{http:}unsignedByte" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"value"})
@XmlRootElement(name = "dimension")
public class Dimension {

	// Text content of the element, kept beside the three attributes.
	@XmlValue
	protected String value;
	// An unsignedShort can reach 65535, which does not fit a Java short, so an int holds it.
	@XmlAttribute(name = "size", required = true)
	@XmlSchemaType(name = "unsignedShort")
	protected int size;
	// An unsignedByte can reach 255, which does not fit a Java byte, so a short holds it.
	@XmlAttribute(name = "serializationOrder", required = true)
	@XmlSchemaType(name = "unsignedByte")
	protected short serializationOrder;
	// These attributes are primitives, so an absent attribute reads as 0, never null.
	@XmlAttribute(name = "padding", required = true)
	@XmlSchemaType(name = "unsignedByte")
	protected short padding;

	/**
	 * Gets the value of the value property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the value of the size property.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets the value of the size property.
	 */
	public void setSize(int value) {
		this.size = value;
	}

	/**
	 * Gets the value of the serializationOrder property.
	 */
	public short getSerializationOrder() {
		return serializationOrder;
	}

	/**
	 * Sets the value of the serializationOrder property.
	 */
	public void setSerializationOrder(short value) {
		this.serializationOrder = value;
	}

	/**
	 * Gets the value of the padding property.
	 */
	public short getPadding() {
		return padding;
	}

	/**
	 * Sets the value of the padding property.
	 */
	public void setPadding(short value) {
		this.padding = value;
	}

}
