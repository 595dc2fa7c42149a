package com.branerix.webui.servlet;

import com.branerix.webui.server.sso.faa.SsoIfsConfigBuilder;
import com.calravio.webtop.servlet.WebTopServlet;

import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Administration: a POST with the federation service's URL (url) and this server's HTTPS port
 * (port) sets up the federation and answers with its plain-text log.
 */
public class Admin extends WebTopServlet
{
	private static final long serialVersionUID = 1L;

	/** The values of the setting Login/sso.type. */
	public enum SsoType
	{
		SSO_NONE("none"), SSO_IFS("ifs"), SSO_IWA("iwa");

		private final String m_property;

		SsoType(String property)
		{
			m_property = property;
		}

		public String asProperty()
		{
			return m_property;
		}

		/**
		 * @throws UnsupportedOperationException for a value that names no type
		 */
		public static SsoType parse(String value)
		{
			for (SsoType type : values())
			{
				if (type.m_property.equalsIgnoreCase(value))
				{
					return type;
				}
			}
			throw new UnsupportedOperationException("Unsupported SSO type: " + value);
		}
	}

	@Override
	public void handleDoPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.setContentType("text/plain; charset=utf-8");
		PrintStream out = new PrintStream(response.getOutputStream(), true, "UTF-8");
		SsoIfsConfigBuilder builder = SsoIfsConfigBuilder.getInstance();
		synchronized (builder)
		{
			builder.setContextPath(request.getContextPath());
			builder.setPrintStream(out);
			builder.configure(request.getParameter("url"), request.getParameter("port"));
		}
		out.flush();
	}
}
