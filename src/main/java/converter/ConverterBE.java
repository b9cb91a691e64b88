/*
 * Runs the converter backend as three stages in a fixed order, each feeding the next through a
 * shared output tree: ETD model generation into temp/dspConvOut, CFG generation from that model
 * into temp/cfgConvOut, then optimization in the same cfgConvOut directory. Logging goes through
 * the TestOptions singleton, which exec configures before any stage runs. Any stage failure logs
 * the cause, copies that stage's log folder under outputDir/log, schedules temp folders for
 * deletion and ends the process with a stage-specific SystemExitCode. The static version fields
 * set by the constructor are what the static writeDnnConvArgsFile later writes out.
 */
package converter;

import chipDependent.common.OptInterfacesApi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsp.common.Calc;
import dsp.common.FileTools;
import dsp.common.Param;
import dsp.common.TestOptions;
import dsp.etdmodel.general.EtdModel;
import dsp.logic.NetworkInfo;

import execution.OptimizationExection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import network.parser.EtdModelGeneration;

import org.apache.commons.io.FileUtils;

import services.OptLevel;

public class ConverterBE {

	/**
	 * Static, so the constructor's arguments become visible to static helpers such as
	 * writeDnnConvArgsFile; a new instance overwrites them for every caller.
	 */
	public static String DSP_OPT_VER;
	public static String DESCRIPTION;
	/**
	 * Target name that exec resolves from its argument and passes to CFG generation; empty until
	 * exec runs.
	 */
	public static String TARGET;
	public static String RELEASE_VERSION;
	
	public ConverterBE(String RELEASE_VERSION, String DSP_OPT_VER, String DESCRIPTION) {
		this.DSP_OPT_VER = DSP_OPT_VER;
		this.DESCRIPTION = DESCRIPTION;
		this.TARGET = new String();
		this.RELEASE_VERSION = RELEASE_VERSION;
	}

