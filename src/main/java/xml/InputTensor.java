package xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;sequence>
 *     &lt;element ref="{http:}dimensions"/>
 *   &lt;/sequence>
 *   &lt;attribute name="id" use="required" type="{http:}unsignedByte" />
 *   &lt;attribute name="name" use="required" type="{http:}string" />
 *   &lt;attribute name="l2Offset" use="required" type="{http:}unsignedInt" />
 *   &lt;attribute name="persistency" use="required" type="{http:}unsignedByte" />
 *   &lt;attribute name="numOfDimensions" use="required" type="{http:}unsignedByte" />
 *   &lt;attribute name="bitsPerElement" type="{http:}unsignedByte" />
 *   &lt;attribute name="shift" type="{http:}unsignedShort" />
 *   &lt;attribute name="scale" type="{http:}float" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"dimensions"})
@XmlRootElement(name = "inputTensor")
public class InputTensor {

    // The schema requires this element, but a built object can still hold null until setDimensions
    // is called.
    @XmlElement(required = true)
    protected Dimensions dimensions;
    // Unsigned schema types are widened to the next signed Java type: unsignedByte to short,
    // unsignedShort to int and unsignedInt to long.
    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short id;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // An unsignedInt can reach 4294967295, beyond int range, so this offset is a long.
    @XmlAttribute(name = "l2Offset", required = true)
    @XmlSchemaType(name = "unsignedInt")
    protected long l2Offset;
    // Required attributes are primitives, so when one is missing during unmarshalling it reads as
    // 0.
    @XmlAttribute(name = "persistency", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short persistency;
    // Nothing here keeps this count equal to the number of entries in dimensions, so the two are
    // set separately.
    @XmlAttribute(name = "numOfDimensions", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short numOfDimensions;
    // Optional attributes are boxed, so null marks an absent attribute, unlike 0, which is written
    // out.
    @XmlAttribute(name = "bitsPerElement")
    @XmlSchemaType(name = "unsignedByte")
    protected Short bitsPerElement;
    // Held in Integer because an unsignedShort exceeds the range of short.
    @XmlAttribute(name = "shift")
    @XmlSchemaType(name = "unsignedShort")
    protected Integer shift;
    // Optional float attribute, which is left out of the output while it is null.
    @XmlAttribute(name = "scale")
    protected Float scale;

    /**
     * Gets the value of the dimensions property.
     *
     * @return possible object is
     * {@link Dimensions }
     */
    public Dimensions getDimensions() {
        return dimensions;
    }

    /**
     * Sets the value of the dimensions property.
     *
     * @param value allowed object is
     *              {@link Dimensions }
     */
    public void setDimensions(Dimensions value) {
        this.dimensions = value;
    }

    /**
     * Gets the value of the id property.
     */
    public short getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     */
    public void setId(short value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the l2Offset property.
     */
    public long getL2Offset() {
        return l2Offset;
    }

    /**
     * Sets the value of the l2Offset property.
     */
    public void setL2Offset(long value) {
        this.l2Offset = value;
    }

    /**
     * Gets the value of the persistency property.
     */
    public short getPersistency() {
        return persistency;
    }

    /**
     * Sets the value of the persistency property.
     */
    public void setPersistency(short value) {
        this.persistency = value;
    }

    /**
     * Gets the value of the numOfDimensions property.
     */
    public short getNumOfDimensions() {
        return numOfDimensions;
    }

    /**
     * Sets the value of the numOfDimensions property.
     */
    public void setNumOfDimensions(short value) {
        this.numOfDimensions = value;
    }

    /**
     * Gets the value of the bitsPerElement property.
     *
     * @return possible object is
     * {@link Short }
     */
    public Short getBitsPerElement() {
        return bitsPerElement;
    }

    /**
     * Sets the value of the bitsPerElement property.
     *
     * @param value allowed object is
     *              {@link Short }
     */
    public void setBitsPerElement(Short value) {
        this.bitsPerElement = value;
    }

    /**
     * Gets the value of the shift property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getShift() {
        return shift;
    }

    /**
     * Sets the value of the shift property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setShift(Integer value) {
        this.shift = value;
    }

    /**
     * Gets the value of the scale property.
     *
     * @return possible object is
     * {@link Float }
     */
    public Float getScale() {
        return scale;
    }

    /**
     * Sets the value of the scale property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setScale(Float value) {
        this.scale = value;
    }

}
