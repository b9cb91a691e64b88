/*
 * Command line entry point that turns user arguments into one converter run. Arguments starting
 * with "convert" are parsed by Clipr against a JSON config resource, and the resulting key/value
 * dictionary is rebuilt by adaptedArgs into "--key value" tokens before going to originalMain;
 * other arguments go there unchanged. originalMain prints help or version for empty or single-flag
 * input and otherwise calls parseArguments with the user and advanced options merged.
 * parseArguments reads each option, falling back to defaults, then builds a ConverterBE and calls
 * exec followed by finite.
 */
import clipr.CliResult;
import clipr.Clipr;

import converter.ConverterBE;
import converter.VersionHandler;

import dsp.common.SystemSettings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import system.FileTools;

public class MainBE {

    /**
     * Used as the conversion version when conv_version is absent and as the first line of the help
     * header; DSP_OPT_VER and DESCRIPTION copy its value once at class initialisation, so later
     * reassignment does not reach them.
     */
    public static String RELEASE_VERSION = new String("3.1.2");
    public static String DSP_OPT_VER = new String(RELEASE_VERSION);
    public static String DESCRIPTION = new String(RELEASE_VERSION);
    public static String TARGET = new String("");
    private static final String IN_FILE_PATH_ARG = "logic_model";
    private static final String OUT_DIR_ARG = "output";
    private static final String DEBUG_ARG = "debug";
    private static final String JSON_ARG = "json";
    private static final String CI_ARG = "ci";
    private static final String LOG_LEVEL_SHORT_ARG = "log";
    private static final String LOG_LEVEL_LONG_ARG = "logger-level";
    private static final String LOGGER_CONTEXT_SHORT_ARG = "loggerctx";
    private static final String LOGGER_CONTEXT_LONG_ARG = "logger-context";
    private static final String LOGGER_COMPONENT_SHORT_SUFFIX = "loggercptsuf";
    private static final String LOGGER_COMPONENT_LONG_SUFFIX = "logger-component-suffix";
    private static final String TARGET_ARG = "target";
    private static final String GRAPH_MEM_OPT = "graph_mem_opt";
    /**
     * Kept as a string and handed to exec unchanged; used both when graph_mem_opt is absent and
     * when it is given without a value.
     */
    private static final String GRAPH_MEM_OPT_LEVEL_DEFAULT = "2147483651";
    private static final String CONVERTER_VERSION_ARG = "conv_version";
    private static final String CONVERTER_VERSION_SHORT_ARG = "c";

    private static final String VERSION_ARG = "version";
    private static final String VERSION_SHORT_ARG = "v";
    private static final String HELP_ARG = "help";
    private static final String HELP_SHORT_ARG = "h";

    public static void main(String[] args) throws IOException {
        // The subcommand test ignores case, and the whole array, including "convert", is passed to
        // Clipr; adaptedArgs later drops the dictionary's "command" key.
        if ((args.length > 0) && (args[0].equalsIgnoreCase("convert"))) {
            Path cfgPath = FileTools.resourceAsFile("/parser-cli-config.json").toPath();
            Clipr cli = new Clipr(cfgPath);
            CliResult cliResult = cli.parseArgs(args);
            // For a dictionary {logic_model=m.json, debug=true, json=false} this yields
            // ["--logic_model", "m.json", "--debug"], in the map's iteration order.
            String[] adaptedCmd = adaptedArgs(cliResult.getDictionary());
            originalMain(adaptedCmd);
        } else {
            originalMain(args);
        }
    }

    public static void originalMain(String[] args) throws IOException {
        Options userOptions = getUserOptions();
        Options advOptions = getAdvancedOptions();
        Options totalOptions = uniteOptions(userOptions, advOptions);

        // Only userOptions are printed, so advanced flags are accepted by parsing but never listed
        // in help.
        if (args.length == 0) {
            System.out.println("no Arguments");
            System.out.println("");
            HelpFormatter formatter = new HelpFormatter();
            formatter.setWidth(200);
            formatter.printHelp("ConvBE", getHelpHeader(), userOptions, getHelpFooter());

        } else if (args.length == 1) {

            String arg0 = args[0];
            // These matches are exact and case-sensitive, unlike the "convert" test; any other
            // lone token goes to parseArguments, where the missing required -f and -o raise a
            // ParseException.
            switch (arg0) {
                case ("--version"):
                case ("-v"):
                    VersionHandler versionHandler = new VersionHandler();
                    System.out.println(versionHandler.getVersionFromResource());
                    break;
                case ("--help"):
                case ("-h"):
                    HelpFormatter formatter = new HelpFormatter();
                    formatter.setWidth(200);
                    formatter.printHelp("ConvBE", getHelpHeader(), userOptions, getHelpFooter());
                    break;
                default:
                    parseArguments(args, totalOptions);
                    break;
            }
        } else {
            // With two or more tokens, --help and --version are parsed as ordinary flags and never
            // acted on, and -f and -o are still required.
            parseArguments(args, totalOptions);
        }
    }