	/**
	 * On success exec returns with the logger still running and finite is expected to stop it;
	 * every failure path stops the logger itself and calls System.exit instead of throwing.
	 */
	public void exec(String logicModelDirPath, String outputDir, String debugMode, boolean testMode,
			String logLevel, String target, String graphMemOptLevel, boolean jsonMode, boolean progressManagerEnable, boolean ciMode, String loggerContext, String loggerComponentSuffix) throws IOException
	{
        // start time
        double startTimeSeconds = System.currentTimeMillis();
        // Milliseconds become fractional seconds, so printConvertionTime receives values such as
        // 12.3456 rather than whole seconds.
        startTimeSeconds = startTimeSeconds / 1000;

        // Any output left from an earlier run is removed immediately, not on exit, before the
        // directory is recreated.
        deleteDirIfExist(outputDir);
		FileTools.createDir(outputDir);

        TestOptions testOptions = TestOptions.getInstance();
		// Logging stays off while the mode flags and optional progress manager are set, and the
		// requested level is applied only afterwards.
		testOptions.setLogLevelOFF();
		testOptions.setJsonMode(jsonMode);
		testOptions.setCiMode(ciMode);
		testOptions.setLoggerContext(loggerContext);
		testOptions.setLoggerComponentSuffix(loggerComponentSuffix);
		
		if (progressManagerEnable)
		{
			testOptions.initProgressManager();
		}
		testOptions.setLogLevel(logLevel);

		testOptions.setTestName("ConvBe");
		testOptions.setTestPath(outputDir);

		// All log levels except OFF log to a file
		if (!testOptions.isLogLevelOFF())
		{
			// The file log is enabled only after setLogLevel, because the OFF check depends on the
			// level just applied.
			testOptions.enableLogFile();
		}
		testOptions.convBeLoggerMode = true;
		testOptions.testInit();

		testOptions.logger.info("input logic Model = " + logicModelDirPath);
		testOptions.logger.info("output dir = " + outputDir);

		// Only three target strings are accepted; one of them is stored in TARGET under a
		// different name than the one passed in.
		if (target.equals("SVP8150"))
			TARGET = "SVP8150";
		else if (target.equals("IMX500"))
			TARGET = "IMX500";
		else if (target.equals("CXD5623GG"))
			TARGET = "LYNX";
		else
		{
			// A fallback is assigned, but this branch always ends the process with the arguments
			// exit code.
			TARGET = "IMX500";  //default
			testOptions.logger.error("Error: Invalid target type, legal options are - IMX500 (default), SVP8150.");
			testOptions.getInstance().logger.stopLoggerUnValidated();
			System.exit(SystemExitCode.EXIT_CODE_ARGUMENTS_ISSUE);
		}
		
		OptLevel optLevel = new OptLevel(graphMemOptLevel);
		
		//Check that the input directory exists
		boolean valid = true;
		try 
		{
			// Only existence is tested, so a regular file at this path also passes; the exception
			// is just a route into the invalid branch.
			if(!new File(logicModelDirPath).exists())
				throw new FileNotFoundException();
		}
		catch (FileNotFoundException e) 
		{
			valid = false;
		}
		if(!valid)
		{
			testOptions.logger.error("Logic Model Directory is not exist !");
            TestOptions.getInstance().logger.stopLoggerUnValidated();
			System.exit(SystemExitCode.EXIT_CODE_ARGUMENTS_ISSUE);
		}
		
		// Layout under outputDir: temp/dspConvOut, temp/cfgConvOut and log, where stage logs are
		// collected so they outlive temp cleanup.
		String tempDir = Calc.fullfile(new String[] {outputDir, "temp"});
		String logsDir = Calc.fullfile(new String[] {outputDir, "log"});

        String dspConvOut = Calc.fullfile(new String[] {tempDir,  "dspConvOut"});
        String cfgConvOut = Calc.fullfile(new String[] {tempDir,  "cfgConvOut"});
        // Optimization works inside the CFG stage's directory, so its failure cleanup deletes that
        // same folder a second time.
        String optConvOut = cfgConvOut;
     
        boolean debugModeBool = false;
        // The literal "empty" means no debug option was given and leaves debug off; any other text
        // is parsed by Param.getBoolean.
        if (!debugMode.equals("empty"))
            debugModeBool = new Param(debugMode).getBoolean();
        
        // RUN ETD
        EtdModel etdModel = null;
        try
        {
        	EtdModelGeneration etdModelGeneration = new EtdModelGeneration(logicModelDirPath, dspConvOut, debugModeBool, false, logLevel ,optLevel.getOptLevelDspConv());
			etdModelGeneration.exec();

            etdModel = etdModelGeneration.getEtdModel();
            // Log and debug JSON are copied out of dspConvOut right away, because that folder is
            // deleted if a later stage fails.
            copyLogDir(dspConvOut, logsDir, "etdConvManagerLog", true);
            copyFile(dspConvOut, logsDir, "flnsDebugInfo.json");
        }
        catch (Exception e)
        {
        	String preErrMsg = "EtdConvManager Error: ";
            writeErrorToScreen(preErrMsg, e);
            writeErrorToLog(logLevel, preErrMsg, e);
            copyLogDir(dspConvOut, logsDir, "etdConvManagerLog", true);
            // Deletion is deferred to JVM shutdown, which the System.exit just below triggers, so
            // the log copy made above is kept.
            deleteDirIfExist(dspConvOut, true);
            testOptions.getInstance().logger.stopLoggerUnValidated();
            System.exit(SystemExitCode.EXIT_CODE_ETD_CONV_MANAGER_ISSUE);
        }
        catch (Throwable e)
        {
        	String preErrMsg = "EtdConvManager Error: ";
            writeErrorToScreen(preErrMsg, e);
        	testOptions.logger.error("\n" + preErrMsg + e.getMessage());
            writeErrorToLog(logLevel, preErrMsg, e);
            copyLogDir(dspConvOut, logsDir, "etdConvManagerLog", true);
            deleteDirIfExist(dspConvOut, true);
            testOptions.getInstance().logger.stopLoggerUnValidated();
            System.exit(SystemExitCode.EXIT_CODE_ETD_CONV_MANAGER_ISSUE);
        }

		// RUN CFG
		try 
		{
            String etdModelPath = Calc.fullfile(new String[] {dspConvOut, "etdModel.json"});
            // CFG generation gets both the etdModel.json path written by the ETD stage and the
            // in-memory model object, plus the resolved TARGET.
            CfgModelGeneration cfgModelGeneration = new CfgModelGeneration(etdModelPath, etdModel, cfgConvOut, debugModeBool, testMode, logLevel, true, false, TARGET, optLevel.getOptLevelCfgConv());
			cfgModelGeneration.exec();
			copyLogDir(cfgConvOut, logsDir, "cfgConvManagerLog", false);
		} 
		catch (Exception e)
		{
        	String preErrMsg = "CfgConvManager Error: ";
			writeErrorToScreen(preErrMsg, e);
            writeErrorToLog(logLevel, preErrMsg, e);
            copyLogDir(cfgConvOut, logsDir, "cfgConvManagerLog", false);
			deleteDirIfExist(dspConvOut, true);
			deleteDirIfExist(cfgConvOut, true);
			testOptions.getInstance().logger.stopLoggerUnValidated();
			System.exit(SystemExitCode.EXIT_CODE_CFG_CONV_MANAGER_ISSUE);
		}
        catch (Throwable e)
        {
        	String preErrMsg = "CfgConvManager Error: ";
        	writeErrorToScreen(preErrMsg, e);
            writeErrorToLog(logLevel, preErrMsg, e);
            copyLogDir(cfgConvOut, logsDir, "cfgConvManagerLog", false);
            deleteDirIfExist(dspConvOut, true);
            deleteDirIfExist(cfgConvOut, true);
			testOptions.getInstance().logger.stopLoggerUnValidated();
            System.exit(SystemExitCode.EXIT_CODE_CFG_CONV_MANAGER_ISSUE);
        }

        // Declared outside the try so the handlers can reach it; it may still be null there if
        // construction threw.
        OptimizationExection optModelGeneration = null;
		//RUN OPT
		try
		{
            optModelGeneration = new OptimizationExection(optConvOut, debugModeBool, testMode, logLevel, optLevel.getOptLevelOptConv(), true);
            optModelGeneration.setSystemRun(true);
            optModelGeneration.exec();
            copyLogDir(optConvOut, logsDir, "optConvManagerLog", true);
		 }
		catch (Exception e)
        {
			// Utilization is reported before the error text, using the static counters the
			// optimizer left behind.
			writeOptResultsToScreen(optModelGeneration, optLevel);
        	String preErrMsg = "OptConvManager Error: ";
			writeErrorToScreen(preErrMsg, e);
			writeErrorToLog(logLevel, preErrMsg, e);
			copyLogDir(optConvOut, logsDir, "optConvManagerLog", true);
			deleteDirIfExist(dspConvOut, true);
			deleteDirIfExist(cfgConvOut, true);
			deleteDirIfExist(optConvOut, true);
			testOptions.getInstance().logger.stopLoggerUnValidated();
			System.exit(SystemExitCode.EXIT_CODE_OPT_CONV_MANAGER_ISSUE);
		}
        catch (Throwable e)
        {
        	writeOptResultsToScreen(optModelGeneration, optLevel);
        	String preErrMsg = "OptConvManager Error: ";
        	writeErrorToScreen(preErrMsg, e);
            writeErrorToLog(logLevel, preErrMsg, e);
            copyLogDir(optConvOut, logsDir, "optConvManagerLog", true);
            deleteDirIfExist(dspConvOut, true);
            deleteDirIfExist(cfgConvOut, true);
            deleteDirIfExist(optConvOut, true);
    		testOptions.getInstance().logger.stopLoggerUnValidated();
            System.exit(SystemExitCode.EXIT_CODE_OPT_CONV_MANAGER_ISSUE);
        }
        
        // Limit and count are read only after optimization completes, and the opt level is
        // replaced by the level the optimizer reports, so the logged hex reflects what was
        // actually used.
        int maxConfiguration = OptInterfacesApi.getInstance().getOptConstants().getMaxConfiguration();
        int NumOfCfg = OptimizationExection.getNumOfCfg();
        optLevel.setOptLevelOptConv(OptimizationExection.getOptimizationLevel());
        
        boolean isBinValid = true;
        // The check is strict: a count equal to the maximum still passes and reports 100%.
        if (NumOfCfg > maxConfiguration)
        	isBinValid = false; 
	    	   
	   	// report graph memory utilization
       	if (isBinValid == true )
       	{
			try
			{
	       		// Integer arithmetic truncates the percentage, e.g. 37 of 64 configurations gives
	       		// 3700 / 64 = 57%.
	       		testOptions.logger.info("Message: graph memory utilization - " + (NumOfCfg*100/maxConfiguration) + "%, opt level - " + optLevel.getOptLevelHex() + "");
	       		testOptions.logger.info("Message: graph total configuration - " + NumOfCfg + "");
	       		testOptions.logger.hinfo("Converter Backend successfully completed!");
			}
			catch (Exception e)
			{
				String preErrMsg = "ConvBe Error: ";
	            testOptions.logger.error("\n" + preErrMsg + e.getMessage());
	            TestOptions.getInstance().logger.stopLoggerUnValidated();
	            System.exit(SystemExitCode.EXIT_CODE_CONVBE_ISSUE);
			}
       	}
        else
       	{	
			// Over the limit the same figure exceeds 100, e.g. 80 of 64 gives 125%, and the run
			// ends with the ConvBe exit code.
			testOptions.logger.error("Message: graph memory utilization - " + (NumOfCfg*100/maxConfiguration) + "%, opt level " + optLevel.getOptLevelHex() + "", "ICFGMCBE");
			testOptions.logger.info("Message: graph total configuration - " + NumOfCfg + "");
			testOptions.getInstance().logger.stopLoggerUnValidated();
			System.exit(SystemExitCode.EXIT_CODE_CONVBE_ISSUE);
       	}
		
		// end time
        double endTimeSeconds = System.currentTimeMillis();
        endTimeSeconds = endTimeSeconds / 1000;

        // print time
		printConvertionTime(startTimeSeconds, endTimeSeconds);
	}
	
