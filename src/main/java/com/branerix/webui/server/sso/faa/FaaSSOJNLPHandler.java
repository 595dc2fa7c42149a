package com.branerix.webui.server.sso.faa;

import com.branerix.webui.server.sso.SSOSessionAccess;
import com.branerix.webui.server.sso.cas.CasSSOJNLPHandler;

import javax.servlet.http.HttpSession;

/**
 * The JNLP handler of an FAA (SAML) session. Checks sso_id like the CAS handler.
 */
public class FaaSSOJNLPHandler extends CasSSOJNLPHandler
{
	/**
	 * Passes when the session's FaaSSOSession holds the security info (the SAML response), and
	 * then marks the session logged in so the JNLP carries sso_id and sso_user.
	 */
	@Override
	public boolean prepare(HttpSession session, String environment)
	{
		Object ssoSession = SSOSessionAccess.getSSOSession(session);
		if (!(ssoSession instanceof FaaSSOSession) || ((FaaSSOSession) ssoSession).getFaaSecurityInfo() == null)
		{
			return false;
		}
		session.setAttribute(LOGGED_IN, ((FaaSSOSession) ssoSession).getFaaSecurityInfo());
		return true;
	}
}
