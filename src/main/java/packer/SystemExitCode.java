package packer;

/**
 * Defines system exit codes for the command line apps from this module
 *
 */
public class SystemExitCode {
	/**
	 * Nonzero tells the shell the run failed because of its arguments.
	 */
	public static final int EXIT_CODE_ARGUMENTS_ISSUE = 1;
}