	/**
	 * Stops the logger through the validated path, unlike the unvalidated stop used before each
	 * exit in exec.
	 */
	public void finite()
	{
		TestOptions.getInstance().logger.stopLoggerValidated();
	}

    /**
     * Writes args_dnnconv.json into dspConvOut from the network info and the static version
     * fields, so a ConverterBE must have been constructed first for those values to be set.
     */
    public static void writeDnnConvArgsFile(String flnModelDirPath, NetworkInfo networkInfo, String dspConvOut)
    {
        Map<String, String> argumentsDnnConv = new HashMap<String,String>();
        argumentsDnnConv.put("dnnParamsSchema", Calc.fullfile(new String[] {flnModelDirPath, "dnnParams.xsd"}));
        argumentsDnnConv.put("dnnParams", Calc.fullfile(new String[] {flnModelDirPath, "dnnParams.xml"}));
        argumentsDnnConv.put("Converter version", DSP_OPT_VER);
        argumentsDnnConv.put("Release version", RELEASE_VERSION);
        argumentsDnnConv.put("Description", DESCRIPTION);
        argumentsDnnConv.put("Network ID", networkInfo.getNetworkId());
        argumentsDnnConv.put("Network Name", networkInfo.getNetworkName());
        toJson(Calc.fullfile(new String[] {dspConvOut, "args_dnnconv.json"}), argumentsDnnConv);
    }
    
