/*
 * Supplies fixed values for one SystemDefines variant: zero L2 address offset and hexadecimal load
 * addresses, as strings, for two SDSP images, two configuration blocks and the DCPU.
 */
package converter;

public class CaracalSystemDefines extends SystemDefines {
    @Override
    public int getL2AddressOffset() {
        return 0;
    }

    @Override
    public String getSdspALoadAddress() {
        return "0x05040000";
    }

    @Override
    public String getSdspCLoadAddress() {
        return "0x06080000";
    }

    @Override
    public String getCfgALoadAddress() {
        return "0x05000000";
    }

    @Override
    public String getCfgCLoadAddress() {
        return "0x06000000";
    }

    @Override
    public String getDCPULoadAddress() {
        return "0x0";
    }
}
