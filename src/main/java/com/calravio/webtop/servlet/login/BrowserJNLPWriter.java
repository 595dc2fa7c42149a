/*
 * Produces a JNLP file for a small intermediate launcher application rather than the full client.
 * The instance writeJNLP gathers its inputs from the request and configuration: the environment, a
 * login query string, whether that environment uses the SSO protocol, the code base and the heap
 * size. The static writeJNLP then builds a DOM document and serializes it, indented, straight to
 * the response output stream. The launcher receives four positional arguments: the full login
 * servlet URL, the SSO flag, the code base and the environment name.
 */
package com.calravio.webtop.servlet.login;

import Acme.Crypto.StringEncrypter;

import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.servlet.WebTopServlet;
import com.calravio.webtop.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends the JNLP file to the client (browser)
 */
public class BrowserJNLPWriter implements IJNLPWriter
{
    private static final Logger LOG = Logger.getLogger(BrowserJNLPWriter.class);
    
    /**
     * Session attribute checked first for the environment; the request parameter named by the next
     * constant is the fallback.
     */
    private static final String RBHP_BAAN_ENVIRONMENT_KEY = "rbhp.baan.environment";
    private static final String BAAN_ENVIRONMENT_KEY = "baan.environment";
    
    /**
     * An environment counts as SSO only when its configured PROTOCOL equals this value exactly.
     */
    private static final String SSO_PROTOCOL = "jca.baanlogin.ssl";

    /**
     * Default constructor
     */
    public BrowserJNLPWriter()
    {
    }

    /**
     * Writes the JNLP file
     * 
     * @param request The HttpServlet Request that called this.
     * @param response The HttpServlet Response to write to
     * @param config The ServletConfig for the JNLPHandler servlet
     */
    public void writeJNLP(		final HttpServletRequest request,
								final HttpServletResponse response,
								final ServletConfig config	) 	throws IOException, ServletException
    {
    	// The environment is resolved first because both the login query string (skipenv) and the
    	// SSO flag depend on it.
    	final String environment = getEnvironment(request);
    	final String webtopURL = getWebtopURL(request, environment);
    	final boolean isSSO = getIsSSO(environment);
    	final String codeBase = getCodeBase(request);
    	final String heapSize = WebtopProperties.getInstance().getHeapSpaceSize();
    	
    	writeJNLP(request, response, codeBase, webtopURL, isSSO, heapSize, environment);
    }
    

	private String getEnvironment(final HttpServletRequest request) 
	{
		String environment = (String) WebTopServlet.getAttribute(request.getSession(), RBHP_BAAN_ENVIRONMENT_KEY);
		if (environment == null)
		{
			environment = request.getParameter(BAAN_ENVIRONMENT_KEY);
		}
		return environment;
	}



	private boolean getIsSSO(final String environment) 
	{
		boolean isSSO = false;
		final WebtopProperties props = WebtopProperties.getInstance();
		// No environment means no SSO; with an environment, a missing PROTOCOL setting also gives
		// false.
		if (environment!=null)
		{
			final String protocol = props.getBaanEnvironmentParam( environment, "PROTOCOL" );
			
			isSSO = protocol!=null && protocol.equals(SSO_PROTOCOL);
		}
		return isSSO;
	}



	private String getCodeBase(final HttpServletRequest request) 
	{
		final StringBuffer sb = new StringBuffer();
        sb.append(request.isSecure() ? "https://" : "http://");
        sb.append(request.getServerName());
        sb.append(':');
        sb.append(request.getServerPort());
        final String contextPath = request.getContextPath();
        // A null or empty context path adds nothing, leaving only the closing slash after the
        // port.
        if (contextPath != null && contextPath.length() > 0)
        {
            if (!contextPath.startsWith("/"))
            {
                sb.append("/");
            }
            sb.append(contextPath);
        }
        
        sb.append("/");
        
		return sb.toString();
	}



	private String getWebtopURL(final HttpServletRequest request, final String environment) 
	{		
		final HttpSession session = request.getSession();
        final String username = (String) WebTopServlet.getAttribute(session, "webtop.user");
        
        String queryString = request.getQueryString();
        if (queryString==null)
		{
			// Starting from an empty string keeps the appends below from producing null text;
			// without a query, the login part then begins with &.
			queryString = "";
		}
        
        // A pgt session attribute marks a logged-in user; only then are the encrypted session id
        // and the user name added.
        final boolean userLoggedIn = WebTopServlet.getAttribute(session, "pgt") != null;
        
        if (userLoggedIn)
        {
	        final StringEncrypter encryption = StringEncrypter.getInstance();
	        queryString += "&sso_id=" + encryption.encryptString(session.getId()) + "&sso_user="
	                + URLEncoder.encode(String.valueOf(username), StandardCharsets.UTF_8);
	        if (environment != null)
	        {
	        	//if the user is already logged in and an environment is known, append skipenv parameter
	        	queryString += "&skipenv=true";
	        }
        }

        // replaceAll takes a regular expression, so the dots here match any character, and every
        // match is rewritten.
        queryString = queryString.replaceAll("webtop.method=silent.login", "silent.login=handled");
    	// The result may be an empty string; it is still used as the query part of the login URL.
    	return StringUtil.normalize(queryString).trim();
	}