    /**
     * Serializes the map with default Gson settings as one line; a failure to open the file is
     * reported through TestOptions.assertion and nothing is written.
     */
    public static void toJson(String filePath, Map arguments) throws RuntimeException
    {
        PrintWriter out = null;

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        String jsonStr = gson.toJson(arguments);
        try
        {
        	out = new PrintWriter(filePath);
            out.println(jsonStr);
            out.flush();
        }
        catch (IOException ex)
        {
        	TestOptions.getInstance().assertion(false, ex.getMessage());
        	return;
        }
        finally
        {
        	if(out != null)
        	{
        		out.close();
        	}
        }
    }
    
    public static void deleteDirIfExist(String dirPath)
    {
    	deleteDirIfExist(dirPath, false);
    }
    
    /**
     * Absent paths and plain files are ignored and IOExceptions are swallowed; with onExit the
     * removal is only registered and happens when the JVM shuts down.
     */
    public static void deleteDirIfExist(String dirPath, boolean onExit)
    {
    	File dir = new File(dirPath);
    	if (dir.exists() && dir.isDirectory())
    	{
    		try
    		{
    			if (onExit)
    				FileUtils.forceDeleteOnExit(new File(dirPath));
    			else
    				FileUtils.deleteDirectory(new File(dirPath));
    		}
		    catch (IOException e)
		    {}
    	}
    }

    /**
     * The generation object is not read; the utilization figures come from static
     * OptimizationExection state and the opt constants, using the same truncating percentage as
     * exec.
     */
    private void writeOptResultsToScreen(OptimizationExection optModelGeneration, OptLevel optLevel)
    {
        int maxConfiguration = OptInterfacesApi.getInstance().getOptConstants().getMaxConfiguration();
        int NumOfCfg = OptimizationExection.getNumOfCfg();
        
        TestOptions.getInstance().logger.error("Message: graph memory utilization - " + (NumOfCfg*100/maxConfiguration) + "%, " +
        		"opt level - " + optLevel.getOptLevelHex() + "");
        TestOptions.getInstance().logger.info("Message: graph total configuration - " + NumOfCfg + "");
    }

