package xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;sequence>
 *     &lt;element ref="{http:}networks"/>
 *     &lt;element ref="{http:}l2memory"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"networks", "l2Memory"})
@XmlRootElement(name = "dnnParams")
public class DnnParams {

	// propOrder lists Java field names and fixes the output order: networks first, then l2memory.
	@XmlElement(required = true)
	protected Networks networks;
	// The element name is written in lowercase while the field is camel case, so it has to be
	// named here.
	@XmlElement(name = "l2memory", required = true)
	protected L2Memory l2Memory;

	/**
	 * Gets the value of the networks property.
	 *
	 * @return possible object is
	 * {@link Networks }
	 */
	public Networks getNetworks() {
		return networks;
	}

	/**
	 * Sets the value of the networks property.
	 *
	 * @param value allowed object is
	 *              {@link Networks }
	 */
	public void setNetworks(Networks value) {
		this.networks = value;
	}

	/**
	 * Gets the value of the l2Memory property.
	 *
	 * @return possible object is
	 * {@link L2Memory }
	 */
	public L2Memory getL2Memory() {
		return l2Memory;
	}

	/**
	 * Sets the value of the l2Memory property.
	 *
	 * @param value allowed object is
	 *              {@link L2Memory }
	 */
	public void setL2Memory(L2Memory value) {
		this.l2Memory = value;
	}

}
