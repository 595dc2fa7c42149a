/*
 * Captures the request URI and the throwable at construction; render writes both, escaped, as an
 * HTML page to the response writer.
 */
package com.branerix.webui.server.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * An HTML page that reports an error of a request. Rendering leaves the response uncommitted, so
 * the caller may still set the status.
 */
public class StatusReport
{
	private static final Logger LOG = Logger.getLogger(StatusReport.class);

	private final String m_uri;
	private final Throwable m_throwable;

	private StatusReport(String uri, Throwable throwable)
	{
		m_uri = uri;
		m_throwable = throwable;
	}

	public static StatusReport getInstance(HttpServletRequest request, Throwable throwable)
	{
		return new StatusReport(request.getRequestURI(), throwable);
	}

	public void render(HttpServletResponse response)
	{
		// A throwable without a message shows an empty text after its class name.
		String message = m_throwable.getMessage() == null ? "" : m_throwable.getMessage();
		try
		{
			// The content type with its charset is set before getWriter, since the writer's
			// encoding is fixed when it is obtained.
			response.setContentType("text/html; charset=utf-8");
			PrintWriter out = response.getWriter();
			out.println("<html><head><title>Status report</title></head><body>");
			out.println("<h1>Status report</h1>");
			out.println("<p>The request " + escape(m_uri) + " could not be completed.</p>");
			out.println("<p>" + escape(m_throwable.getClass().getName()) + ": " + escape(message) + "</p>");
			out.println("</body></html>");
		}
		catch (IOException | IllegalStateException e)
		{
			// A writer that cannot be had or written is only logged, so these failures do not
			// reach the caller.
			LOG.error("render(): " + e);
		}
	}

	private static String escape(String text)
	{
		// The ampersand is replaced first so that the entities added later are not escaped again;
		// e.g. <a> becomes &lt;a&gt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
