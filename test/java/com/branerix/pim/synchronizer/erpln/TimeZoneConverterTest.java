/*
 * Checks that TimeZoneConverter maps names through the timezone.properties resource on the
 * classpath and returns any other name unchanged.
 */
package com.branerix.pim.synchronizer.erpln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.InputStream;
import java.time.ZoneId;
import java.util.Properties;

import org.junit.Test;

/**
 * Conversion with the shipped timezone.properties.
 */
public class TimeZoneConverterTest
{
	@Test
	public void convert() throws Exception
	{
		TimeZoneConverter converter = TimeZoneConverter.getInstance();
		assertEquals("Europe/Amsterdam", converter.convert("CET"));
		assertEquals("Asia/Tokyo", converter.convert("Asia/Tokyo"));
		Properties shipped = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("timezone.properties"))
		{
			shipped.load(in);
		}
		// Only rawKey entries are checked. Each raw value must map to something different, and
		// ZoneId.of throws on a result it does not know, which fails the test.
		for (String key : shipped.stringPropertyNames())
		{
			if (key.startsWith("rawKey"))
			{
				String raw = shipped.getProperty(key);
				assertNotEquals(raw, converter.convert(raw));
				ZoneId.of(converter.convert(raw));
			}
		}
	}

	@Test
	public void missingFileConvertsNothing()
	{
		// When the properties file cannot be found, the converter returns its input as is.
		assertEquals("CET", new TimeZoneConverter("missing.properties").convert("CET"));
	}
}
