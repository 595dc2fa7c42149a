package com.calravio.webtop.servlet.login;

import com.branerix.webui.server.sso.SSOSessionAccess;
import com.branerix.webui.server.sso.faa.FaaSSOSession;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test servlet: stores each request parameter as a session attribute; faa=broken adds an FAA
 * session whose relay state was unusable, so it holds no security info.
 */
public class SessionSetter extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession();
		for (String name : Collections.list(request.getParameterNames()))
		{
			if (name.equals("faa"))
			{
				SSOSessionAccess.setSSOSession(session, new FaaSSOSession(session, null, "user", null, null, null, null, ""));
			}
			else
			{
				session.setAttribute(name, request.getParameter(name));
			}
		}
		response.getWriter().print(session.getId());
	}
}
