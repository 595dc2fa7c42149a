/*
 * Checks XsltService, which transforms an XML stream with an XSLT stream into an output stream.
 * The tests use a stylesheet read from a file and the default stylesheet that turns the license
 * configuration into the PIM form, and they expect refusals from secure processing.
 */
package com.branerix.pim.synchronizer.erpln.config;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ERP LN license configuration to the PIM's.
 */
public class XsltServiceTest
{
	/**
	 * Holds one license with product, user count and expiry, plus a company element whose text has
	 * spaces around it. The default stylesheet is expected to give company id 100 without the
	 * spaces.
	 */
	private static final String LN = "<erplnLicenseConfiguration><license product=\"PIM\" users=\"25\" expires=\"2026-12-31\">"
			+ "<company> 100 </company></license></erplnLicenseConfiguration>";
	/**
	 * The opening tag is left unclosed so each test can add namespace declarations before it
	 * writes the closing '>'.
	 */
	private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The XML is encoded as UTF-8 and the result decoded as UTF-8, so the assertions compare plain
	 * text.
	 */
	private static String transform(String xml, InputStream xsl) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XsltService.transformErplnConfigXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), xsl, out);
		return out.toString("UTF-8");
	}

	private static InputStream stream(String text)
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void transform() throws Exception
	{
		File xsl = folder.newFile("users.xsl");
		Files.write(xsl.toPath(), (XSL + "><xsl:template match=\"/\"><users><xsl:value-of select=\"//@users\"/></users>"
				+ "</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		// The stylesheet takes the string value of the users attribute found anywhere in the
		// input, so the output holds 25.
		assertTrue(transform(LN, XsltService.inputXslStream(xsl)).contains("<users>25</users>"));
		String pim = transform(LN, XsltService.defaultErplnXslConfigurationStream());
		assertTrue(pim, pim.contains("<pimLicenseConfiguration>"));
		assertTrue(pim, pim.contains("<physicalLicense product=\"PIM\" maxUsers=\"25\" validUntil=\"2026-12-31\">"));
		assertTrue(pim, pim.contains("<company id=\"100\"/>"));
	}

	@Test
	public void refusals() throws Exception
	{
		try
		{
			// A missing stylesheet file must fail with FileNotFoundException at inputXslStream,
			// before any transform starts.
			XsltService.inputXslStream(new File(folder.getRoot(), "none.xsl"));
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		// secure processing: no Java extension functions, no external DTD
		try
		{
			// The stylesheet binds a prefix to a Java class namespace and calls a method through
			// it. The transform must fail with a message that names secure processing.
			transform(LN, stream(XSL + " xmlns:rt=\"http://xml.apache.org/xalan/java/java.lang.Runtime\">"
					+ "<xsl:template match=\"/\"><xsl:value-of select=\"rt:getRuntime()\"/></xsl:template></xsl:stylesheet>"));
			fail();
		}
		catch (TransformerException expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().contains("secure processing"));
		}
		File dtd = folder.newFile("e.dtd");
		try
		{
			// The input declares an external DTD by file URI. The file exists, so the failure
			// comes from the access rule, which the message names as accessExternalDTD, and not
			// from a missing file.
			transform("<!DOCTYPE e SYSTEM \"" + dtd.toURI() + "\"><e/>", XsltService.defaultErplnXslConfigurationStream());
			fail();
		}
		catch (TransformerException expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().contains("accessExternalDTD"));
		}
	}
}