    private void writeErrorToScreen(String prefix, Exception e)
    {
    	// The cause's message is logged rather than the exception's own, falling back to "general
    	// exception" when there is no cause.
    	if (e.getCause() != null)
    	{
    		TestOptions.getInstance().logger.error("\n" + prefix + e.getCause().getMessage());
    	}
        else
    	{
    		TestOptions.getInstance().logger.error("\n" + prefix + "general exception");
    	}

        TestOptions.getInstance().logger.error("Converter Backend finished with errors!");
    }

    private void writeErrorToScreen(String prefix, Throwable e)
    {
    	if (e.getCause() != null)
    	{ 
    		TestOptions.getInstance().logger.error("\n" + prefix + e.getCause().getMessage());
    	}
    	else
    	{
    		TestOptions.getInstance().logger.error("\n" + prefix + "general exception");
    	}

    	TestOptions.getInstance().logger.error("Converter Backend finished with errors!");
    }
    
    private void writeErrorToLog(String logLevel, String msg, Exception e)
	{
		// The full exception, stack included, goes to the log only when logging is not OFF.
		if (!TestOptions.getInstance().isLogLevelOFF())
		{
			TestOptions.getInstance().logger.error(msg, e);
		}
	}

    private void writeErrorToLog(String logLevel, String msg, Throwable e)
	{
		if (!TestOptions.getInstance().isLogLevelOFF())
		{
			TestOptions.getInstance().logger.error(msg, e);
		}
	}
    
	/**
	 * Copies the stage's log subfolder into dstDirPath under newFileName; a stage that wrote no
	 * log folder is skipped, and copy errors are only printed to standard output.
	 */
	private void copyLogDir(String srcDirPath, String dstDirPath, String newFileName, boolean closeLogFile)
	{
		try
		{
			String logPath = Calc.fullfile(new String[] {srcDirPath, "log"});
			File logDir = new File(logPath);

			if (logDir.exists())
			{
				FileUtils.copyDirectory(logDir, new File(Calc.fullfile(new String[] {dstDirPath, newFileName})));
			}
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}
	}
	
	private void printConvertionTime(double startTimeSeconds, double endTimeSeconds)
	{
		// print time
        double convertionTimeSecs = endTimeSeconds - startTimeSeconds;
        // display result, up to 2 digits
        if (convertionTimeSecs < 60)
        {
        	// Rounds to two decimals, e.g. 12.3456 s becomes 1234.56, rounds to 1235 and prints
        	// 12.35.
        	double convertionTimeSecsRounded = (double) Math.round (convertionTimeSecs * 100);
        	convertionTimeSecsRounded = convertionTimeSecsRounded / 100;
            TestOptions.getInstance().logger.hinfo("Conversion time is " + convertionTimeSecsRounded + " Seconds");
        }
        else
        {
        	// Splits into whole minutes and a rounded remainder, e.g. 125.456 s gives 2 minutes
        	// and 5.456 s, printed as 5.46.
        	int convertionTimeMins = (int) (convertionTimeSecs / 60);
        	
        	double convertionTimeSecReminder = convertionTimeSecs - (convertionTimeMins * 60);
        	double convertionTimeSecsRemRounded = (double) Math.round (convertionTimeSecReminder * 100);
        	convertionTimeSecsRemRounded = convertionTimeSecsRemRounded / 100;
            TestOptions.getInstance().logger.hinfo("Conversion time is " + convertionTimeMins + " Minutes and " + convertionTimeSecsRemRounded + " Seconds");
        }
	}
	
	/**
	 * Copies one regular file under the same name; a missing source or a directory is skipped.
	 */
	private void copyFile(String srcDirPath, String dstDirPath, String filename)
	{
		try
		{
			String srcPath = Calc.fullfile(new String[] {srcDirPath, filename});
			File srcFile = new File(srcPath);

			if (srcFile.exists() && !srcFile.isDirectory())
			{
				FileUtils.copyFile(srcFile, new File(Calc.fullfile(new String[] {dstDirPath, filename})));
			}
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}
	}


}
