/*
 * Concrete layout values in which every getter returns a fixed constant: the offset as an int and
 * the five load addresses as hexadecimal strings, with the DCPU address matching the offset.
 */
package converter;

public class TigerSystemDefines extends SystemDefines {



    @Override
    public int getL2AddressOffset() {
        return 0x40000000;
    }

    @Override
    public String getSdspALoadAddress() {
        return "0x45080000";
    }

    @Override
    public String getSdspCLoadAddress() {
        return "0x460C0000";
    }

    @Override
    public String getCfgALoadAddress() {
        return "0x45000000";
    }

    @Override
    public String getCfgCLoadAddress() {
        return "0x46000000";
    }

    @Override
    public String getDCPULoadAddress() {
        return "0x40000000";
    }

}
