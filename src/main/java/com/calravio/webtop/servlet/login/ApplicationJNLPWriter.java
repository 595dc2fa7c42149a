/*
 * Builds and streams a JNLP launch file for the full desktop client, or a small HTML page that
 * closes the browser window. The instance writeJNLP first works out where the request came from. A
 * request carrying sso_id is passed to an SSO handler's check and nothing else is written. A
 * start.profile request takes its query string and environment from request parameters; any other
 * request uses the raw query string and the session or request environment. It then builds the
 * code base, lets an existing SSO session prepare for the environment, and passes everything to
 * the static writeJNLP, which prints the XML line by line.
 */
package com.calravio.webtop.servlet.login;

import Acme.Crypto.StringEncrypter;

import com.branerix.webui.server.sso.ISSOJNLPHandler;
import com.branerix.webui.server.sso.SSOSessionAccess;
import com.branerix.webui.server.sso.cas.CasSSOJNLPHandler;
import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.servlet.WebTopServlet;
import com.calravio.webtop.servlet.WebtopServletRequest;
import com.calravio.webtop.util.StringUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Write the JNLP file.
 */
public class ApplicationJNLPWriter implements IJNLPWriter
{
    private static final Logger LOG = Logger.getLogger(ApplicationJNLPWriter.class);

    /**
     * One mapper shared by every instance and request thread; because registerEnvironment is
     * synchronized, environment numbering is global for the life of the class.
     */
    private static JNLPEnvironmentMapper s_environments = new JNLPEnvironmentMapper();

    /**
     * Writes the JNLP file, or a page closing the browser window when the SSO preparation fails.
     */
    public void writeJNLP(final HttpServletRequest request,
                          final HttpServletResponse response,
                          final ServletConfig config)
            throws IOException, ServletException
    {
        final HttpSession session = request.getSession();
        String queryString = null;
        String environment = null;
        boolean isDefaultMethod = true;
        // Read once up front: it decides which handler checks an sso_id request and whether
        // prepare runs further down.
        final boolean hasSSOSession = SSOSessionAccess.hasSSOSession(session);
        // A request with sso_id is checked instead of launched. The session's own SSO handler
        // checks it when an SSO session exists, otherwise a new CAS handler does, and the method
        // returns without writing any JNLP.
        if (request.getParameter("sso_id") != null)
        {
            final ISSOJNLPHandler jnlpHandler = hasSSOSession ?
                    SSOSessionAccess.getSSOSession(session).getSSOJNLPHandler() :
                    new CasSSOJNLPHandler();
            jnlpHandler.check(request);
            return;
        }
        // start.profile carries the query string in a query.string parameter, and the environment
        // is parsed out of that string. isDefaultMethod becomes false, so the static writer never
        // registers a numbered init jar for this request.
        if ("start.profile".equals(request.getParameter("webtop.method")))
        {
            isDefaultMethod = false;
            queryString = request.getParameter("query.string");
            environment = WebtopServletRequest.getNameValues(queryString, false).get("baan.environment");
        }
        else
        {
            queryString = request.getQueryString();

            // The session attribute takes precedence; the baan.environment request parameter is
            // read only when the session has none, and both may be null.
            environment = (String) WebTopServlet.getAttribute(session, "rbhp.baan.environment");
            if (environment == null)
            {
                environment = request.getParameter("baan.environment");
            }
        }

        // Only the presence of these servlet init parameters counts, so any value, even an empty
        // one, turns the flag on.
        final boolean webHelpOnly = config.getInitParameter("webhelponly") != null;
        final boolean admin = config.getInitParameter("admin") != null;
        final boolean debug = config.getInitParameter("debug") != null;

        final StringBuffer sb = new StringBuffer();
        sb.append(request.isSecure() ? "https://" : "http://");
        sb.append(request.getServerName());
        if (request.getServerPort() != (request.isSecure() ? 443 : 80))
        {
            sb.append(':');
            sb.append(request.getServerPort());
        }
        final String contextPath = request.getContextPath();
        if (contextPath != null)
        {
            // A context path without a leading slash gets one, so host and path stay separated;
            // the root context (an empty string) adds nothing.
            if (!contextPath.startsWith("/"))
            {
                sb.append("/");
            }
            sb.append(contextPath);
        }

        boolean mustShowError = false;

        // prepare runs only for an SSO session. A false result means preparation for this
        // environment failed, and the close-window page replaces the JNLP.
        if (hasSSOSession)
        {
            mustShowError = !SSOSessionAccess.getSSOSession(session).getSSOJNLPHandler().prepare(session, environment);
        }

        if (mustShowError)
        {
        	// The no-cache headers and an Expires date in the past stop the browser from reusing
        	// this page on a later request.
        	response.setContentType("text/html; charset=utf-8");
        	response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
        	response.setDateHeader("Expires", 0L);

            final ServletOutputStream os = response.getOutputStream();
            final Writer writer = new OutputStreamWriter(os, "UTF8");
            final String errString = "<html><body onload=\"javascript:window.close()\"></body></html>";
            writer.write(errString);
            writer.flush();
            writer.close();
        }
        else
        {
            writeJNLP(request, response,
                    webHelpOnly, admin, debug, sb.toString(), request.getRequestURI(),
                    queryString, isDefaultMethod, environment);
        }
    }

