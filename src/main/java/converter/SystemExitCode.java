/*
 * Distinct process exit statuses, one for failed argument checks, one for each conversion stage
 * and one for the final configuration-count check.
 */
package converter;

/**
 * The codes ConverterBE.exec passes to System.exit.
 */
public class SystemExitCode
{
	public static final int EXIT_CODE_ARGUMENTS_ISSUE = 1;
    public static final int EXIT_CODE_ETD_CONV_MANAGER_ISSUE = 2;
    public static final int EXIT_CODE_CFG_CONV_MANAGER_ISSUE = 3;
    public static final int EXIT_CODE_OPT_CONV_MANAGER_ISSUE = 4;
    public static final int EXIT_CODE_CONVBE_ISSUE = 5;
}
