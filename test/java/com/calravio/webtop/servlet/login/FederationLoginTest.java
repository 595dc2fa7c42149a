/*
 * Runs the admin servlet's federation setup and then the SAML login through WebApp against a
 * FederationServiceStandIn. The tests run in name order so that b_login uses the fedlet files
 * a_configure writes. Class setup points the home, host name and catalina.base properties at
 * temporary folders, makes a PKCS12 keystore with keytool and writes a server.xml with an HTTPS
 * connector on 8443. signIn, form and encode act as the browser: they follow the redirect, read
 * the returned form's action and hidden fields, and post them back.
 */
package com.calravio.webtop.servlet.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.fis.standin.FederationServiceStandIn;
import com.branerix.webui.server.sso.faa.FAASSOConfig;
import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.server.util.WebtopUtils;
import com.calravio.webtop.util.DateUtil;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Federation setup (the Admin servlet) and the SAML login through the real web.xml and the real
 * fedlet, against the stand-in federation service.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FederationLoginTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * These are shared by both tests, created once in start and closed in stop.
	 */
	private static FederationServiceStandIn fis;
	private static WebApp app;
	private static File fedlet;

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty(WebtopUtils.HOME_PROPERTY, folder.newFolder("home").getPath());
		System.setProperty("webui.hostname", "localhost");
		// newFolder creates tomcat/conf, and its parent becomes catalina.base, so the conf/ paths
		// below resolve inside it.
		File base = folder.newFolder("tomcat", "conf").getParentFile();
		System.setProperty("catalina.base", base.getPath());
		// The alias and store password here must match the HTTPS connector in server.xml.
		// a_configure later expects this alias in sp-extended.xml and this password in .storepass.
		keytool("-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-keystore", new File(base, "conf/keystore.p12").getPath(), "-storepass", "secret");
		Files.writeString(new File(base, "conf/server.xml").toPath(), "<Server><Service name=\"Catalina\">"
				+ "<Connector port=\"8080\" address=\"127.0.0.1\"/><Connector port=\"8443\" SSLEnabled=\"true\""
				+ " scheme=\"https\" keystoreFile=\"conf/keystore.p12\" keystorePass=\"secret\"/></Service></Server>");
		// The fedlet folder path is read after the home property is set.
		fedlet = new File(WebtopUtils.getFedletConfigPath());
		// Port 0 is passed, and the tests build every address from getUrl rather than from a fixed
		// port.
		fis = new FederationServiceStandIn(0);
		app = new WebApp(folder.getRoot());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		app.close();
		fis.stop();
	}

	static void keytool(String... args) throws Exception
	{
		// Runs the keytool found under java.home with the given arguments after it. inheritIO
		// shows its output in the test log, and a nonzero exit code fails the assertion.
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void a_configure() throws Exception
	{
		// A successful setup is expected to ask for a web server restart, store the relying party
		// id under ADFS_SSO and write the metadata, circle-of-trust, configuration and
		// store-password files into the fedlet folder.
		String log = app.post("/servlet/admin", "url=" + fis.getUrl() + "&port=8443").body;
		assertTrue(log, log.contains("Restart the web server"));
		assertFalse(log, log.contains("Failure"));
		String rpid = WebtopProperties.getInstance().getProperty("ADFS_SSO", "rpid");
		assertEquals("urn:fis:rp:1", rpid);
		String idp = read("idp.xml");
		assertTrue(idp, idp.contains("entityID=\"" + fis.getEntityId() + "\"") && idp.contains("IDPSSODescriptor"));
		// The IdP metadata is expected to keep the IdP descriptor and to drop role descriptors and
		// organization data.
		assertFalse(idp, idp.contains("<RoleDescriptor") || idp.contains("Organization"));
		assertTrue(read("sp.xml").contains("entityID=\"" + rpid + "\""));
		assertTrue(read("sp.xml").contains("\"https://localhost:8443/webui/servlet/consumeSAMLToken\""));
		assertTrue(read("sp-extended.xml").contains("<Value>tomcat</Value>"));
		assertTrue(read("idp-extended.xml").contains("entityID=\"" + fis.getEntityId() + "\""));
		Properties cot = new Properties();
		cot.load(new StringReader(read("fedlet.cot")));
		// The circle of trust lists the IdP entity id and then the relying party id, separated by
		// a comma and a space.
		assertEquals(fis.getEntityId() + ", " + rpid, cot.getProperty("sun-fm-trusted-providers"));
		assertTrue(read("FederationConfig.properties").contains("keystore.p12"));
		assertEquals("secret", read(".storepass"));
		// The signing certificate's expiry is expected to be stored in the same text form that
		// DateUtil gives.
		assertEquals(DateUtil.asString(fis.getCertificate().getNotAfter()), FAASSOConfig.getSigningCertificateExpiryDate());

		// A second run with the same input reports that the relying party exists and is active,
		// and the stored id does not change.
		log = app.post("/servlet/admin", "url=" + fis.getUrl() + "&port=8443").body;
		assertTrue(log, log.contains("exists and is active") && log.contains("Restart the web server"));
		assertFalse(log, log.contains("Failure"));
		assertEquals(rpid, WebtopProperties.getInstance().getProperty("ADFS_SSO", "rpid"));

		// The port is bound and closed at once, so a URL on it finds no listener. The failed setup
		// must leave sp.xml with the earlier id.
		int closed;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		log = app.post("/servlet/admin", "url=http://127.0.0.1:" + closed + "/fis&port=8443").body;
		assertTrue(log, log.contains("Failure to configure Federation Services"));
		assertTrue(read("sp.xml").contains("entityID=\"" + rpid + "\""));
	}

	@Test(timeout = 120000)
	public void b_login() throws Exception
	{
		// Selects this SSO type, so that the login entry redirects to the federation service.
		WebtopProperties.getInstance().changeProperty("Login", "sso.type", "ifs");
		Map<String, String> form = signIn("jdoe");
		assertEquals("https://localhost:8443/webui/servlet/consumeSAMLToken", form.get("action"));
		// Posting the response to the consumer is expected to redirect to the login entry with the
		// language parameter. The scheme and host are stripped before comparing because they can
		// differ.
		WebApp.Reply reply = app.post("/servlet/consumeSAMLToken", encode(form));
		assertEquals(302, reply.status);
		assertEquals(WebApp.CONTEXT + "/servlet/login?inforCurrentLanguage=en", reply.header("Location").replaceFirst("^https?://[^/]*", ""));
		// The session now carries the SSO identity, which shows as sso_id and sso_user in the
		// page.
		reply = app.get("/servlet/login?inforCurrentLanguage=en");
		assertEquals(reply.body, 200, reply.status);
		assertTrue(reply.body, reply.body.contains("sso_id=") && reply.body.contains("sso_user=jdoe"));

		// a tampered Response in a new browser session fails the login
		app.newBrowser();
		Thread.sleep(1100);
		form = signIn("jdoe");
		// The response is decoded, its user name text swapped, and encoded again without signing
		// it anew. Because the signed content has changed, the login page answers 403.
		String xml = new String(Base64.getDecoder().decode(form.get("SAMLResponse")), StandardCharsets.UTF_8);
		form.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.replace(">jdoe<", ">root<").getBytes(StandardCharsets.UTF_8)));
		app.post("/servlet/consumeSAMLToken", encode(form));
		assertEquals(403, app.get("/servlet/login?inforCurrentLanguage=en").status);

		// posted in a session that did not start at the login entry, with a relay state outside
		// the application: the consumer goes to the application's root
		app.newBrowser();
		Thread.sleep(1100);
		// The form is fetched in one browser session and posted from a fresh one, so the consumer
		// finds no login started in that session. With a relay state outside the application, it
		// is expected to redirect to the context root.
		form = signIn("jdoe");
		form.put("RelayState", "https://example.org/x");
		app.newBrowser();
		reply = app.post("/servlet/consumeSAMLToken", encode(form));
		assertEquals(reply.body, 302, reply.status);
		assertEquals(WebApp.CONTEXT, reply.header("Location").replaceFirst("^https?://[^/]*", ""));
	}

	/** The login up to the form that the stand-in answers with. */
	private static Map<String, String> signIn(String user) throws Exception
	{
		// The login entry must redirect to the service's /sso with a SAMLRequest. The page there
		// is read as a form, the user is added, and the form is posted to its action. The fields
		// of the form that comes back are returned, with action holding the consumer URL.
		WebApp.Reply reply = app.get("/servlet/login?inforCurrentLanguage=en");
		assertEquals(reply.body, 302, reply.status);
		String location = reply.header("Location");
		assertTrue(location, location.startsWith(fis.getUrl() + "/sso?SAMLRequest="));
		Map<String, String> form = form(app.send("GET", location, null).body);
		form.put("user", user);
		// remove takes action out of the fields and gives the URL to post to. encode would skip it
		// anyway.
		return form(app.post(form.remove("action"), encode(form)).body);
	}

	/** A form's action and its hidden fields. */
	static Map<String, String> form(String html)
	{
		Map<String, String> form = new HashMap<String, String>();
		// Each match is either an action attribute (group 1) or a name attribute followed directly
		// by a value attribute (groups 2 and 3). A later field with the same name overwrites an
		// earlier one.
		Matcher m = Pattern.compile("action=\"([^\"]*)\"|name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (m.find())
		{
			form.put(m.group(1) != null ? "action" : m.group(2), unescape(m.group(1) != null ? m.group(1) : m.group(3)));
		}
		return form;
	}

	private static String unescape(String text)
	{
		// &amp; is replaced last, so escaped text such as &amp;lt; becomes &lt; and not <.
		return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static String encode(Map<String, String> form)
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet())
		{
			if (!field.getKey().equals("action"))
			{
				// Fields are joined with &, with values URL-encoded as UTF-8 and keys left as they
				// are. Because the map is a HashMap, the field order can vary.
				text.append(text.length() == 0 ? "" : "&").append(field.getKey()).append('=')
						.append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
			}
		}
		return text.toString();
	}

	private static String read(String name) throws Exception
	{
		// Reads a file from the fedlet folder as UTF-8 text.
		return Files.readString(new File(fedlet, name).toPath());
	}
}
