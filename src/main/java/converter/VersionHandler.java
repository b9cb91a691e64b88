/*
 * Reads the version text from the classpath resource version.properties, taking only its first
 * line verbatim instead of parsing key-value properties. On an IOException it logs through the
 * shared TestOptions logger and returns an empty string, and the finally block closes both the raw
 * stream and its reader.
 */
package converter;

import dsp.common.TestOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VersionHandler {
	public String getVersionFromResource()
	{
		String versionFileName = "version.properties";
		InputStream verFileStream = null;
		BufferedReader br = null;
		
		try
		{
			verFileStream = getClass().getClassLoader().getResourceAsStream(versionFileName);
			br = new BufferedReader(new InputStreamReader(verFileStream));
			
			return br.readLine();
		}
		catch(IOException e)
		{
			TestOptions.getInstance().logger.error(e);
			return "";
		}
		finally
		{
			try 
			{
				if(verFileStream != null)
					verFileStream.close();
				if(br != null)
					br.close();
			} 
			catch (IOException e)
			{
				TestOptions.getInstance().logger.error(e);
			}
		}
	
	}
}
