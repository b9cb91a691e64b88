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
 *       &lt;attribute name="totalSize" type="{http:}unsignedInt" />
 *       &lt;attribute name="coefficientsSize" type="{http:}unsignedInt" />
 *       &lt;attribute name="reservedMemorySize" type="{http:}unsignedInt" />
 *       &lt;attribute name="networksRuntimeSize" type="{http:}unsignedInt" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"value"})
@XmlRootElement(name = "l2memory")
public class L2Memory {

	// Text content of the element, which carries all four size attributes alongside it.
	@XmlValue
	protected String value;
	// Every size attribute here is optional, so each is a boxed Long and null means the attribute
	// is absent.
	@XmlAttribute(name = "totalSize")
	@XmlSchemaType(name = "unsignedInt")
	protected Long totalSize;
	// An unsignedInt can exceed int range up to 4294967295, so a long is needed even though the
	// schema type is 32-bit.
	@XmlAttribute(name = "coefficientsSize")
	@XmlSchemaType(name = "unsignedInt")
	protected Long coefficientsSize;
	// No relation between this and the other sizes is checked here, and each value is stored
	// exactly as given.
	@XmlAttribute(name = "reservedMemorySize")
	@XmlSchemaType(name = "unsignedInt")
	protected Long reservedMemorySize;
	@XmlAttribute(name = "networksRuntimeSize")
	@XmlSchemaType(name = "unsignedInt")
	protected Long networksRuntimeSize;


	/**
	 * Gets the value of the totalSize property.
	 *
	 * @return possible object is
	 * {@link Long }
	 */
	public Long getTotalSize() {
		return totalSize;
	}

	/**
	 * Sets the value of the totalSize property.
	 *
	 * @param value allowed object is
	 *              {@link Long }
	 */
	public void setTotalSize(Long value) {
		this.totalSize = value;
	}

	/**
	 * Gets the value of the coefficientsSize property.
	 *
	 * @return possible object is
	 * {@link Long }
	 */
	public Long getCoefficientsSize() {
		return coefficientsSize;
	}

	/**
	 * Sets the value of the coefficientsSize property.
	 *
	 * @param value allowed object is
	 *              {@link Long }
	 */
	public void setCoefficientsSize(Long value) {
		this.coefficientsSize = value;
	}

	/**
	 * Gets the value of the reservedMemorySize property.
	 *
	 * @return possible object is
	 * {@link Long }
	 */
	public Long getReservedMemorySize() {
		return reservedMemorySize;
	}

	/**
	 * Sets the value of the reservedMemorySize property.
	 *
	 * @param value allowed object is
	 *              {@link Long }
	 */
	public void setReservedMemorySize(Long value) {
		this.reservedMemorySize = value;
	}

	/**
	 * Gets the value of the networksRuntimeSize property.
	 *
	 * @return possible object is
	 * {@link Long }
	 */
	public Long getNetworksRuntimeSize() {
		return networksRuntimeSize;
	}

	/**
	 * Sets the value of the networksRuntimeSize property.
	 *
	 * @param value allowed object is
	 *              {@link Long }
	 */
	public void setNetworksRuntimeSize(Long value) {
		this.networksRuntimeSize = value;
	}

	// Accessors for the text content, which propOrder names as "value".
	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
