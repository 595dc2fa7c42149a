/*
 * STAND-IN for the federation service and its identity provider, which are not available. An HTTP
 * server on 127.0.0.1 that speaks what WebUIConfigurationServiceProvider asks for, and a SAML 2.0
 * identity provider:
 *   GET  /metadata                   the identity provider's metadata
 *   POST /applications  (form: url)  registers an application; 409 "... exists and is active" the
 *                                    second time
 *   GET  /applications/rpid?url=...  the relying party id of a registered application
 *   GET  /sso?SAMLRequest=..&RelayState=..  (HTTP-Redirect binding) a form asking for a user name
 *   POST /sso  (form: SAMLRequest, RelayState, user)  an auto-submitting form that posts a signed
 *                                    SAML Response (attribute UserID = the user) to the request's
 *                                    AssertionConsumerServiceURL
 * Its signing key and self-signed certificate are made with the JDK's keytool when it starts.
 * Run: java -cp <classes> com.branerix.fis.standin.FederationServiceStandIn [port]
 * (else the system property fis.standin.port, else 8089).
 */
package com.branerix.fis.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FederationServiceStandIn
{
	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:";
	private static final String TRANSIENT = SAML + "nameid-format:transient";

	private final HttpServer m_server;
	private final String m_url;
	private final PrivateKey m_key;
	private final X509Certificate m_certificate;
	private final Map<String, String> m_applications = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("fis.standin.port", "8089"));
		System.out.println("Federation service stand-in at " + new FederationServiceStandIn(port).getUrl());
	}

	/**
	 * Makes the signing key and starts serving on 127.0.0.1.
	 *
	 * @param port the port; 0 for any free one
	 */
	public FederationServiceStandIn(int port) throws Exception
	{
		File store = File.createTempFile("fis-standin", ".p12");
		store.delete();
		try
		{
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
					"-dname", "CN=Federation Service Stand-in", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", "standin").redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (keytool.waitFor() != 0)
			{
				throw new IOException("keytool failed: " + output);
			}
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store))
			{
				keystore.load(in, "standin".toCharArray());
			}
			m_key = (PrivateKey) keystore.getKey("idp", "standin".toCharArray());
			m_certificate = (X509Certificate) keystore.getCertificate("idp");
		}
		finally
		{
			store.delete();
		}
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_url = "http://127.0.0.1:" + m_server.getAddress().getPort();
		m_server.createContext("/metadata", exchange -> handle(exchange, this::metadata));
		m_server.createContext("/applications", exchange -> handle(exchange, this::applications));
		m_server.createContext("/sso", exchange -> handle(exchange, this::sso));
		m_server.start();
	}

	public String getUrl()
	{
		return m_url;
	}

	public String getEntityId()
	{
		return m_url + "/idp";
	}

	public X509Certificate getCertificate()
	{
		return m_certificate;
	}

	public void stop()
	{
		m_server.stop(0);
	}

	private interface Handler
	{
		/** @return status, content type and body */
		String[] answer(HttpExchange exchange, Map<String, String> params) throws Exception;
	}

	private void handle(HttpExchange exchange, Handler handler) throws IOException
	{
		String[] answer;
		try
		{
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = parse(query == null ? "" : query);
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			answer = handler.answer(exchange, params);
		}
		catch (Exception e)
		{
			answer = new String[] { "500", "text/plain", String.valueOf(e) };
		}
		byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer[1] + "; charset=utf-8");
		exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static Map<String, String> parse(String form)
	{
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : form.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private String[] metadata(HttpExchange exchange, Map<String, String> params) throws Exception
	{
		String sso = m_url + "/sso";
		return new String[] { "200", "application/samlmetadata+xml",
				"<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + getEntityId() + "\">"
				+ "<RoleDescriptor xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:fed=\"http://docs.oasis-open.org/wsfed/federation/200706\""
				+ " xsi:type=\"fed:SecurityTokenServiceType\" protocolSupportEnumeration=\"http://docs.oasis-open.org/wsfed/federation/200706\"/>"
				+ "<IDPSSODescriptor WantAuthnRequestsSigned=\"false\" protocolSupportEnumeration=\"" + SAML + "protocol\">"
				+ "<KeyDescriptor use=\"signing\"><KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><X509Data><X509Certificate>"
				+ Base64.getEncoder().encodeToString(m_certificate.getEncoded()) + "</X509Certificate></X509Data></KeyInfo></KeyDescriptor>"
				+ "<NameIDFormat>" + TRANSIENT + "</NameIDFormat>"
				+ "<SingleSignOnService Binding=\"" + SAML + "bindings:HTTP-Redirect\" Location=\"" + sso + "\"/>"
				+ "<SingleSignOnService Binding=\"" + SAML + "bindings:HTTP-POST\" Location=\"" + sso + "\"/>"
				+ "</IDPSSODescriptor>"
				+ "<Organization><OrganizationName xml:lang=\"en\">Federation service stand-in</OrganizationName>"
				+ "<OrganizationDisplayName xml:lang=\"en\">Federation service stand-in</OrganizationDisplayName>"
				+ "<OrganizationURL xml:lang=\"en\">" + m_url + "</OrganizationURL></Organization>"
				+ "</EntityDescriptor>" };
	}

	private String[] applications(HttpExchange exchange, Map<String, String> params)
	{
		String url = params.get("url");
		if (url == null)
		{
			return new String[] { "400", "text/plain", "Parameter url missing" };
		}
		if (exchange.getRequestURI().getPath().endsWith("/rpid"))
		{
			String rpid = m_applications.get(url);
			return rpid == null ? new String[] { "404", "text/plain", "No application for " + url }
					: new String[] { "200", "text/plain", rpid };
		}
		if (m_applications.putIfAbsent(url, "urn:fis:rp:" + (m_applications.size() + 1)) != null)
		{
			return new String[] { "409", "text/plain", "The application " + url + " exists and is active" };
		}
		return new String[] { "201", "text/plain", "Created" };
	}

	private String[] sso(HttpExchange exchange, Map<String, String> params) throws Exception
	{
		String samlRequest = params.get("SAMLRequest");
		if (samlRequest == null)
		{
			return new String[] { "400", "text/plain", "Parameter SAMLRequest missing" };
		}
		String relayState = params.getOrDefault("RelayState", "");
		String user = params.get("user");
		if (user == null || user.isEmpty())
		{
			return new String[] { "200", "text/html", "<html><body><form method=\"post\" action=\"" + m_url + "/sso\">"
					+ hidden("SAMLRequest", samlRequest) + hidden("RelayState", relayState)
					+ "User name: <input type=\"text\" name=\"user\"/> <input type=\"submit\" value=\"Sign in\"/></form></body></html>" };
		}
		// the HTTP-Redirect binding: base64 of the raw deflated request
		byte[] xml = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlRequest)),
				new Inflater(true)).readAllBytes();
		Element request = parseXml(new String(xml, StandardCharsets.UTF_8)).getDocumentElement();
		String acs = request.getAttribute("AssertionConsumerServiceURL");
		if (acs.isEmpty())
		{
			return new String[] { "400", "text/plain", "The AuthnRequest names no AssertionConsumerServiceURL" };
		}
		String response = signedResponse(request.getAttribute("ID"), acs,
				request.getElementsByTagNameNS(SAML + "assertion", "Issuer").item(0).getTextContent().trim(), user);
		return new String[] { "200", "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
				+ escape(acs) + "\">" + hidden("SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)))
				+ hidden("RelayState", relayState) + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>" };
	}

	private String signedResponse(String requestId, String acs, String audience, String user) throws Exception
	{
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		String until = now.plus(5, ChronoUnit.MINUTES).toString();
		String issuer = "<saml:Issuer>" + escape(getEntityId()) + "</saml:Issuer>";
		String responseId = "_" + UUID.randomUUID();
		Document doc = parseXml("<samlp:Response xmlns:samlp=\"" + SAML + "protocol\" xmlns:saml=\"" + SAML + "assertion\" ID=\""
				+ responseId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + escape(acs)
				+ "\" InResponseTo=\"" + escape(requestId) + "\">" + issuer
				+ "<samlp:Status><samlp:StatusCode Value=\"" + SAML + "status:Success\"/></samlp:Status>"
				+ "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">" + issuer
				+ "<saml:Subject><saml:NameID Format=\"" + TRANSIENT + "\" NameQualifier=\"" + escape(getEntityId())
				+ "\" SPNameQualifier=\"" + escape(audience) + "\">_" + UUID.randomUUID() + "</saml:NameID>"
				+ "<saml:SubjectConfirmation Method=\"" + SAML + "cm:bearer\"><saml:SubjectConfirmationData InResponseTo=\""
				+ escape(requestId) + "\" NotOnOrAfter=\"" + until + "\" Recipient=\"" + escape(acs) + "\"/></saml:SubjectConfirmation></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + now.minus(1, ChronoUnit.MINUTES) + "\" NotOnOrAfter=\"" + until + "\">"
				+ "<saml:AudienceRestriction><saml:Audience>" + escape(audience) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
				+ "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"_" + UUID.randomUUID() + "\"><saml:AuthnContext>"
				+ "<saml:AuthnContextClassRef>" + SAML + "ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef>"
				+ "</saml:AuthnContext></saml:AuthnStatement>"
				+ "<saml:AttributeStatement><saml:Attribute Name=\"UserID\"><saml:AttributeValue>" + escape(user)
				+ "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>");

		// enveloped signature of the whole Response, exclusive c14n, placed after its Issuer
		Element response = doc.getDocumentElement();
		response.setIdAttributeNS(null, "ID", true);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Reference reference = factory.newReference("#" + responseId, factory.newDigestMethod(DigestMethod.SHA256, null),
				List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
		KeyInfoFactory keyInfo = factory.getKeyInfoFactory();
		factory.newXMLSignature(signedInfo, keyInfo.newKeyInfo(List.of(keyInfo.newX509Data(List.of(m_certificate)))))
				.sign(new DOMSignContext(m_key, response, response.getFirstChild().getNextSibling()));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	private static Document parseXml(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String hidden(String name, String value)
	{
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\"/>";
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
