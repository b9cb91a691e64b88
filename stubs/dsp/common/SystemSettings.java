// Stand-in for the outside DSP common library: the settings of the machine a run is on.
package dsp.common;

import java.io.File;

public class SystemSettings {
    public static final String FILE_SEP = File.separator;
    public static final String LINE_SEP = System.lineSeparator();
    public static final String WORK_DIR = System.getProperty("user.dir");
}
