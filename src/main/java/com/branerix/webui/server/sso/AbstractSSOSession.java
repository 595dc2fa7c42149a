package com.branerix.webui.server.sso;

import javax.servlet.http.HttpServletRequest;

/**
 * A single sign-on session kept in the HTTP session (see {@link SSOSessionAccess}).
 */
public abstract class AbstractSSOSession
{
	private final Object m_backendHandler;
	private final ISSOJNLPHandler m_jnlpHandler;

	protected AbstractSSOSession(Object backendHandler, ISSOJNLPHandler jnlpHandler)
	{
		m_backendHandler = backendHandler;
		m_jnlpHandler = jnlpHandler;
	}

	public Object getSSOBackendHandler()
	{
		return m_backendHandler;
	}

	public ISSOJNLPHandler getSSOJNLPHandler()
	{
		return m_jnlpHandler;
	}

	/** The page the browser goes to after logging off. */
	public abstract String getLogoffURI(HttpServletRequest req);
}
