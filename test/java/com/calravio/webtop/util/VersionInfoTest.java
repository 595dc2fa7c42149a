/*
 * Captures System.out while VersionInfo.main runs with no arguments, and restores the stream even
 * if main throws. It then checks the line count and the first and last lines.
 */
package com.calravio.webtop.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionInfoTest
{
	@Test
	public void mainPrintsFiveLines()
	{
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			VersionInfo.main(new String[0]);
		}
		finally
		{
			System.setOut(saved);
		}
		// \R matches any line break, so the count holds whatever separator the platform prints.
		String[] lines = out.toString().split("\\R");
		assertEquals(5, lines.length);
		assertEquals("Webtop version          :  10.24", lines[0]);
		assertEquals("Form Generator Version  :  v047", lines[4]);
	}
}
