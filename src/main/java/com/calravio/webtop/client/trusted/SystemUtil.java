package com.calravio.webtop.client.trusted;

import java.io.File;

/**
 * Facts of the client's system.
 */
public class SystemUtil
{
	/** The temporary directory (java.io.tmpdir), ending in a separator. */
	public static String getTemporaryDirectory()
	{
		String dir = System.getProperty("java.io.tmpdir");
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
