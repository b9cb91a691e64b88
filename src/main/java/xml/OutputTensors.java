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
 *     &lt;element ref="{http:}outputTensor" maxOccurs="unbounded"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"outputTensor"})
@XmlRootElement(name = "outputTensors")
public class OutputTensors {

	// Stays null until the getter or unmarshalling fills it, so reads should go through
	// getOutputTensor.
	protected List<OutputTensor> outputTensor;

	/**
	 * Gets the value of the outputTensor property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the outputTensor property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getOutputTensor().add(newItem);
	 * </pre>
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link OutputTensor }
	 */
	public List<OutputTensor> getOutputTensor() {
		// Lazy creation guarantees a non-null list, which is empty when no outputTensor elements
		// were read.
		if (outputTensor == null) {
			outputTensor = new ArrayList<>();
		}
		return this.outputTensor;
	}

}
