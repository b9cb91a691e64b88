package packer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;

import xml.DnnParams;
import xml.L2Memory;

/**
 * Reads the packer's values out of dnnParams.xml.
 */
public final class XmlUtils {
	private XmlUtils() {
	}

	/**
	 * Offset of the coefficients in L2: they fill the top of the memory, so they start at
	 * totalSize - coefficientsSize of the l2memory element.
	 */
	public static Long getCoefLoadAddrFromDnnParams(String dnnParamsXmlPath) throws IOException {
		try {
			DnnParams dnnParams = (DnnParams) JAXBContext.newInstance(DnnParams.class)
					.createUnmarshaller().unmarshal(new File(dnnParamsXmlPath));
			L2Memory l2Memory = dnnParams.getL2Memory();
			return l2Memory.getTotalSize() - l2Memory.getCoefficientsSize();
		} catch (JAXBException e) {
			throw new IOException("Cannot read " + dnnParamsXmlPath, e);
		}
	}
}
