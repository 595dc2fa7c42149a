package com.branerix.webui.server.sso;

import javax.servlet.http.HttpSession;

/**
 * Single sign-on helpers.
 */
public class SsoUtil
{
	public static final String ENVIRONMENT = "rbhp.baan.environment";

	/**
	 * Reads a logical id of the form lid://infor.BACKEND[.ENVIRONMENT], e.g. lid://infor.ln.prod:
	 * the environment, when there is one, becomes the session's rbhp.baan.environment, which the
	 * JNLP launch reads.
	 *
	 * @return the backend, or null for a null logical id
	 */
	public static String handleLogicalId(String logicalId, HttpSession session)
	{
		if (logicalId == null)
		{
			return null;
		}
		String[] parts = logicalId.replaceFirst("^lid://", "").split("\\.", 3);
		String backend = parts.length > 1 ? parts[1] : parts[0];
		if (parts.length > 2)
		{
			session.setAttribute(ENVIRONMENT, parts[2]);
		}
		return backend;
	}
}
