package com.calravio.webtop.servlet;

import com.calravio.webtop.server.util.LogContext;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.MDC;

/**
 * Base class of the Webtop servlets. GET and POST go to handleDoGet and handleDoPost; each request
 * runs with the session's user (webtop.user) in the LogContext, so per-user logging sees it.
 */
public class WebTopServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public static final String USER = "webtop.user";
	public static final String LANGUAGE = "webtop.language";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		String user = (String) getAttribute(request.getSession(false), USER);
		if (user != null)
		{
			LogContext.getInstance().setUsername(user);
		}
		try
		{
			super.service(request, response);
		}
		finally
		{
			// log4j's MDC takes no null: the thread goes back to the pool without a user
			MDC.remove(LogContext.USERNAME);
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		handleDoGet(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		handleDoPost(request, response);
	}

	/** Answers 405 unless a servlet overrides it. */
	public void handleDoGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		super.doGet(request, response);
	}

	/** Answers 405 unless a servlet overrides it. */
	public void handleDoPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		super.doPost(request, response);
	}

	/** A session attribute, or null without a session. */
	public static Object getAttribute(HttpSession session, String name)
	{
		return session == null ? null : session.getAttribute(name);
	}

	public static void setAttribute(HttpSession session, String name, Object value)
	{
		session.setAttribute(name, value);
	}

	/**
	 * The language the session was set to, else the one the browser prefers (e.g. "en-US").
	 */
	public static String getLanguage(HttpServletRequest request)
	{
		String language = (String) getAttribute(request.getSession(false), LANGUAGE);
		if (language == null)
		{
			Locale locale = request.getLocale();
			language = locale.toLanguageTag();
		}
		return language;
	}

	/** Sets the session's language from a code such as "nl-NL"; null leaves it as it is. */
	public static void setLanguageOnSessionByLanguageCode(HttpSession session, String code)
	{
		if (code != null && !code.isEmpty())
		{
			setAttribute(session, LANGUAGE, code);
		}
	}
}