    /**
     * writes the JNLP stream to the output stream of the response object
     *
     * @param request - the servlet request object
     * @param response - the servlet response object
     * @param webHelpOnly - true if only the web help is started
     * @param admin - true if using administration applet
     * @param debug - true if using debugging applet
     * @param codeBase - the code base of the JNLP file
     * @param requestURI - the request URI
     * @param queryString - the query string
     * @param isDefaultMethod - is it the standard method
     * @param environment - the Baan environment
     * @throws IOException
     */
    public static void writeJNLP(final HttpServletRequest request,
                                 final HttpServletResponse response,
                                 final boolean webHelpOnly,
                                 final boolean admin,
                                 final boolean debug,
                                 final String codeBase,
                                 final String requestURI,
                                 String queryString,
                                 final boolean isDefaultMethod,
                                 final String environment)
        throws IOException
    {
        final HttpSession session = request.getSession();
        // A pgt session attribute marks a logged-in user; only then are the encrypted session id
        // and the user name appended to the client's query string.
        final boolean userLoggedIn = WebTopServlet.getAttribute(session, "pgt") != null;
        final String username = (String) WebTopServlet.getAttribute(session, "webtop.user");
        String initJarName = null;

        // Only the default method with a known environment asks the mapper for a numbered init
        // jar. start.profile requests, a null environment, or a full mapper all fall back to
        // initNoSis.jar.
        if (isDefaultMethod)
        {
            if (environment != null)
            {
                initJarName = s_environments.registerEnvironment(environment);
            }
        }

        if (initJarName == null)
        {
            initJarName = "initNoSis.jar";
        }

        response.setContentType("application/x-java-jnlp-file;charset=UTF-8");
        // Last-Modified is set to the current time on every response.
        response.setDateHeader("Last-Modified", new Date().getTime());
        final WebtopProperties props = WebtopProperties.getInstance();
        final PrintWriter writer = response.getWriter();
        final String heapSize = props.getHeapSpaceSize();
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<jnlp spec=\"1.0+\"");
        writer.println("      codebase=\"" + codeBase + "\">");
        writer.println("\t<information>");
        // The title, and later the extra application argument, follow the same precedence: web
        // help only, then admin, then debug, then the normal client.
        if (webHelpOnly)
        {
            writer.println("\t  \t<title>Infor Web Help</title>");
        }
        else if (admin == true)
        {
            writer.println("\t  \t<title>Infor Web UI Administration</title>");
        }
        else if (debug == true)
        {
            writer.println("\t  \t<title>Infor Web UI (debug)</title>");
        }
        else
        {
            writer.println("\t  \t<title>Infor Web UI</title>");
        }

