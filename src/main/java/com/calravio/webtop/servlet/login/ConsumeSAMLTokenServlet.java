/*
 * Receives a SAML response by GET or POST, turns it into an assertion map, stores that map in the
 * session, and redirects to the relay state it carries. The first request in a session processes
 * the token through the SAML library and stores the result under SamlMap. It also moves the
 * session's authentication object, if one exists, to authenticated or failed, which wakes any
 * threads waiting on it. Later requests reuse the stored map and only redirect.
 */
package com.calravio.webtop.servlet.login;

import com.calravio.webtop.servlet.WebTopServlet;
import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.profile.SPACSUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This servlet consumes a SAML token and redirects to the relay state.
 */
public class ConsumeSAMLTokenServlet extends WebTopServlet {
    private static final Logger LOG = Logger.getLogger(ConsumeSAMLTokenServlet.class);

    /* Serial Version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Session attribute holding the AuthenticationObject that other threads block on until a state
     * is set.
     */
    private static final String AUTHENTICATION_OBJECT = "AuthObject";

    @Override
    public void init(ServletConfig servletConfig)
            throws ServletException {
        super.init(servletConfig);
        LOG.info("ConsumeSAMLTokenServlet: Initialization completed");
    }

    @Override
    public void doGet(
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException {
        handleGetAndPost(request, response);
    }

    @Override
    public void doPost(
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException {
        handleGetAndPost(request, response);
    }

    public void handleGetAndPost(
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException {
        final HttpSession session = request.getSession();
        Map samlAssertionMap = (Map) session.getAttribute("SamlMap");
        final AuthenticationObject authObject = (AuthenticationObject) session.getAttribute(AUTHENTICATION_OBJECT);
        // The token is processed only while no map is stored in the session.
        if (samlAssertionMap == null) {
            try {
                samlAssertionMap = consumeSAMLToken(request, response);
            } catch (ServletException e) {
                e.printStackTrace();
            }
            // A session that did not start at the login entry has no authentication object.
            if (authObject != null) {
                // setState wakes every thread blocked in isAuthenticated, which then returns true
                // only for AUTHENTICATED.
                authObject.setState(samlAssertionMap != null
                        ? AuthenticationState.AUTHENTICATED
                        : AuthenticationState.AUTHENTICATIONFAILED);
            }
            // Storing null removes the attribute, so after a failure the next request processes a
            // token again.
            session.setAttribute("SamlMap", samlAssertionMap);
        }
        if (samlAssertionMap != null) {
            String relayState = (String) samlAssertionMap.get("RelayState");
            // Only a path within this application is followed; otherwise the application's root.
            if (relayState == null || !relayState.startsWith(request.getContextPath() + "/")
                    || relayState.startsWith("/", 1) || relayState.startsWith("\\", 1)) {
                // Example with context /app: /app/home is followed, while /other or a null value
                // falls back to /app. With an empty context, /home is followed, but //host/x and
                // /\host fall back.
                relayState = request.getContextPath();
            }
            response.sendRedirect(relayState);
        }
    }

    private Map consumeSAMLToken(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        Map samlAssertionMap = null;
        try {
            // Every failure is answered here and null is returned. A SAML error redirects to the
            // application root, IO and session errors send 500, and a servlet error sends 400.
            samlAssertionMap = SPACSUtils.processResponseForFedlet(request, response, response.getWriter());
        } catch (SAML2Exception e) {
            e.printStackTrace();
            response.sendRedirect(request.getContextPath());
        } catch (IOException e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } catch (SessionException e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } catch (ServletException e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
        return samlAssertionMap;
    }
}
