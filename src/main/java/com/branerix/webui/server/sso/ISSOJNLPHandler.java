package com.branerix.webui.server.sso;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The single sign-on side of the JNLP launch.
 */
public interface ISSOJNLPHandler
{
	/**
	 * Checks a request that carries sso_id.
	 *
	 * @throws ServletException when the request does not belong to a logged-in session
	 */
	void check(HttpServletRequest request) throws ServletException;

	/**
	 * Prepares the session for the launch in the given environment (may be null).
	 *
	 * @return false when the launch must not go on
	 */
	boolean prepare(HttpSession session, String environment);
}