        writer.println("\t  \t<vendor>Infor Global Solutions</vendor>");
        writer.println("\t  \t<homepage href=\"http://www.branerix.com\"/>");
        writer.println("     \t<description>Infor Web UI, Web-based Rich Client User Interface framework</description>");
        writer.println("\t\t<description kind=\"short\">Infor Web UI</description>");
        if (webHelpOnly)
        {
            writer.println("\t\t<icon href=\"webhelp.gif\"/>");
        }
        else
        {
            writer.println("\t\t<icon href=\"webtop.gif\"/>");
        }
        writer.println("\t</information>");
        writer.println("\t<security>");
        writer.println("\t\t<all-permissions/>");
        writer.println("   </security>");
        writer.println("   <update check=\"always\" />");
        writer.println("\t<resources>");
        // The j2se element is written only when a non-blank heap size is configured. The value is
        // taken as megabytes, so a setting of 512 gives max-heap-size 512m.
        if (null != heapSize && !heapSize.trim().equals(""))
        {
            writer.println("     <j2se version=\"1.6\" max-heap-size =\"" + heapSize + "m\"/>");
        }
        // The chosen init jar is listed first, ahead of the shared client jars.
        writer.println("\t\t<jar href=\"applets/" + initJarName + "\"/>");
        writer.println("\t\t<jar href=\"applets/webtop.jar\"/>");
        writer.println("\t\t<jar href=\"applets/jide-common.jar\"/>");
        writer.println("\t\t<jar href=\"applets/jide-dock.jar\"/>");
        writer.println("       <jar href=\"applets/commons-codec-1.5.jar\"/>");

        // add backends jars
        if (!webHelpOnly)
        {
            // Backend jars are added only when the client is not web help only. Each available
            // backend named X adds applets/X.jar.
            for (String backend : props.getAvailableBackends(true))
            {
                if (backend.equals("eboks"))
                {
                    continue; // the eboks backend gets no jar entry
                }
                props.getBackend(backend);
                writer.println("\t\t<jar href=\"applets/" + backend + ".jar\"/>");
            }
        }
        writer.println("       <jar href=\"applets/infor-gantt.jar\"/>");
        writer.println("       <jar href=\"applets/jviews-gantt.jar\"/>");
        writer.println("\t</resources>");
        writer.println("   <application-desc main-class=\"com.calravio.webtop.client.init.WebUI\">");
        // The code base is always the first argument, and at most one more argument follows it.
        writer.println("\t\t<argument>" + codeBase + "</argument>");
        if (webHelpOnly)
        {
            writer.println("\t\t<argument>webhelponly</argument>");
        }
        else if (admin == true)
        {
             writer.println("\t\t<argument>admin</argument>");
        }
        else if (debug == true)
        {
            writer.println("\t\t<argument>debug</argument>");
        }
        else if (queryString != null)
        {
        	// For a logged-in user, the session id is encrypted and the user name is URL-encoded
        	// as UTF-8 before both are appended. A null user name becomes the text null through
        	// String.valueOf.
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

            // replaceAll treats its first argument as a regular expression, so each dot matches
            // any character, and every occurrence is rewritten.
            queryString = queryString.replaceAll("webtop.method=silent.login", "silent.login=handled");
        	queryString = StringUtil.normalize(queryString).trim();
            // After normalizing and trimming, an empty query string produces no argument.
            // Otherwise the string is passed through AppletBuilderServlet.escape before it is
            // placed inside the element.
            if (queryString.length() > 0)
            {
                writer.println("\t\t<argument>" + AppletBuilderServlet.escape(queryString) + "</argument>");
            }
        }
        writer.println("\t</application-desc>");
        writer.println("</jnlp>");
    }

    /**
     * Class that keeps track of the registered Baan environments
     */
    private static class JNLPEnvironmentMapper
    {
        /**
         * Caps the number of numbered jars at nine, from init1.jar to init9.jar.
         */
        private final int MAX_INITJAR = 9;
        private int m_count = 0;
        /**
         * Maps each environment name to its jar number. Entries are never removed, so a number
         * stays tied to its environment while the class is loaded.
         */
        private Hashtable<String, Integer> m_environments = new Hashtable<String, Integer>();

        public JNLPEnvironmentMapper()
        {
        }

        /**
         * An environment seen before gets the same jar name. Example: A gives init1.jar, B gives
         * init2.jar, and A again gives init1.jar. A tenth distinct environment gets null and an
         * error log entry, and the caller then uses initNoSis.jar.
         */
        public synchronized String registerEnvironment(final String environment)
        {
            Integer initJarNumber = m_environments.get(environment);
            if (initJarNumber == null)
            {
                if (m_count >= MAX_INITJAR)
                {
                    LOG.error("Maximum number of registered environments reached. WebTop cannot be shared for environment: "
                            + environment);
                    return null;
                }
                ++m_count;
                initJarNumber = new Integer(m_count);
                m_environments.put(environment, initJarNumber);
                LOG.info("Registered environment:" + environment);
            }

            return "init" + initJarNumber + ".jar";
        }
    }
}
