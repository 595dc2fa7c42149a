/*
 * Checks that in SaaS mode FAASSOConfig.save writes an SP file and an extended SP file for each
 * environment type, each with the type added to its entity id and consumer URL. It also checks
 * that the login entry, given a tenant of the form CUST_ENV, sets the customer cookie and sends a
 * SAML request for that environment's SP. The test sets the home folder, SaaS mode and SSO type
 * itself, writes idp.xml from the service's configuration provider, and starts and stops its own
 * WebApp and service.
 */
package com.calravio.webtop.servlet.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.fis.configuration.WebUIConfigurationServiceProvider;
import com.branerix.fis.standin.FederationServiceStandIn;
import com.branerix.webui.server.sso.faa.ConfigParams;
import com.branerix.webui.server.sso.faa.FAASSOConfig;
import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.server.util.WebtopUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The fedlet files in SaaS mode, one SP per environment type, and the SaaS login start.
 */
public class FederationSaasTest
{
	/**
	 * DEV appears twice, so its files are checked twice. The list holds eight distinct types.
	 */
	private static final String[] ENV_TYPES = { "PRD", "TRN", "TST", "DEV", "DEV", "DEM", "AX1", "AX2", "AX3" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 120000)
	public void saasMode() throws Exception
	{
		System.setProperty(WebtopUtils.HOME_PROPERTY, folder.newFolder("home").getPath());
		WebtopProperties.getInstance().changeProperty("WebUI", "saas.mode", "true");
		WebtopProperties.getInstance().changeProperty("Login", "sso.type", "ifs");
		File fedlet = new File(WebtopUtils.getFedletConfigPath());
		// Before anything is saved, the expiry date is expected to be empty.
		assertEquals("", FAASSOConfig.getSigningCertificateExpiryDate());

		FederationServiceStandIn fis = new FederationServiceStandIn(0);
		fedlet.mkdirs();
		Files.writeString(new File(fedlet, "idp.xml").toPath(), new WebUIConfigurationServiceProvider(fis.getUrl()).getIDP());
		ConfigParams params = new ConfigParams();
		params.setRelyingPartyId("urn:fis:rp:7");
		params.setWebUIBaseUrl("https://localhost:8443/webui");
		// The keystore path points nowhere. The test checks only the files save writes, not the
		// keystore.
		params.setKeystorePath("/nowhere/keystore.p12");
		params.setKeystorePassword("secret");
		params.setKeystoreAlias("tomcat");
		FAASSOConfig.save(params);

		// For each type, the entity id gets ':' plus the type, and the consumer URL gets the type
		// as a path segment and metaAlias plus the lower-cased type. The extended file repeats the
		// entity id and metaAlias and carries the keystore alias.
		for (String env : ENV_TYPES)
		{
			String sp = Files.readString(new File(fedlet, "sp-" + env + ".xml").toPath());
			assertTrue(sp, sp.contains("entityID=\"urn:fis:rp:7:" + env + "\""));
			assertTrue(sp, sp.contains("\"https://localhost:8443/webui/" + env + "/consumeSAMLToken/metaAlias" + env.toLowerCase() + "\""));
			String extended = Files.readString(new File(fedlet, "sp-" + env + "-extended.xml").toPath());
			assertTrue(extended, extended.contains("entityID=\"urn:fis:rp:7:" + env + "\""));
			assertTrue(extended, extended.contains("metaAlias=\"" + env.toLowerCase() + "\""));
			assertTrue(extended, extended.contains("<Value>tomcat</Value>"));
		}
		// No shared sp.xml is written in this mode.
		assertFalse(new File(fedlet, "sp.xml").exists());
		// Eight distinct types with two files each make 16; idp.xml and one more .xml file bring
		// the total to 18.
		assertEquals(8 * 2 + 2, fedlet.list((dir, name) -> name.endsWith(".xml")).length);

		// the login start: tenant CUST_ENV gives the customer cookie and that environment's SP
		WebApp app = new WebApp(folder.getRoot());
		try
		{
			// The part of the tenant before the underscore is expected in the FAACustomerID
			// cookie, and the part after it selects the SP.
			WebApp.Reply reply = app.get("/servlet/login?tenant=ACME_TST");
			assertEquals(reply.body, 302, reply.status);
			assertTrue(reply.headers.toString(), reply.headers.get("Set-Cookie").stream().anyMatch(c -> c.startsWith("FAACustomerID=ACME;")));
			String location = reply.header("Location");
			assertTrue(location, location.startsWith(fis.getUrl() + "/sso?SAMLRequest="));
			// The request parameter is URL-decoded, then Base64-decoded, then inflated.
			// Inflater(true) reads raw deflate data, which has no zlib header.
			String request = location.replaceFirst(".*SAMLRequest=([^&]*).*", "$1");
			request = new String(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(
					URLDecoder.decode(request, StandardCharsets.UTF_8))), new Inflater(true)).readAllBytes(), StandardCharsets.UTF_8);
			// The request must contain the TST entity id as element text and name the TST consumer
			// URL.
			assertTrue(request, request.contains(">urn:fis:rp:7:TST</"));
			assertTrue(request, request.contains("AssertionConsumerServiceURL=\"https://localhost:8443/webui/TST/consumeSAMLToken/metaAliastst\""));
		}
		finally
		{
			// Closed in finally, so the web application and the service stop even when an
			// assertion fails.
			app.close();
			fis.stop();
		}
	}
}
