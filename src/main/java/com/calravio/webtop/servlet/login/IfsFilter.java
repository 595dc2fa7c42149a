/*
 * Servlet filter that starts a SAML 2 single sign-on through the fedlet library for requests not
 * yet part of a SAML exchange. On init, unless SaaS mode is on, it rewrites the assertion consumer
 * URLs in the fedlet's sp.xml from fslogin to consumeSAMLToken, keeping a copy as sp.xml.backup.
 * The first HTTP request runs initialize(), which sets the fedlet home system property and loads
 * the meta alias and the single trusted IdP entity ID from the fedlet metadata. A later request
 * whose session has no "SamlMap" and which carries no SAMLResponse is answered with an
 * authentication request to that IdP, with the original URL as relay state; every other request
 * continues down the chain. In SaaS mode the tenant parameter also fills customer and environment
 * session attributes, sets a customer cookie and picks the meta alias per request.
 */
package com.calravio.webtop.servlet.login;

import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.server.util.WebtopUtils;
import com.sun.identity.saml.common.SAMLUtils;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaManager;
import com.sun.identity.saml2.profile.SPSSOFederate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IfsFilter implements Filter
{

	private String fedletHomeDir;
	/**
	 * Set once in init from the SaaS setting; it also decides whether initialize loads a fixed
	 * meta alias.
	 */
	private boolean isInfor24Mode = false; //assume it's not in infor24
	/**
	 * metaAlias and idpEntityID are filled by initialize; while both stay null, each request calls
	 * initialize again, and in SaaS mode metaAlias stays null, so only a found idpEntityID stops
	 * the retries.
	 */
	private String metaAlias = null;
	private String idpEntityID = null;

	private static final Logger LOG = Logger.getLogger(IfsFilter.class);

	public void destroy()
	{
	}

	public void init(FilterConfig config) 
	{
		isInfor24Mode = WebtopProperties.getInstance().isSaasMode();
		if (!isInfor24Mode) {
			changeSpFile();
		} 
	}

	/**
	 *  Changes sp.xml file:
	 *  1. Maintains backup
	 *  2. Changes Assertion Consumer Service URL from fslogin to consumeSAMLToken
	 */
	private void changeSpFile()
	{
		// When sp.xml is absent, nothing is changed.
		File spFile = new File(WebtopUtils.getFedletConfigPath() + File.separator + "sp.xml");
		if (spFile.exists())
		{
			FileChannel source = null;
			FileChannel destination = null;
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities are turned off, so parsing sp.xml does
				// not load outside content.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				Document doc = factory.newDocumentBuilder().parse(new InputSource(spFile.getPath()));
				XPath xpath = XPathFactory.newInstance().newXPath();

				NodeList acs1 = (NodeList) xpath.evaluate("/EntityDescriptor/SPSSODescriptor/AssertionConsumerService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']/@Location", doc, XPathConstants.NODESET);
				NodeList acs2 = (NodeList) xpath.evaluate("/EntityDescriptor/SPSSODescriptor/AssertionConsumerService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact']/@Location", doc, XPathConstants.NODESET);
				// Goes on only if the POST list or the Artifact list has exactly one match; for
				// example, two POST entries and no Artifact entry leave the file unchanged.
				if (acs1 == null || acs1.getLength() != 1)
				{
					if (acs2 == null || acs2.getLength() != 1)
						return;
				}
				// The URL of whichever of the two consumer services sp.xml has, POST first.
				String url = (acs1.getLength() == 1 ? acs1 : acs2).item(0).getNodeValue();
				// A URL without fslogin, such as one already rewritten on an earlier start, is
				// left as it is, so the file is not rewritten again.
				if (!url.contains("fslogin"))
				{
					return;
				}
				else
				{
					//sp.xml needs to be modified since it contains fslogin instead of consumeSAMLToken
					LOG.info("Executing a backup of the sp.xml file...");
					// The raw bytes are copied before any change, overwriting any earlier
					// sp.xml.backup.
					source = new FileInputStream(spFile).getChannel();
					destination = new FileOutputStream(new File(WebtopUtils.getFedletConfigPath() + File.separator + "sp.xml.backup")).getChannel();
					destination.transferFrom(source, 0, source.size());

					// The POST and Artifact locations that sp.xml has both get that URL with fslogin
					// replaced by consumeSAMLToken.
					url = url.replace("fslogin", "consumeSAMLToken");
					if (acs1.getLength() == 1)
						acs1.item(0).setTextContent(url);
					if (acs2.getLength() == 1)
						acs2.item(0).setTextContent(url);

					// A default Transformer writes the changed DOM back over sp.xml.
					Transformer xformer = TransformerFactory.newInstance().newTransformer();
					xformer.transform(new DOMSource(doc), new StreamResult(new File(spFile.getPath())));
				}
			}
			catch (Exception e)
			{
				// Any parse, XPath or I/O failure is logged here, and init still finishes.
				LOG.info("The sp.xml file was not changed:");
				e.printStackTrace();
			}
			finally
			{
				// The channels are opened only on the rewrite path; closeQuietly also accepts the
				// null values they keep otherwise.
				IOUtils.closeQuietly(source);
				IOUtils.closeQuietly(destination);
			}
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException 
			{
		// Requests that are not HTTP pass straight down the chain.
		if (request instanceof HttpServletRequest)
		{
			if (metaAlias == null && idpEntityID == null) {
				initialize();
			}

			HttpServletRequest httpRequest = (HttpServletRequest)request;
			HttpServletResponse httpResponse = (HttpServletResponse)response;
			String samlResponse = request.getParameter("SAMLResponse");
			// getSession() creates a session if needed, so the attribute lookups below always have
			// one.
			HttpSession session = httpRequest.getSession();
			Map<?, ?> samlMap = (Map<?, ?>)session.getAttribute("SamlMap");

			// SSO starts only when the session has no SamlMap and SAMLResponse is absent or empty;
			// a request carrying a SAMLResponse, or a session already holding SamlMap, goes on
			// down the chain.
			if (samlMap == null && (samlResponse == null || samlResponse.isEmpty()))
			{
				session.setAttribute("idpEntityID", idpEntityID);
				// Chosen per request in isInfor24Mode, so concurrent requests do not share it.
				String requestMetaAlias = metaAlias;
				if (isInfor24Mode) 
				{
					String tenant = request.getParameter("tenant");
					if (tenant != null)
					{
						// "acme_prd" sets cust=acme and env=prd; "acme" sets only cust; "a_b_c"
						// and "acme_" give lengths other than 2 and are only logged.
						if (tenant.contains("_")) 
						{
							String[] tenantAttrs = tenant.split("_");
							if (tenantAttrs.length == 2) 
							{
								session.setAttribute("cust", tenantAttrs[0]);
								session.setAttribute("env", tenantAttrs[1]);
							}
							else
							{
								LOG.info("The 'tenant' query parameter in the url is not correct.\nEither the customer id or the environment is null.");
							}
						}
						else 
						{
							session.setAttribute("cust", tenant);
						}
					}
					// The cookie uses the cust attribute already in the session, which an earlier
					// request may have set.
					setIFSCustomerCookie(httpRequest, httpResponse);

					// env is null when no environment was given; loadMetaAlias(null) then matches
					// nothing and returns the first hosted alias.
					String env = (String)session.getAttribute("env");
					try 
					{
						requestMetaAlias = loadMetaAlias(env);
					}
					catch (SAML2MetaException e) 
					{
						// When the metadata cannot be read, the alias "dev" is used.
						requestMetaAlias = "dev";
						e.printStackTrace();
					}
				}
				authenticate(httpRequest, httpResponse, requestMetaAlias);
				// The fedlet has written the response, so the chain is not called.
				return;
			}
		}
		chain.doFilter(request, response);
			}

	private void authenticate(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String metaAlias) 
	{
		Map<String, List<String>> paramsMap = null;
		try
		{
			// The parameter map starts from the request's own parameters.
			paramsMap = SAML2Utils.getParamsMap(httpRequest);
			List<String> nameIDFormat = new ArrayList<String>();

			// Request the transient name id format
			nameIDFormat.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
			paramsMap.put("NameIDFormat", nameIDFormat);
			// A binding supplied by the request is kept; otherwise HTTP-POST is used, while
			// NameIDFormat is always overwritten.
			if (paramsMap.get("binding") == null) 
			{
				List<String> binding = new ArrayList<String>();
				binding.add("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
				paramsMap.put("binding", binding);
			}
			List<String> relayState = new ArrayList<String>();

			// The relay state is the request URI plus its query, for example
			// /webtop/fslogin?tenant=acme_prd, so the user can return to that page after the IdP
			// answers.
			StringBuilder redirectURL = new StringBuilder(httpRequest.getRequestURI());
			String queryString = httpRequest.getQueryString();
			if (queryString != null)
			{
				redirectURL.append("?").append(queryString);
			}
			relayState.add(redirectURL.toString());
			paramsMap.put("RelayState", relayState);

			SPSSOFederate.initiateAuthnRequest(httpRequest, httpResponse, metaAlias, idpEntityID, paramsMap, null);
		}
		catch (SAML2Exception se) 
		{
			SAML2Utils.debug.error("Error sending AuthnhttpRequest ", se);
			// Both failure paths answer with status 400, using the bundle message plus the
			// exception text.
			SAMLUtils.sendError(httpRequest, httpResponse, 
					HttpServletResponse.SC_BAD_REQUEST, 
					"httpRequestProcessingError", 
					SAML2Utils.bundle.getString("httpRequestProcessingError") + " "+se.getMessage());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			SAML2Utils.debug.error("Error processing httpRequest ", e);
			SAMLUtils.sendError(httpRequest, httpResponse, 
					HttpServletResponse.SC_BAD_REQUEST, 
					"httpRequestProcessingError", 
					SAML2Utils.bundle.getString("httpRequestProcessingError") + " "+e.getMessage());
		}
	}

	private void setIFSCustomerCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException 
	{
		//Send the IFS customer cookie to end user's browser
		String customerId = (String)req.getSession().getAttribute("cust");
		// With no customer ID in the session, a line goes to stderr and no cookie is set.
		if (customerId == null) 
		{
			System.err.println("Customer ID cannot be null");
			return;
		}
		String domain = extractDomainName(req.getServerName());
		Cookie customerCookie = new Cookie("FAACustomerID", customerId);
		customerCookie.setDomain(domain);
		customerCookie.setPath("/");
		// A max age of -1 makes this a browser-session cookie, sent for every path under the
		// domain.
		customerCookie.setMaxAge(-1);
		resp.addCookie(customerCookie);
	}

	private String extractDomainName(final String serverName) 
	{
		// The lazy prefix leaves the last two labels for the group: "app.eu.example.com" gives
		// "example.com", and a name without a dot such as "localhost" does not match and is
		// returned unchanged.
		final Pattern pattern = Pattern.compile(".*?([^.]+\\.[^.]+)");
		final Matcher matcher = pattern.matcher(serverName);
		if (matcher.matches()) 
		{
			return matcher.group(1);
		}
		else
		{
			return serverName;
		}
	}

	/**
	 * Initializes fedlet instance
	 * 	   1. sets the directory where fedlet configuration is stored 
	 *     2. finds meta alias and service provider's entity id in fedlet home dir
	 *     3. finds idp entity id created in fedlet home dir
	 * @throws ServletException
	 */
	public void initialize() throws ServletException 
	{
		fedletHomeDir = WebtopUtils.getFedletConfigPath();
		// This is a process-wide property, set before any metadata is read so the fedlet loads its
		// configuration from this directory.
		System.setProperty("com.sun.identity.fedlet.home", fedletHomeDir);
		if (!isInfor24Mode) {
			try {
				// "/sp" is matched ignoring case; if no alias matches, the first hosted alias is
				// used.
				metaAlias = loadMetaAlias("/sp");
			} catch (SAML2MetaException e) {
				SAML2Utils.debug.error("SAML2MetaException when loading fedlet config ", e);
				e.printStackTrace();
			}
			catch (SAML2Exception e) {
				SAML2Utils.debug.error("SAML2Exception when loading fedlet config ", e);
				e.printStackTrace();
			}
			// A missing alias is only logged; metaAlias stays null.
			if (metaAlias == null || metaAlias.length() == 0) {
				String error = "Cannot find meta alias in fedlet config";
				SAML2Utils.debug.error(error);
				System.out.println(error);
			}
		}

		try {
			// The IdP is loaded in both modes.
			idpEntityID = loadIDP();
		} catch (SAML2MetaException e) {
			SAML2Utils.debug.error("SAML2MetaException when loading fedlet config ", e);
			e.printStackTrace();
		}
		catch (SAML2Exception e) {
			SAML2Utils.debug.error("SAML2Exception when loading fedlet config ", e);
			e.printStackTrace();
		}

		if (idpEntityID == null || idpEntityID.length() == 0) 
		{
			String error = "Cannot find IDP Entity ID in fedlet config";
			SAML2Utils.debug.error(error);
			System.out.println(error);
		}
	}

	private String loadMetaAlias(String metaAliasFrmURI) throws SAML2MetaException 
	{
		List<?> metaAliases = 
				new SAML2MetaManager().getAllHostedServiceProviderMetaAliases("/");
		String matchedMetaAlias = null;
		for (Iterator<?> n = metaAliases.iterator(); n.hasNext(); ) 
		{
			String metaAlias = (String)n.next();
			if (metaAlias.equalsIgnoreCase(metaAliasFrmURI)) 
			{
				matchedMetaAlias = metaAlias;
				break;
			}
		}
		// With no match, the first alias is used, or null when there are no hosted aliases.
		if (matchedMetaAlias == null) 
		{
			if (metaAliases != null && !metaAliases.isEmpty()) 
			{
				matchedMetaAlias = (String)metaAliases.get(0);
			}
		}
		return matchedMetaAlias;
	}

	private String loadIDP()
			throws SAML2Exception 
	{
		SAML2MetaManager manager = new SAML2MetaManager();
		String idpEntityID = null;
		String realm = "/";
		String spEntityID = null;

		List<?> spEntities = manager.getAllHostedServiceProviderEntities(realm);
		if (spEntities != null && !spEntities.isEmpty()) 
		{
			// The first hosted SP entity is the one whose trusted IdPs are checked.
			spEntityID = (String)spEntities.get(0);
		}

		List<?> idpEntities=manager.getAllRemoteIdentityProviderEntities(realm);
		List<String> matchedIDPEntities=new ArrayList<String>();

		if ((idpEntities != null) && (!idpEntities.isEmpty())) 
		{
			int size=idpEntities.size();
			for (int i = 0; i < size; i++)
			{
				String entityID=(String)idpEntities.get(i);
				if (manager.isTrustedProvider(realm, spEntityID,entityID))
				{
					matchedIDPEntities.add(entityID);
				}
			}
		}

		// Only exactly one trusted IdP is chosen; zero or several leave the result null.
		if ((matchedIDPEntities.size() <= 1) && (!matchedIDPEntities.isEmpty())) 
		{
			idpEntityID = matchedIDPEntities.get(0);
		}
		return idpEntityID;

	}
}
