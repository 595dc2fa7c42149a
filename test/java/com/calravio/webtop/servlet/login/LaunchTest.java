/*
 * Drives the web application end to end through one embedded server per class, checking the login
 * forward, JNLP output for application and browser launches, SSO ids, an authentication wait, the
 * SAML metadata rewrite, the navigation page and the sign-out page. The home property points into
 * a temporary folder before the server starts. Each test begins with a browser that has no session
 * cookie and with jws.supported reset to true. Settings go through the shared WebtopProperties
 * singleton, so a value one test sets stays for later tests unless it is set again.
 */
package com.calravio.webtop.servlet.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.server.util.WebtopUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Login entry, JNLP launch and navigation page through the real web.xml.
 */
public class LaunchTest
{
	/**
	 * The rule creates the folder before start runs and deletes it after stop.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception
	{
		// Set before the server starts, so any read of the home during startup finds the temporary
		// folder.
		System.setProperty(WebtopUtils.HOME_PROPERTY, folder.newFolder("home").getPath());
		app = new WebApp(folder.getRoot());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		app.close();
	}

	@Before
	public void newBrowser()
	{
		// Dropping the cookie means the next request opens a new session. jws.supported is reset
		// because browserJnlp sets it to false.
		app.newBrowser();
		set("WebUI", "jws.supported", "true");
	}

	private static void set(String category, String key, String value)
	{
		WebtopProperties.getInstance().changeProperty(category, key, value);
	}

	@Test
	public void loginForwardsBySsoType() throws Exception
	{
		set("Login", "sso.type", "none");
		WebApp.Reply reply = app.get("/servlet/login?x=1");
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("<argument>x=1</argument>"));

		// Waits past one second so the session created above does not count toward the
		// one-new-session-per-second limit tested below.
		Thread.sleep(1100);
		set("Login", "sso.type", "iwa");
		app.newBrowser();
		reply = app.get("/servlet/login?y=2");
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("<argument>y=2</argument>"));
		app.newBrowser();
		reply = app.get("/servlet/login?y=2");
		assertEquals("a second new session from one address within a second", 302, reply.status);
		assertTrue(reply.header("Location").endsWith("/webui/servlet/login?y=2"));

		set("Login", "sso.type", "kerberos");
		reply = app.get("/servlet/login");
		assertEquals(500, reply.status);
		assertTrue(reply.body.contains("Unsupported SSO type: kerberos"));
	}

	@Test
	public void applicationJnlp() throws Exception
	{
		// The empty parameter between the two ampersands is dropped. The remaining pairs come back
		// as one argument, with the ampersand escaped as &amp; for XML.
		WebApp.Reply reply = app.get("/servlet/jnlp?a=1&&b=2");
		assertEquals("application/x-java-jnlp-file;charset=UTF-8", reply.header("Content-Type"));
		assertTrue(reply.body.contains("applets/initNoSis.jar"));
		assertTrue(reply.body.contains("max-heap-size =\"512m\""));
		assertTrue(reply.body.contains("applets/baan.jar"));
		assertFalse("eboks gets no jar, webhelp is not available", reply.body.contains("eboks.jar") || reply.body.contains("webhelp.jar"));
		assertTrue(reply.body.contains("<argument>a=1&amp;b=2</argument>"));
		assertFalse(reply.body.contains("sso_id"));

		assertTrue(app.get("/servlet/webhelp").body.contains("<title>Infor Web Help</title>\n"));
		assertTrue(app.get("/servlet/jnlpadmin").body.contains("<argument>admin</argument>"));
		assertTrue(app.get("/servlet/jnlpdebug?a=1").body.contains("<argument>debug</argument>"));

		// nine environments get an init jar each, the tenth shares none
		for (int i = 1; i <= 9; i++)
		{
			assertTrue(app.get("/servlet/jnlp?baan.environment=env" + i).body.contains("applets/init" + i + ".jar"));
		}
		assertTrue(app.get("/servlet/jnlp?baan.environment=env10").body.contains("applets/initNoSis.jar"));
		assertTrue(app.get("/servlet/jnlp?baan.environment=env3").body.contains("applets/init3.jar"));
		// The query.string value decodes to baan.environment=env4&p=</argument>. The argument
		// keeps env4 but gets initNoSis. Its angle brackets are escaped, so the value cannot close
		// the element early.
		reply = app.get("/servlet/jnlp?webtop.method=start.profile&query.string=baan.environment%3Denv4%26p%3D%3C%2Fargument%3E");
		assertTrue("start.profile takes no init jar", reply.body.contains("applets/initNoSis.jar"));
		assertTrue(reply.body.contains("<argument>baan.environment=env4&amp;p=&lt;/argument&gt;</argument>"));
	}

	@Test
	public void ssoIdOnceLoggedIn() throws Exception
	{
		// SessionSetter stores each parameter as a session attribute and answers with the session
		// id.
		String sessionId = app.get("/test/session?pgt=ticket&webtop.user=alice&rbhp.baan.environment=prod").body;
		String body = app.get("/servlet/jnlp?a=1").body;
		assertTrue(body, body.matches("(?s).*<argument>a=1&amp;sso_id=[A-Za-z0-9_-]+&amp;sso_user=alice&amp;skipenv=true</argument>.*"));
		assertFalse(body.contains(sessionId));
		// Pulls the sso_id value out of the argument, up to the next ampersand.
		String ssoId = body.replaceFirst("(?s).*sso_id=([^&]+)&.*", "$1");

		// The id is accepted in the session that issued it. It is rejected when altered, and also
		// when sent from a new session.
		assertEquals(200, app.get("/servlet/jnlp?sso_id=" + ssoId).status);
		assertEquals(500, app.get("/servlet/jnlp?sso_id=x" + ssoId).status);
		app.newBrowser();
		assertEquals("another session", 500, app.get("/servlet/jnlp?sso_id=" + ssoId).status);
	}

	@Test
	public void authenticatingWaitsForTheOutcome() throws Exception
	{
		AuthenticationObject authObject = new AuthenticationObject();
		// A one-element array lets the lambda hand its result back to the test thread.
		boolean[] authenticated = new boolean[1];
		Thread login = new Thread(() -> authenticated[0] = authObject.isAuthenticated());
		login.start();
		while (login.getState() != Thread.State.WAITING)
		{
			Thread.sleep(10);
		}
		// notifyAll needs the object's monitor. The wake-up must not end the wait while the state
		// has not changed.
		synchronized (authObject)
		{
			authObject.notifyAll(); // a wake-up while the state is still AUTHENTICATING
		}
		login.join(300);
		assertTrue(login.isAlive());
		authObject.setState(AuthenticationState.AUTHENTICATED);
		login.join(5000);
		assertTrue(authenticated[0]);
	}

	@Test
	public void oldSpFileWithOneConsumerServiceIsRewritten() throws Exception
	{
		// An sp.xml with a single HTTP-POST consumer service at fslogin. After IfsFilter.init, its
		// Location points at consumeSAMLToken and the old text is kept in sp.xml.backup.
		File sp = new File(WebtopUtils.getFedletConfigPath(), "sp.xml");
		sp.getParentFile().mkdirs();
		String old = "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"sp\"><SPSSODescriptor>"
				+ "<AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
				+ " Location=\"https://localhost/webui/servlet/fslogin\"/></SPSSODescriptor></EntityDescriptor>";
		Files.writeString(sp.toPath(), old);
		new IfsFilter().init(null);
		assertTrue(Files.readString(sp.toPath()).contains("Location=\"https://localhost/webui/servlet/consumeSAMLToken\""));
		assertEquals(old, Files.readString(new File(sp.getParentFile(), "sp.xml.backup").toPath()));
	}

	@Test
	public void ssoSessionThatCannotBePreparedClosesTheWindow() throws Exception
	{
		// faa=broken puts in an FAA session with no security info. The JNLP servlet then answers
		// with a page that only closes the window.
		app.get("/test/session?faa=broken");
		WebApp.Reply reply = app.get("/servlet/jnlp");
		assertEquals("<html><body onload=\"javascript:window.close()\"></body></html>", reply.body);
	}

	@Test
	public void browserJnlp() throws Exception
	{
		set("WebUI", "jws.supported", "false");
		// With jws.supported false the JNLP uses interapp.jar. It passes the full login URL with
		// its query escaped, then a protocol flag, then the environment.
		String body = app.get("/servlet/jnlp?baan.environment=prod&q=1").body;
		assertTrue(body.contains("applets/interapp.jar"));
		assertTrue(body.contains("<argument>" + app.url("/servlet/login?baan.environment=prod&amp;q=1") + "</argument>"));
		assertTrue("prod's protocol is the SSO one", body.contains("<argument>true</argument>"));
		assertTrue(body.contains("<argument>prod</argument>"));

		body = app.get("/servlet/jnlp?baan.environment=test").body;
		assertTrue(body.contains("<argument>false</argument>"));
		app.newBrowser();
		// A session for bob with no environment gives a login URL that carries sso_id and
		// sso_user, with the flag false and none as the environment argument.
		app.get("/test/session?pgt=ticket&webtop.user=bob");
		body = app.get("/servlet/jnlp").body;
		assertTrue(body.matches("(?s).*servlet/login\\?sso_id=[A-Za-z0-9_-]+&amp;sso_user=bob</argument>.*"));
		assertTrue(body.contains("<argument>false</argument>") && body.contains("<argument>none</argument>"));
	}

	@Test
	public void navigationPage() throws Exception
	{
		// The language tag nl-NL becomes the GWT locale nl_NL. The whole query is passed to the
		// applet escaped.
		String body = app.get("/webpart/navigation?inforCurrentLanguage=nl-NL&x=1").body;
		assertTrue(body.contains("<meta name='gwt:property' content='locale=nl_NL'/>"));
		assertTrue(body.contains("<applet code='com.branerix.client.navigation.NavigationApplet.class'"));
		assertTrue(body.contains("<param name='args' value='inforCurrentLanguage=nl-NL&amp;x=1'/>"));
		// An MSIE 8 user agent without a language parameter gets locale en and an object tag
		// instead of an applet tag.
		body = app.get("/webpart/navigation", "User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)").body;
		assertTrue(body.contains("locale=en'"));
		assertTrue(body.contains("<object classid='clsid:8AD9C840-044E-11D1-B3E9-00805F499D93' name='navapplet'"));
	}

	@Test
	public void signedOutPage() throws Exception
	{
		WebApp.Reply reply = app.get("/signedout.jsp");
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("signed out"));
	}
}
