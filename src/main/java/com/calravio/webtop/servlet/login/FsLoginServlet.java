/*
 * Routes every login GET and POST to one of three named servlet dispatchers, chosen by the
 * "sso.type" property of the "Login" section, which defaults to IFS. For IFS and IWA it first
 * makes sure the client has a session holding an AuthenticationObject. A client with no session is
 * either redirected back to the same URL, when the shared client list's checkAndAdd returns true,
 * or given a new session and object. Under IFS, an existing session whose object is not
 * authenticated gets a forbidden status page instead of a forward. init must run first, so that
 * the dispatchers and the static client list exist.
 */
package com.calravio.webtop.servlet.login;

import com.branerix.webui.server.util.StatusReport;
import com.branerix.webui.servlet.Admin;
import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.servlet.WebTopServlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class FsLoginServlet extends WebTopServlet
{
    private static final Logger LOG = Logger.getLogger(FsLoginServlet.class);
    /**
     * These are servlet names, looked up with getNamedDispatcher rather than by URL path.
     */
    private static final String LOGIN_SERVLET = "WebtopLoginServlet";
    private static final String KRB5_SERVLET = "Krb5LoginServlet";
    private static final String IFS_SERVLET = "IfsLoginServlet";
    private static final String AUTHENTICATION_OBJECT = "AuthObject";

    /**
     * Filled in init; getNamedDispatcher returns null when the container has no servlet registered
     * under that name.
     */
    private RequestDispatcher loginServlet;
    private RequestDispatcher krb5Servlet;
    private RequestDispatcher ifsServlet;

    /**
     * Static, so every instance of this servlet shares one list of client addresses.
     */
    private static ClientList s_clientList;

    // *************************************************************************
    //
    // METHOD: init
    //
    // *************************************************************************
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        // Get servlet dispatchers
        loginServlet = config.getServletContext().getNamedDispatcher(LOGIN_SERVLET);
        krb5Servlet  = config.getServletContext().getNamedDispatcher(KRB5_SERVLET);
        ifsServlet   = config.getServletContext().getNamedDispatcher(IFS_SERVLET);
        // Only the first init creates the list, so a later init keeps the addresses already
        // recorded.
        if (s_clientList == null) s_clientList = new ClientList();
        LOG.info("Initialization completed");
    }

    // *************************************************************************
    //
    // METHOD: doGet
    //
    // *************************************************************************
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        handleGetAndPost(request, response);
    }

    // *************************************************************************
    //
    // METHOD: doPost
    //
    // *************************************************************************
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        handleGetAndPost(request, response);
    }

    // *************************************************************************
    //
    // METHOD: handleGetAndPost
    //
    // DESCRIPTION: Forwards the request to the login servlet of the configured
    // SSO type.
    //
    // *************************************************************************
    private void handleGetAndPost(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // IFS is the starting choice; the switch below replaces it only for IWA and NONE.
            RequestDispatcher servlet = ifsServlet;
            String servletName = IFS_SERVLET;
            // Read on every request; when the property is missing, the default is the IFS property
            // form, so the result is SSO_IFS.
            Admin.SsoType ssoType = Admin.SsoType.parse(WebtopProperties.getInstance().getProperty("Login", "sso.type", Admin.SsoType.SSO_IFS.asProperty()));

            // IFS SSO and IWA SSO both need authentication object
            if (ssoType.equals(Admin.SsoType.SSO_IFS) || ssoType.equals(Admin.SsoType.SSO_IWA))
            {
                // getSession(false) does not create a session, so null here means the client has
                // none yet.
                HttpSession session = request.getSession(false);
                if (session == null)
                {
                    // When checkAndAdd returns true, the client is redirected to the same URI with
                    // its query string, for example /fslogin?x=1, and no session is made on this
                    // pass; when it returns false, a session and a fresh object are created and
                    // the request goes on to be forwarded.
                    if (s_clientList.checkAndAdd(request.getRemoteAddr()))
                    {
                        response.sendRedirect(request.getRequestURI()
                                + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
                        return;
                    }
                    else
                    {
                        session = request.getSession();
                        createAuthObject(session);
                    }
                }

                // Only IFS SSO requires the failed authentication check
                else if (ssoType.equals(Admin.SsoType.SSO_IFS))
                {
                    AuthenticationObject authObject = (AuthenticationObject)session.getAttribute(AUTHENTICATION_OBJECT);
                    // The session exists but holds no object yet, so one is added and the request
                    // is forwarded.
                    if (authObject == null)
                    {
                        createAuthObject(session);
                    }
                    // User has either entered login credentials or has failed authentication
                    else if (!authObject.isAuthenticated())
                    {
                        // The status page is rendered and the method returns without forwarding to
                        // any login servlet.
                        StatusReport.getInstance(request, new ServletException()).render(response);
                        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                }
            }

            // Choose servlet to forward to
            switch (ssoType)
            {
            case SSO_IWA:
                servlet = krb5Servlet;
                servletName = KRB5_SERVLET;
                break;
            case SSO_NONE:
                servlet = loginServlet;
                servletName = LOGIN_SERVLET;
                break;
            // Covers SSO_IFS and any other value parse may return, keeping the IFS dispatcher
            // chosen above.
            default: // SSO_IFS
                break;
            }

            LOG.info("handleGetAndPost(): SSO type '"+ ssoType.asProperty() +"', forwarding to "+ servletName);
            // From here the chosen servlet writes the response.
            servlet.forward(request, response);
        }
        catch (ServletException se)
        {
            // The session's object is marked failed before the error page with status 500 is
            // written.
            failAuthentication(request);
            LOG.error("handleGetAndPost(): " + se);
            StatusReport.getInstance(request, se).render(response);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        catch (UnsupportedOperationException uoe)
        {
            failAuthentication(request);
            LOG.error("handleGetAndPost(): " + uoe);
            StatusReport.getInstance(request, uoe).render(response);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        catch (IOException ioe)
        {
            // An IOException from sendRedirect or forward is only logged; no status page is
            // rendered.
            LOG.error("handleGetAndPost(): " + ioe);
        }
    }

    // *************************************************************************
    //
    // METHOD: createAuthObject
    //
    // *************************************************************************
    private void createAuthObject(HttpSession session)
    {
        // Each call replaces any existing object in the session with a new one; a null session is
        // ignored.
        if (session != null) session.setAttribute(AUTHENTICATION_OBJECT, new AuthenticationObject());
    }

    // *************************************************************************
    //
    // METHOD: failAuthentication
    //
    // DESCRIPTION: Marks the session's authentication object as failed.
    //
    // *************************************************************************
    private void failAuthentication(HttpServletRequest request)
    {
        // getSession() creates a session if none exists; in a new session the attribute is absent,
        // so nothing is marked.
        AuthenticationObject authObject = (AuthenticationObject)request.getSession().getAttribute(AUTHENTICATION_OBJECT);
        if (authObject != null) authObject.setState(AuthenticationState.AUTHENTICATIONFAILED);
    }
}
