package com.branerix.webui.server.sso.cas;

import Acme.Crypto.StringEncrypter;

import com.branerix.webui.server.sso.ISSOJNLPHandler;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The JNLP handler for a session logged in by the central authentication service (the session
 * attribute pgt). It also checks requests that come without a single sign-on session.
 */
public class CasSSOJNLPHandler implements ISSOJNLPHandler
{
	protected static final String LOGGED_IN = "pgt";

	/**
	 * Passes when sso_id is the encrypted id of the request's session and that session is logged in.
	 */
	public void check(HttpServletRequest request) throws ServletException
	{
		HttpSession session = request.getSession(false);
		String ssoId = request.getParameter("sso_id");
		if (session == null || session.getAttribute(LOGGED_IN) == null
				|| !StringEncrypter.getInstance().encryptString(session.getId()).equals(ssoId))
		{
			throw new ServletException("Invalid single sign-on id");
		}
	}

	public boolean prepare(HttpSession session, String environment)
	{
		return session.getAttribute(LOGGED_IN) != null;
	}
}
