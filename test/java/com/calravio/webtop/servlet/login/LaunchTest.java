package com.calravio.webtop.servlet.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.server.util.WebtopUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The login entry and the JNLP launch through the real web.xml.
 */
public class LaunchTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty(WebtopUtils.HOME_PROPERTY, folder.newFolder("home").getPath());
		app = new WebApp(folder.getRoot());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		app.close();
	}

	@Test
	public void jnlpWithoutEnvironment() throws Exception
	{
		WebApp.Reply reply = app.get("/servlet/jnlp?a=1");
		assertEquals(200, reply.status);
		assertTrue(reply.body, reply.body.contains("initNoSis.jar"));
	}
}
