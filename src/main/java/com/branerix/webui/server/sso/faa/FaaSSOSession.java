/*
 * Holds the result of a successful SAML2 login: it keeps the IdP entity ID, session index and
 * NameID value, and copies the user, optional customer code and language onto the HTTP session. It
 * also stores the SAML response as XML for getFaaSecurityInfo. Errors while reading the relay
 * state or serializing the response are logged rather than thrown, so the object is still created.
 */
package com.branerix.webui.server.sso.faa;

import com.branerix.webui.server.sso.AbstractSSOSession;
import com.branerix.webui.server.sso.SsoUtil;
import com.calravio.webtop.server.util.URIUtil;
import com.calravio.webtop.servlet.WebTopServlet;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.protocol.Response;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class FaaSSOSession extends AbstractSSOSession
{
	private static final Logger LOGGER = Logger.getLogger(FaaSSOSession.class);

	private String m_faaSecurityInfo;
	private String m_idpEntityID = null;
	private String m_sessionIndex = null;
	private String m_nameIdValue = null;

	public FaaSSOSession(HttpSession uiSession, Response p_samlResponse,
			String p_userId, String p_relayState, String p_idpEntityID,
			String p_sessionIndex, String p_nameIdValue, String p_customer) throws ServletException
	{
		super(new FaaSSOBackendHandler(), new FaaSSOJNLPHandler());

		this.m_idpEntityID = p_idpEntityID;
		this.m_sessionIndex = p_sessionIndex;
		this.m_nameIdValue = p_nameIdValue;

		try
		{
			
			// The relay state is read as a URL whose query parameters supply the LogicalId and the
			// language code.
			Map<String, String> paramMap = URIUtil.splitUrl(p_relayState);
			// handleLogicalId is given the session as well; its result is used here only in the
			// log message.
			String backend = SsoUtil.handleLogicalId(paramMap.get("LogicalId"), uiSession);
			
			StringBuilder logMessage = new StringBuilder("Session created for user=" + p_userId
					+ ", backend=" + backend + ", relayState=" + p_relayState);
			// If splitUrl throws, this and every later step are skipped, so the user attribute is
			// not set and m_faaSecurityInfo stays null.
			WebTopServlet.setAttribute(uiSession, "webtop.user", p_userId);
			// Store the customer code on the session when one is provided.
			if (!p_customer.isEmpty())
			{
				WebTopServlet.setAttribute(uiSession, "webtop.customer", p_customer);
				logMessage.append(", customer=" + p_customer);
			}

			WebTopServlet.setLanguageOnSessionByLanguageCode(uiSession, paramMap.get("inforCurrentLanguage"));
			
			this.m_faaSecurityInfo = p_samlResponse.toXMLString();
			LOGGER.info(logMessage.toString());
		}
		catch (SAML2Exception se)
		{
			LOGGER.error("Could not create string from samlResponse.", se);
		}
		catch (MalformedURLException mue)
		{
			LOGGER.error("Unsupported url provided to get LogicalId from.", mue);
		}
		catch (UnsupportedEncodingException uee)
		{
			LOGGER.error("Unexpected error occurred with encoding.", uee);
		}
	}

	public String getFaaSecurityInfo()
	{
		return m_faaSecurityInfo;
	}

	public String getLogoffURI(HttpServletRequest req)
	{
		String contextPath = req.getContextPath();
		// Example: context path "/webui" gives "/webui/signedout.jsp".
		return contextPath + "/signedout.jsp";
	}
}
