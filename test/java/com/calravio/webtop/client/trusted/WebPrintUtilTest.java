/*
 * Checks that WebPrintUtil.installBWPrint downloads lib/SSAWebPrint.zip through Framework, unpacks
 * it into the folder named by java.io.tmpdir and leaves no copy of the archive there. Once the
 * archive is gone, a second install must throw UncheckedIOException.
 */
package com.calravio.webtop.client.trusted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calravio.webtop.client.Framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The print tool's download through the client framework.
 */
public class WebPrintUtilTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void installBWPrint() throws Exception
	{
		File server = folder.newFolder("server");
		File tmp = folder.newFolder("tmp");
		File zip = new File(server, "lib/SSAWebPrint.zip");
		zip.getParentFile().mkdirs();
		// The archive has a text entry and an entry with no data, both under one top folder. The
		// empty entry must still become a file.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("SSAWebPrint/Version.txt"));
			out.write("8.8a_PA.4349.32-bit".getBytes());
			out.putNextEntry(new ZipEntry("SSAWebPrint/bin/print.exe"));
		}
		// java.io.tmpdir is a JVM-wide property, so it is pointed at the test folder only inside
		// this try and restored in finally.
		String saved = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getPath());
		try
		{
			assertTrue(WebPrintUtil.installBWPrint(new Framework(server)));
			assertEquals("8.8a_PA.4349.32-bit", new String(Files.readAllBytes(new File(tmp, "SSAWebPrint/Version.txt").toPath())));
			assertTrue(new File(tmp, "SSAWebPrint/bin/print.exe").isFile());
			assertFalse(new File(tmp, "SSAWebPrint.zip").exists());
			// With the archive deleted, Framework's FileInputStream fails, and installBWPrint is
			// expected to throw rather than return false.
			zip.delete();
			try
			{
				WebPrintUtil.installBWPrint(new Framework(server));
				fail();
			}
			catch (UncheckedIOException expected)
			{
			}
		}
		finally
		{
			System.setProperty("java.io.tmpdir", saved);
		}
	}
}
