package com.calravio.webtop.client.trusted;

import com.calravio.webtop.client.Framework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;

/**
 * Moves files between the server and the client through the client framework.
 */
public class FileTransferer
{
	/**
	 * Downloads the file that a request (backend, method downloadFile, serverFile, clientFile, ...)
	 * names and writes it to its clientFile.
	 *
	 * @param size the size the server announced, in bytes (the framework shows no progress here)
	 * @throws UncheckedIOException when the file cannot be fetched or written
	 */
	public static void downloadFile(Framework framework, Hashtable request, long size)
	{
		File clientFile = new File((String) request.get("clientFile"));
		try (InputStream in = framework.download(request))
		{
			FileUtils.copyInputStreamToFile(in, clientFile);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
