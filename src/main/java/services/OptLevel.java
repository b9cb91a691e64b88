/*
 * Keeps one packed level in three forms that stay in step: the text, its long value, and three bit
 * fields. Setting the text or the long re-splits the fields; setting a field rebuilds the long and
 * a decimal text.
 */
package services;

public class OptLevel {

    String optLevelStr;
    long optLevelFull;

    int optLevelOptConv;

    int optLevelCfgConv;

    int optLevelDspConv;

    /**
     * With the shifts below, the opt field keeps 32 bits from bit 16 upward, cfg keeps bits 8–15
     * and dsp keeps bits 0–7.
     */
    private static final int OPTCONV_MASK = 0xffffffff;
    private static final int CFGCONV_MASK = 0x000000ff;
    private static final int DSPCONV_MASK = 0x000000ff;

    private static final int OPTCONV_POS = 16;
    private static final int CFGCONV_POS = 8;
    private static final int DSPCONV_POS = 0;

    public static final String AUTOMATIC = "2147483651";

    public OptLevel(String optLevelStr) {
        this.optLevelStr = optLevelStr;
        updateFieldsFromStr();
    }


    private void updateFieldsFromStr() {

        // Long.decode accepts decimal or 0x hex and throws NumberFormatException otherwise;
        // "0x10203" gives 66051, so opt 1, cfg 2, dsp 3.
        optLevelFull = Long.decode( optLevelStr );

        optLevelOptConv =( (int)(optLevelFull>>OPTCONV_POS)) & OPTCONV_MASK;
        optLevelCfgConv = ( (int)(optLevelFull >> CFGCONV_POS)) & CFGCONV_MASK;
        optLevelDspConv = ( (int)(optLevelFull >> DSPCONV_POS)) & DSPCONV_MASK;

    }


    private void updateStrFromFields() {

        long generalOptLevel = 0;

        // Opt 1, cfg 2, dsp 3 sum to 66051, stored as the decimal text "66051".
        generalOptLevel += ((long)optLevelOptConv)<<OPTCONV_POS;
        generalOptLevel += ((long)optLevelCfgConv)<<CFGCONV_POS;
        generalOptLevel += ((long)optLevelDspConv)<<DSPCONV_POS;

        optLevelStr = String.valueOf(generalOptLevel);
        optLevelFull = generalOptLevel;

    }

    public String getOptLevelHex() {
        return "0x"+Long.toHexString(optLevelFull).toUpperCase();
    }
    public String getOptLevelStr() {
        return optLevelStr;
    }


    public void setOptLevelStr(String optLevelStr) {
        this.optLevelStr = optLevelStr;
        updateFieldsFromStr();
    }


    public  long getOptLevelFull() {
        return optLevelFull;
    }


    public void setOptLevelFull(long optLevelFull) {
        this.optLevelFull = optLevelFull;
        // The text is rewritten in decimal and parsed again so the three fields follow.
        this.optLevelStr = String.valueOf(optLevelFull);
        updateFieldsFromStr();
    }

    public int getOptLevelOptConv() {
        return optLevelOptConv;
    }

    public void setOptLevelOptConv(int optLevelOptConv) {
        this.optLevelOptConv = optLevelOptConv;
        updateStrFromFields();
    }

    public int getOptLevelCfgConv() {
        return optLevelCfgConv;
    }

    public void setOptLevelCfgConv(int optLevelCfgConv) {
        this.optLevelCfgConv = optLevelCfgConv;
        updateStrFromFields();
    }

    public int getOptLevelDspConv() {
        return optLevelDspConv;
    }

    public void setOptLevelDspConv(int optLevelDspConv) {
        this.optLevelDspConv = optLevelDspConv;
        updateStrFromFields();
    }


}