    /**
     * Rebuilds a flat argument array from Clipr's dictionary; values equal to "true" (any case)
     * become bare flags, "false" drops the key, and null or blank values are skipped.
     */
    public static String[] adaptedArgs(Map<String, String> inputMap) {
        // List of keys to exclude
        Set<String> excludedKeys = Set.of("command", "logger-format");

        // Prepare a list to hold the resulting args
        List<String> args = new ArrayList<>();

        // Iterate through the map entries
        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Skip excluded keys or keys with empty values
            if (excludedKeys.contains(key) || value == null || value.isBlank()) {
                continue;
            }

            // Prepare the key with a leading "--" and add it as a new arg
            String flag = "--" + key;

            // Dropping the flag makes the option count as off, since parseArguments tests boolean
            // options only with hasOption.
            if (value.equalsIgnoreCase("false")) {
                continue;
            }

            if (value.equalsIgnoreCase("true")) {
                args.add(flag);
            } else { // For key with a string value (add key and value as separate entries)
                args.add(flag);
                args.add(value);
            }
        }

        // Convert the list to an array of Strings
        return args.toArray(new String[0]);
    }

    private static void parseArguments(String[] args, Options options) throws IOException {
        String logicModelPath;
        boolean testMode;
        boolean isDebugMode;
        boolean jsonMode;
        boolean ciMode;
        String convVersion;
        String outDirPath;
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        String target = "IMX500";
        String logLevel;
        String loggerContext = "convbe";
        String loggerComponentSuffix = "";
        String graphMemOptLevel = GRAPH_MEM_OPT_LEVEL_DEFAULT;

        try {
            // The final true stops option parsing at the first unrecognised token and leaves the
            // rest in the leftover list, which is never read, instead of raising a ParseException.
            cmd = parser.parse(options, args, true);

            logicModelPath = cmd.getOptionValue(IN_FILE_PATH_ARG);
            testMode = false;
            isDebugMode = false;
            jsonMode = false;
            ciMode = false;
            convVersion = RELEASE_VERSION;
            outDirPath = cmd.getOptionValue(OUT_DIR_ARG, "." + SystemSettings.FILE_SEP);
            isDebugMode = cmd.hasOption(DEBUG_ARG) ? true : false;
            // The converter receives debug state as the string "true" or "empty", not as a
            // boolean.
            String debugMode = isDebugMode ? "true" : "empty";
            // The logger-level value is optional, so both an absent and a bare --logger-level give
            // "off".
            logLevel = parseStringArgCmd(cmd, LOG_LEVEL_LONG_ARG, "off");

            if (cmd.hasOption(JSON_ARG)) {
                jsonMode = true;
            }

            if (cmd.hasOption(CI_ARG)) {
                ciMode = true;
            }

            if (cmd.hasOption(LOGGER_COMPONENT_LONG_SUFFIX)) {
                loggerComponentSuffix = cmd.getOptionValue(LOGGER_COMPONENT_LONG_SUFFIX);
            }

            if (cmd.hasOption(LOGGER_CONTEXT_LONG_ARG)) {
                loggerContext = cmd.getOptionValue(LOGGER_CONTEXT_LONG_ARG);
            }

            if (cmd.hasOption(TARGET_ARG)) {
                target = cmd.getOptionValue(TARGET_ARG);
            }

            // The mask takes an optional value, so a bare --graph_mem_opt keeps the default.
            graphMemOptLevel = parseStringArgCmd(cmd, GRAPH_MEM_OPT, GRAPH_MEM_OPT_LEVEL_DEFAULT);

            if (cmd.hasOption(CONVERTER_VERSION_ARG)) {
                convVersion = cmd.getOptionValue(CONVERTER_VERSION_ARG);
            }

            ConverterBE converterBE = new ConverterBE(convVersion, convVersion, convVersion);

            // testMode is still false here because no option sets it; finite is called only after
            // exec returns.
            converterBE.exec(logicModelPath, outDirPath, debugMode, testMode, logLevel, target, graphMemOptLevel, jsonMode, true, ciMode,loggerContext, loggerComponentSuffix);
            converterBE.finite();

        } catch (ParseException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Builds the options shown in help; -f and -o are marked required, so every parse that reaches
     * parseArguments demands both.
     */
    private static Options getUserOptions() {
        Options options = new Options();

        Option filePath = new Option("f", IN_FILE_PATH_ARG, true, "the path to the logic Model");
        filePath.setArgName("Logic_Model_Path");
        filePath.setRequired(true);
        options.addOption(filePath);

        Option outDirPath = new Option("o", OUT_DIR_ARG, true, "the output dir path");
        outDirPath.setArgName("Output_Dir_Path");
        outDirPath.setRequired(true);
        options.addOption(outDirPath);

        Option convVersion = new Option(CONVERTER_VERSION_SHORT_ARG, CONVERTER_VERSION_ARG, true, "conversion version");
        convVersion.setArgName("Conversion Version");
        convVersion.setRequired(false);
        options.addOption(convVersion);

        Option help = Option.builder(HELP_SHORT_ARG).longOpt(HELP_ARG).desc("help information").required(false).build();
        options.addOption(help);

        Option version = Option.builder(VERSION_SHORT_ARG).longOpt(VERSION_ARG).desc("version information").required(false).build();
        options.addOption(version);

        return options;
    }

    /**
     * Builds options that parsing accepts but help never shows; several have no short name, so
     * they are reachable only by their long form.
     */
    private static Options getAdvancedOptions() {
        Options options = new Options();

        Option target = new Option("t", TARGET_ARG, true, "target name (IMX500/SVP8150");
        target.setArgName("Target_Name");
        target.setRequired(false);
        options.addOption(target);

        Option loggerContext = new Option(null, LOGGER_CONTEXT_LONG_ARG, true, "logger context of execution");
        loggerContext.setArgName("Logger_context");
        loggerContext.setRequired(false);
        options.addOption(loggerContext);

        Option loggerComponentSuffix = new Option(null, LOGGER_COMPONENT_LONG_SUFFIX, true, "logger component suffix of execution - when executing two instances at the same process");
        loggerComponentSuffix.setArgName("Logger_component_suffix");
        loggerComponentSuffix.setRequired(false);
        options.addOption(loggerComponentSuffix);

        Option isDebugMode = new Option("d", DEBUG_ARG, false, "boolean, debugMode enable flag");
        isDebugMode.setRequired(false);
        options.addOption(isDebugMode);

        Option logLevel = new Option(null, LOG_LEVEL_LONG_ARG, true, "boolean, log file flag");
        logLevel.setRequired(false);
        logLevel.setOptionalArg(true);
        options.addOption(logLevel);

        Option jsonMode = new Option("j", JSON_ARG, false, "boolean, json mode flag");
        jsonMode.setRequired(false);
        jsonMode.setOptionalArg(true);
        options.addOption(jsonMode);

        Option ciMode = new Option(null, CI_ARG, false, "boolean, ci mode flag");
        ciMode.setRequired(false);
        ciMode.setOptionalArg(true);
        options.addOption(ciMode);

        Option optLevel = new Option(null, GRAPH_MEM_OPT, true, "graph memory optimization mask");
        optLevel.setRequired(false);
        optLevel.setOptionalArg(true);
        options.addOption(optLevel);

        return options;
    }

    /**
     * Merges both option sets into a fresh Options so parsing sees every flag while help can still
     * print the user set alone; required markings carry over with each Option.
     */
    private static Options uniteOptions(Options options1, Options options2) {
        Options outOptions  = new Options();

        for (Object option : options1.getOptions()) {
            outOptions.addOption((Option) option);
        }

        for (Object option : options2.getOptions()) {
            outOptions.addOption((Option) option);
        }

        return outOptions;
    }

    private static String getHelpHeader() {
        // The header starts with RELEASE_VERSION, so help always shows the built-in version even
        // when --conv_version selects another.
        return RELEASE_VERSION + SystemSettings.LINE_SEP + "ConvBE(c) 2022 Acme Devices Ltd.";
    }

    private static String getHelpFooter() {
        return "Conversion command: " + SystemSettings.LINE_SEP + "> ConvBE -f <Logic_Model_Path>  -o <Output_Dir_Path>";
    }

    /**
     * Returns the option's value, or the default when the option is absent or was given without a
     * value; for example, a bare --graph_mem_opt gives GRAPH_MEM_OPT_LEVEL_DEFAULT, while
     * --graph_mem_opt 5 gives "5".
     */
    private static String parseStringArgCmd(CommandLine cmd, String paramName, String defaultArgValue) {
        String retVal = defaultArgValue;
        if (cmd.hasOption(paramName)) {
            retVal = cmd.getOptionValue(paramName);
            if (retVal == null) {
                retVal = defaultArgValue;
            }
        }
        return retVal;
    }

}
