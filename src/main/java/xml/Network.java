package xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type: one network of dnnParams.xml.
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

	public InputTensors getInputTensors() {
		return inputTensors;
	}

	public OutputTensors getOutputTensors() {
		return outputTensors;
	}
}
