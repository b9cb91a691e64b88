package xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;sequence>
 *     &lt;element ref="{http:}network" maxOccurs="unbounded"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"network"})
@XmlRootElement(name = "networks")
public class Networks {

	// Stays null until the getter or unmarshalling fills it, so reads should go through
	// getNetwork.
	protected List<Network> network;

	/**
	 * Gets the value of the network property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the network property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getNetwork().add(newItem);
	 * </pre>
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link Network }
	 */
	public List<Network> getNetwork() {
		// Lazy creation guarantees a non-null list, which is empty when no network elements were
		// read.
		if (network == null) {
			network = new ArrayList<>();
		}
		return this.network;
	}

}
