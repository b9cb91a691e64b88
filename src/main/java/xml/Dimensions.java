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
 *     &lt;element ref="{http:}dimension" maxOccurs="unbounded"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"dimension"})
@XmlRootElement(name = "dimensions")
public class Dimensions {

	// Stays null until the getter or unmarshalling fills it, so reads should go through
	// getDimension.
	protected List<Dimension> dimension;

	/**
	 * Gets the value of the dimension property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the dimension property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getDimension().add(newItem);
	 * </pre>
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link Dimension }
	 */
	public List<Dimension> getDimension() {
		// Creating the list lazily means callers always get a list, and an empty one when no
		// dimension elements exist.
		if (dimension == null) {
			dimension = new ArrayList<>();
		}
		return this.dimension;
	}

}
