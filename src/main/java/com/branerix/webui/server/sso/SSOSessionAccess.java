/*
 * Stores and reads the single sign-on session as one HTTP session attribute, so presence checks
 * and lookups share the same key.
 */
package com.branerix.webui.server.sso;

import javax.servlet.http.HttpSession;

/**
 * Keeps the single sign-on session in the HTTP session.
 */
public class SSOSessionAccess
{
	private static final String SSO_SESSION = "webui.sso.session";

	public static boolean hasSSOSession(HttpSession session)
	{
		return getSSOSession(session) != null;
	}

	public static AbstractSSOSession getSSOSession(HttpSession session)
	{
		// A null HTTP session reads as no SSO session.
		return session == null ? null : (AbstractSSOSession) session.getAttribute(SSO_SESSION);
	}

	public static void setSSOSession(HttpSession session, AbstractSSOSession ssoSession)
	{
		session.setAttribute(SSO_SESSION, ssoSession);
	}
}
