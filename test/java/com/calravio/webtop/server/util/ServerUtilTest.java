/*
 * Exercises the server utilities through their public calls. These include environment entries
 * kept in WebtopProperties, AutoComplete lookups, a per-user log filter, file name filters, a
 * tree, text writers, a parameter-substituting reader and Position parsing. The home folder
 * property is set once before any test, so every test that calls WebtopProperties.getInstance
 * works against settings under the same temporary home.
 */
package com.calravio.webtop.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server utilities as their callers use them.
 */
public class ServerUtilTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs before the first test, so that the settings the tests read and change live in a
	 * temporary folder.
	 */
	@BeforeClass
	public static void home() throws Exception
	{
		System.setProperty(WebtopUtils.HOME_PROPERTY, folder.newFolder("home").getPath());
	}

	@Test
	public void environments()
	{
		WebtopProperties settings = WebtopProperties.getInstance();
		EnvironmentCollection environments = new EnvironmentCollection();
		environments.build(settings);
		EnvironmentCollection.PropertiesEnvironment dev = environments.create("dev");
		// Each of the twelve keys gets its own lower-cased name as value, so each lookup below can
		// be checked against the key it reads.
		for (String key : "HOST BSE PROTOCOL PORT BSHELL COMMAND BAANVERSION SYSTEMMESSAGEALLOWED SYSTEMMESSAGEPOLL USERNAME PASSWORD DIRECTORY".split(" "))
		{
			dev.put(key, key.toLowerCase());
		}
		// After persist, getBaanEnvironmentParam on the shared settings sees the entry. delete is
		// expected to remove it from both the collection and the settings.
		dev.persist();
		assertEquals("port", settings.getBaanEnvironmentParam("dev", "PORT"));
		assertEquals("directory", settings.getBaanEnvironmentParam("dev", "DIRECTORY"));
		environments.delete("dev");
		assertNull(environments.get("dev"));
		assertNull(settings.getBaanEnvironmentParam("dev", "HOST"));
	}

	@Test
	public void environmentDefaultsAndFilters()
	{
		WebtopProperties settings = WebtopProperties.getInstance();
		// This entry has six filled fields followed by six empty ones. Its expected row below is
		// the same as prod's.
		settings.changeProperty("BaanERP", "ds.connection.blank", "h,/bse,jca.baanlogin.sso,1,bs,run,,,,,,");
		EnvironmentCollection environments = new EnvironmentCollection();
		environments.setDefault("USERNAME", "baan");
		environments.setDefault("PASSWORD", "secret");
		// A second PASSWORD default with an empty value follows the non-empty one, yet the
		// expected rows still show a filled password field.
		environments.setDefault("PASSWORD", "");
		environments.setDefault("DIRECTORY", "/home/baan");
		try
		{
			// setDefault is expected to reject HOST with IllegalArgumentException, while it
			// accepts USERNAME, PASSWORD and DIRECTORY.
			environments.setDefault("HOST", "x");
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
		environments.build(settings);
		// the shipped prod has six fields, test nine; blank's empty fields count as missing
		assertEquals("[BaanERP, true, 60, baan, c2VjcmV0, /home/baan]", fields(environments.get("prod")));
		assertEquals("[BaanERP, false, 30, baan, c2VjcmV0, /home/baan]", fields(environments.get("test")));
		assertEquals("[BaanERP, true, 60, baan, c2VjcmV0, /home/baan]", fields(environments.get("blank")));
		// Of the three environments, only test is expected to be non-SSO. Filtering by protocol
		// name without giving a name yields an empty result, not every entry.
		assertEquals("[test]", environments.selectBy(EnvironmentCollection.Filter.NON_SSO).toString());
		assertEquals("[prod]", environments.selectBy(EnvironmentCollection.Filter.PROTOCOL_NAME, "jca.baanlogin.ssl").toString());
		assertTrue(environments.selectBy(EnvironmentCollection.Filter.PROTOCOL_NAME).isEmpty());
	}

	/**
	 * Reads six fields in a fixed order and returns them as the bracketed list the assertions
	 * compare.
	 */
	private static String fields(EnvironmentCollection.PropertiesEnvironment env)
	{
		List<String> fields = new ArrayList<String>();
		for (String key : "BAANVERSION SYSTEMMESSAGEALLOWED SYSTEMMESSAGEPOLL USERNAME PASSWORD DIRECTORY".split(" "))
		{
			fields.add(env.get(key));
		}
		return fields.toString();
	}

	@Test
	public void autoComplete()
	{
		AutoComplete.add("City", "Amsterdam", "Capital of NL");
		AutoComplete.add("City", "Berlin", "Capital of DE");
		AutoComplete.add("City", "Bern");
		AutoComplete.add("City", "'s-Hertogenbosch");
		AutoComplete.add("Town", "Bergen");
		// Matching ignores case. 'ber' finds Berlin and Bern but not Bergen, which was added under
		// Town.
		assertEquals("[Berlin (Capital of DE), Bern ()]", rows(AutoComplete.get("City", "ber")));
		// This text matches only a description, so the one entry whose description starts with it
		// comes back.
		assertEquals("[Amsterdam (Capital of NL)]", rows(AutoComplete.get("City", "capital of n")));
		assertEquals("['s-Hertogenbosch ()]", rows(AutoComplete.get("City", "'s")));
		// The third argument caps the rows: four City entries exist, and two are returned.
		assertEquals(2, AutoComplete.get("City", "", 2).getLength());
		// Adding a value again without a description keeps its earlier description in the final
		// listing. The deleted value is gone from the listing, which is read after shutdown.
		AutoComplete.add("City", "Amsterdam");
		AutoComplete.delete("City", "Berlin");
		AutoComplete.shutdown();
		assertEquals("['s-Hertogenbosch (), Amsterdam (Capital of NL), Bern ()]", rows(AutoComplete.get("City", "")));
	}

	/**
	 * Sorting the lines makes the comparison independent of row order. An apostrophe sorts before
	 * capital letters, so the 's entry comes first.
	 */
	private static String rows(AutoComplete.RecordSet set)
	{
		List<String> rows = Arrays.asList(set.toString().split("\n"));
		Collections.sort(rows);
		return rows.toString();
	}

	@Test
	public void userFilter()
	{
		StringWriter out = new StringWriter();
		// The layout prints the MDC username and then the message, so every event that passes the
		// filter adds one 'name:message;'.
		WriterAppender appender = new WriterAppender(new PatternLayout("%X{username}:%m;"), out);
		UserFilter filter = new UserFilter();
		filter.setUser("alice");
		appender.addFilter(filter);
		Logger logger = Logger.getLogger("peruser");
		logger.setAdditivity(false);
		logger.addAppender(appender);
		// Four events are logged: with no user, with another user, with the filter's user, and
		// after the filter's user is cleared. Only the third passes, giving the single record that
		// is asserted.
		logger.info("nobody");
		LogContext.getInstance().setUsername("bob");
		logger.info("bob");
		LogContext.getInstance().setUsername("alice");
		logger.info("alice");
		filter.setUser(null);
		logger.info("unset");
		// The log4j MDC is per thread, so the username is removed to keep it from carrying into
		// later tests on this thread.
		MDC.remove(LogContext.USERNAME);
		assertEquals("alice:alice;", out.toString());
	}

	@Test
	public void fileFilters() throws Exception
	{
		File dir = folder.newFolder("files");
		for (String name : "a.JPEG b.jpg c.tar.jpeg jpeg apple Banana cherry".split(" "))
		{
			new File(dir, name).createNewFile();
		}
		new File(dir, "d.jpeg").mkdir();
		// The extension filter matches the last extension regardless of case. It skips b.jpg, the
		// bare name jpeg and the d.jpeg directory.
		assertEquals("[a.JPEG, c.tar.jpeg]", sorted(dir.list(new FileExtensionFilter("jpeg"))));
		// The range ignores case and accepts names that start with the upper bound, so b.jpg and
		// Banana pass while c.tar.jpeg and cherry do not.
		assertEquals("[Banana, a.JPEG, apple, b.jpg]", sorted(dir.list(new FileRangeFilter("a", "b"))));
	}

	private static String sorted(String[] names)
	{
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	@Test
	public void fileRangeBounds()
	{
		// Worked bounds: abc equals ABC ignoring case, and abdz passes because it starts with abd
		// even though it sorts after it. ab is below ABC and abe is above abd, so both fail, and a
		// null name is rejected without an error.
		FileRangeFilter filter = new FileRangeFilter("ABC", "abd");
		assertTrue(filter.accept(null, "abc"));
		assertTrue(filter.accept(null, "abdz"));
		assertFalse(filter.accept(null, "ab"));
		assertFalse(filter.accept(null, "abe"));
		assertFalse(filter.accept(null, null));
	}

	@Test
	public void multiwayTree()
	{
		// Builds A with children B, C and D, B with children E and F, and F with child G. toString
		// writes each value followed by its children in angle brackets, in the order they were
		// added.
		MultiwayTree a = new MultiwayTree("A"), b = new MultiwayTree("B"), f = new MultiwayTree("F");
		b.add(new MultiwayTree("E"));
		b.add(f);
		f.add(new MultiwayTree("G"));
		a.add(b);
		a.add(new MultiwayTree("C"));
		a.add(new MultiwayTree("D"));
		assertEquals("<A<B<E><F<G>>><C><D>>", a.toString());
		// The root has no value. Adding null is expected to add no child, and fill collects values
		// depth-first, each node before its children, with no entry for the root.
		MultiwayTree root = new MultiwayTree();
		root.add(null);
		assertFalse(root.hasChildNodes());
		root.add(a);
		List<Object> values = new ArrayList<Object>();
		root.fill(values);
		assertEquals("[A, B, E, F, G, C, D]", values.toString());
	}

	@Test
	public void writersAndReader() throws Exception
	{
		StringWriter out = new StringWriter();
		// The prefix goes at the start of each line, also after a lone \r. A \r ending one print
		// and a \n starting the next count as one break, so no empty prefixed line appears between
		// c and d.
		PrefixingPrintWriter writer = new PrefixingPrintWriter(out, "> ");
		writer.print("a\nb\r\nc\r");
		writer.print("\nd");
		writer.flush();
		assertEquals("> a\n> b\r\n> c\r\n> d", out.toString());
		// NullWriter accepts a write and a close without output or error.
		Writer sink = new NullWriter();
		sink.write("gone");
		sink.close();
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("USERNAME", "Ann");
		parameters.put("EMPTY", "");
		// Only %NAME% with a known name is replaced. A lone %, a doubled %% and %x stay as text,
		// and %EMPTY% becomes nothing.
		assertEquals("Dear Ann, 50% off %% %x!", substitute("Dear %USERNAME%, 50% off %% %x%EMPTY%!", parameters));
	}

	private static String substitute(String text, Hashtable<String, String> parameters) throws Exception
	{
		// IOUtils.toString reads the substituted text to its end.
		return IOUtils.toString(new ParameterSubstitutionReader(new StringReader(text), parameters));
	}

	@Test
	public void substitutionTags() throws Exception
	{
		// An unclosed tag stays as text, but a closed tag with no value throws
		// IllegalArgumentException naming the parameter. If the contract.checking system property
		// is off, the tag is left as written instead.
		assertEquals("Hi %USER", substitute("Hi %USER", new Hashtable<String, String>()));
		try
		{
			substitute("Hi %USER%", new Hashtable<String, String>());
			fail();
		}
		catch (IllegalArgumentException expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().contains("parameter USER"));
		}
		System.setProperty("contract.checking", "off");
		try
		{
			assertEquals("Hi %USER%!", substitute("Hi %USER%!", new Hashtable<String, String>()));
		}
		finally
		{
			// The property is cleared in finally, so later tests run without it.
			System.clearProperty("contract.checking");
		}
	}

	@Test
	public void positions()
	{
		// Parses 'row,column'. add sums rows and columns, so (3,7) plus (2,1) is row 5, column 8,
		// and toString prints it column first as (8,5).
		Position position = Position.createRC("3,7");
		assertEquals(3, position.getRow());
		assertEquals(7, position.getColumn());
		assertEquals("(8,5)", position.add(Position.createRC(2, 1)).toString());
		// A missing row, a missing column or a missing comma gives IllegalArgumentException, while
		// a space after the comma gives IllegalStateException.
		for (String bad : new String[] { "3,", ",7", "37" })
		{
			try
			{
				Position.createRC(bad);
				fail(bad);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
		try
		{
			Position.createRC("3, 7");
			fail();
		}
		catch (IllegalStateException expected)
		{
		}
	}
}
