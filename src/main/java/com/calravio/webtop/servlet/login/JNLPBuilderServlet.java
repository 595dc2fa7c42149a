package com.calravio.webtop.servlet.login;

import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.servlet.WebTopServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// *****************************************************************************
//
// CLASS: JNLPBuilderServlet
//
// DESCRIPTION:  Servlet which generates an appropriate JNLP file to launch an
// application.  This is done by creating a specific writer depending on
// whether Java Web Start is supported.
//
// *****************************************************************************
public class JNLPBuilderServlet extends WebTopServlet
{
	/************************************************************************
	 * Method: handleDoGet
	 *
	 * Writes the JNLP file for a GET request.
	 *
	 * @param request additional client request information
	 * @param response information sent to client
	 ************************************************************************/
	@Override
	public void handleDoGet(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException
			{
		// GET and POST produce the same JNLP output.
		handleDoGetAndPost(request, response);
			}

	/************************************************************************
	 * Method: handleDoPost
	 *
	 * Writes the JNLP file for a POST request.
	 *
	 * @param request additional client request information
	 * @param response information sent to client
	 ************************************************************************/
	@Override
	public void handleDoPost(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException
			{
		handleDoGetAndPost(request, response);
			}

	/**
	 * Determines how to write out the jnlp file depending on the configuration properties
	 *
	 * @param request the servlet request
	 * @param response the servlet response
	 * @throws IOException
	 * @throws ServletException general servlet exception
	 */
	public void handleDoGetAndPost(HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException
			{
		IJNLPWriter writer;

		// Java Web Start support decides the writer: ApplicationJNLPWriter when isJWSSupported is
		// true, BrowserJNLPWriter otherwise. Both are driven through the same writeJNLP call with
		// this servlet's config.
		if (WebtopProperties.getInstance().isJWSSupported())
		{
			writer = new ApplicationJNLPWriter();
		}
		else
		{
			writer = new BrowserJNLPWriter();
		}

		writer.writeJNLP(request, response, getServletConfig());
			}
}
