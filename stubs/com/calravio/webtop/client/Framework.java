/*
 * STAND-IN for the desktop client framework (com.calravio.webtop.client.Framework), which is not
 * available. It only serves downloads: a request's serverFile is read from a local folder that
 * stands in for the server.
 */
package com.calravio.webtop.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Framework
{
	private final File m_serverFolder;

	/**
	 * @param serverFolder the folder that stands in for the server's files
	 */
	public Framework(File serverFolder)
	{
		m_serverFolder = serverFolder;
	}

	/**
	 * Opens the server file a download request names (method downloadFile, serverFile with '\'
	 * or '/' separators).
	 */
	public InputStream download(Hashtable request) throws IOException
	{
		if (!"downloadFile".equals(request.get("method")))
		{
			throw new IOException("Not a download request: " + request.get("method"));
		}
		String serverFile = ((String) request.get("serverFile")).replace('\\', '/');
		return new FileInputStream(new File(m_serverFolder, serverFile));
	}
}