	/**
     * Writes a JNLP file directly to the response object
     * 
     * @param request The HttpServlet Request that called this.
     * @param response The HttpServlet Response to write to
     * @param codeBase the code base of the JNLP file
     * @param webtopURL the query string passed to the login servlet
     * @param isSSO true if the environment uses the SSO protocol
     * @param heapSize the configured heap space size
     * @param environment the Baan environment
     */
    public static void writeJNLP(	final HttpServletRequest request,
									final HttpServletResponse response,
									final String codeBase,
									final String webtopURL,
									final boolean isSSO,
									final String heapSize,
									final String environment ) throws IOException
    {
    	// Marks the response as a JNLP file so the browser hands it to the Java launcher.
    	response.setContentType("application/x-java-jnlp-file;charset=UTF-8");
        response.setDateHeader("Last-Modified", new Date().getTime());
    	final ServletOutputStream os = response.getOutputStream();
    	
		// If the builder cannot be created, the exception is only logged, and the response keeps
		// its headers but gets no body.
		final DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		try
		{
			final DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			
			//====================================================
			// <jnlp>
		    // ===================================================
			final Document doc = docBuilder.newDocument();
			final Element jnlpElement = doc.createElement("jnlp");
			jnlpElement.setAttribute( "spec", "1.0+" );
			jnlpElement.setAttribute( "codebase", codeBase );
			jnlpElement.appendChild( getInformationXML( doc ) );
			
			// <security>
			final Element securityElement = doc.createElement("security");
			final Element permissionsElement = doc.createElement("all-permissions");
			securityElement.appendChild( permissionsElement );
			jnlpElement.appendChild( securityElement );
			// </security>
			
			// <update>
			final Element updateElement = doc.createElement("update");
			updateElement.setAttribute( "check", "always" );
			jnlpElement.appendChild( updateElement );
			// </update>
			
			// <resources>
			final Element resourcesElement = doc.createElement("resources");
			final Element jarElement = doc.createElement("jar");
			// The launcher needs this one jar only.
			jarElement.setAttribute( "href", "applets/interapp.jar" );
			
			resourcesElement.appendChild(jarElement);
			jnlpElement.appendChild( resourcesElement );
			// </resources>
			
			// <application-desc>
			final Element appDescElement = doc.createElement("application-desc");
			appDescElement.setAttribute( "main-class", "com.branerix.interstartsession.Main" );
			
			addArgument( doc, appDescElement, codeBase + "servlet/login?" + webtopURL );
			addArgument( doc, appDescElement, Boolean.toString( isSSO ) );
			addArgument( doc, appDescElement, codeBase );
			// A null environment is sent as the text none, so the fourth argument is never
			// missing.
			addArgument( doc, appDescElement, environment == null ? "none" : environment );

			jnlpElement.appendChild( appDescElement );
			// </application-desc>
			doc.appendChild( jnlpElement );
			// </jnlp>
			
			final OutputFormat format = new OutputFormat( doc );
			format.setIndenting( true );
			// The serializer escapes text node content, so an & in the login URL is written as
			// &amp;.
			final XMLSerializer serializer = new XMLSerializer( os, format );
			serializer.serialize( doc );
		}
		catch ( final ParserConfigurationException e )
		{
			LOG.error( "Parse Exception occured attempting to construct Intermediate Start Session application from JNLPBuilderServlet" );
			e.printStackTrace();
		}
    }
    
    /**
     * Appends one argument element whose only child is a text node holding the given string.
     */
    private static void addArgument( 	final Document doc, 
    									final Element parent,
    									final String argument )
    {
    	final Element argElement = doc.createElement("argument");
		argElement.appendChild( doc.createTextNode( argument ) );
		parent.appendChild( argElement );
    }
    
    /**
     * Builds the fixed information block; nothing in it depends on the request.
     */
    private static Element getInformationXML( final Document doc )
    {
    	final Element informationElement = doc.createElement("information");
		
		final Element titleElement = doc.createElement("title");
		titleElement.appendChild( doc.createTextNode("Intermediate Application starting Infor Web UI" ) );
		informationElement.appendChild( titleElement );
		
		final Element vendorElement = doc.createElement("vendor");
		vendorElement.appendChild( doc.createTextNode("Infor Global Solutions" ) );
		informationElement.appendChild( vendorElement );
		
		final Element homepageElement = doc.createElement("homepage");
		homepageElement.setAttribute( "href", "http://www.branerix.com" );
		informationElement.appendChild( homepageElement );

		final Element descriptionElement = doc.createElement("description");
		descriptionElement.appendChild( doc.createTextNode("Intermediate application to open session in Infor Web UI, Web-based Rich Client User Inferface" ) );
		informationElement.appendChild( descriptionElement );
		
		final Element description2Element = doc.createElement("description");
		description2Element.setAttribute( "kind", "short" );
		description2Element.appendChild( doc.createTextNode("Infor Web UI" ) );
		informationElement.appendChild( description2Element );
		
		final Element iconElement = doc.createElement("icon");
		iconElement.setAttribute( "href", "webtop.gif" );
		informationElement.appendChild( iconElement );
		
		return informationElement;
    }
    
    private static void printToSystemOut( final Document doc )
    {
    	try
		{
			//Print XML to System.out
			final OutputFormat format = new OutputFormat( doc );
			format.setIndenting( true );
			final XMLSerializer serializer = new XMLSerializer( System.out, format );
			serializer.serialize( doc );
		}
		catch ( final IOException e )
		{
			e.printStackTrace();
		}
    }
}
