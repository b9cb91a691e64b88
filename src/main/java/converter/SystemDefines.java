/*
 * Declares the memory layout values a target must supply: one integer address offset and five load
 * addresses returned as strings.
 */
package converter;

public abstract class SystemDefines {


    public abstract int getL2AddressOffset();

    public abstract String getSdspALoadAddress();

    public abstract String getSdspCLoadAddress();

    public abstract String getCfgALoadAddress();

    public abstract String getCfgCLoadAddress();

    public abstract String getDCPULoadAddress();

}
