/*
 * Makes sure a print package is present in the temporary directory: the installer reads the
 * version text from an extracted Version.txt and compares it with a fixed version string. When
 * they differ, it downloads the zip from the server, extracts it into the temporary directory and
 * deletes the zip.
 */
package com.calravio.webtop.client.trusted;

import com.calravio.webtop.client.Framework;
import com.calravio.webtop.util.FileUtil;

import java.io.FileReader;
import java.util.Hashtable;

public abstract class WebPrintUtil
{
	//we hard code the version so that no JavaAPI need to be call to get the version.
	private static final String m_SSAWebPrintFileName = "SSAWebPrint.zip";
	private static final String m_SSAWebPrintVersion = "8.8a_PA.4349.32-bit";
	
	public static boolean installBWPrint(Framework dAppClient) throws SecurityException
	{
		// startsWith is used rather than equals because the version read is padded to 64 chars. An
		// empty result from a missing or unreadable file never matches, so it forces a download.
		if (!WebPrintUtil.getVersion().startsWith(WebPrintUtil.m_SSAWebPrintVersion))
		{
			//SSAWebPrint.zip download from server
			String strTempProgramFileName = SystemUtil.getTemporaryDirectory() + WebPrintUtil.m_SSAWebPrintFileName;

			Hashtable request = new Hashtable();
			request.put("backend", "webtop");
			request.put("method", "downloadFile");
			request.put("dialogTitle", strTempProgramFileName);
			request.put("clientFile", strTempProgramFileName);
			request.put("serverFile", "lib\\" + WebPrintUtil.m_SSAWebPrintFileName);
			request.put("textMode", "FALSE");
			// The size string here and the long passed to downloadFile hold the same value.
			request.put("size", "2603008");
			request.put("readOnly", "FALSE");
			FileTransferer.downloadFile(dAppClient,request,2603008L);
						
			//unzip SSAWebPrint.zip to the temporary directory
			FileUtil.extract(strTempProgramFileName, SystemUtil.getTemporaryDirectory());
			
			//clean up temporary program file 
			FileUtil.remove(strTempProgramFileName);
		}

		// Returns true on both paths.
		return true;
	}
	
	private static String getVersion() throws SecurityException
	{
		try
		{
			FileReader versionInputStream = new FileReader(SystemUtil.getTemporaryDirectory() + "SSAWebPrint\\Version.txt");
			
			// Positions past the characters read stay null chars and remain in the returned
			// string.
			char[] buffer =  new char[64];
			versionInputStream.read(buffer);
			
			String strVersion = new String(buffer);	
			
			//clean up
			versionInputStream.close();
			
			return strVersion;
		}
		catch(java.io.FileNotFoundException e)
		{
			return "";
		}
		catch(java.io.IOException ioe)
		{
			return "";
		}
	}
}
