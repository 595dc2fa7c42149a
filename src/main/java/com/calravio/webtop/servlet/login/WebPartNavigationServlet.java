package com.calravio.webtop.servlet.login;

import com.calravio.webtop.servlet.WebTopServlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// *****************************************************************************
//
// CLASS:  WebPartNavigationServlet
//
// DESCRIPTION:  Servlet which will launch the Navigation Web part
//
// *****************************************************************************
public class WebPartNavigationServlet extends HttpServlet 
{
	//*************************************************************************
	//
	// METHOD: doGet
	//
	// *************************************************************************
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
			{
		handleDoGet(request, response);
			}

	// *************************************************************************
	//
	// METHOD: doPost
	//
	// *************************************************************************
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
			{
		// POST is answered exactly like GET.
		handleDoGet(request, response);
			}

	// *************************************************************************
	//
	// METHOD: handleDoGet
	//
	// DESCRIPTION: Writes the startup HTML page of the Navigation Web part.
	//
	// *************************************************************************
	public void handleDoGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
			{
		response.setContentType("text/html; charset=utf-8");

		// Disable servlet response caching
		response.setHeader("Pragma", "no-cache");
		// Together these headers keep browsers and proxies from reusing the page. Expires 0 is the
		// epoch, so the page is already expired.
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);

		// Get the output stream of the response
		OutputStream out = response.getOutputStream();
		// Characters are encoded as UTF-8 to match the charset in the content type and the meta
		// tag.
		Writer writer = new OutputStreamWriter(out, "UTF8");

		// Design detail, allow each document request to have its own language
		String preferredLanguage = WebTopServlet.getLanguage(request);

		// Add the GWT locale parameter
		String currentLanguage = request.getParameter("inforCurrentLanguage");
		String locale = null;
		if (currentLanguage != null)
		{
			// GWT locale names use underscores, so en-US becomes en_US; without the parameter the
			// page uses en.
			locale = currentLanguage.replace('-', '_');
		}
		else
		{
			locale = "en";
		}
		// Check to see if the browser is Internet Explorer
		String userAgent = request.getHeader("User-Agent");
		boolean isIE = false;
		if (userAgent != null)
		{
			userAgent = userAgent.toLowerCase();
			// Lower-cased first so MSIE in any letter case is found; only the msie token is
			// checked.
			isIE = (userAgent.indexOf("msie") != -1);
		}

		try
		{

			// Start executing the actual output
			writeStartupHtmlDocument(writer, isIE, preferredLanguage, locale, request.getQueryString());
		}
		finally
		{
			// Close down the output writer
			if (writer != null)
			{
				// The writer is flushed first so its buffered characters reach the stream
				// underneath.
				writer.flush();
				writer.close();
			}

			// Close down the output stream
			if (out != null)
			{
				out.flush();
				out.close();
			}
		}
			}

	// *************************************************************************
	//
	// METHOD: writeStartupHtmlDocument
	//
	// DESCRIPTION: Writes the HTML document which loads the navigation web part
	// and the hidden navigation applet.
	//
	// *************************************************************************
	private void writeStartupHtmlDocument(Writer out, boolean isIE, String preferredLanguage,
			String locale, String args)
					throws IOException
					{
		// Begin the HTML document
		write(out, "<!doctype html>");

		// Begin the html tag
		write(out, "<html>");

		// Begin the head tag
		write(out, "<head>");

		// Write out the html of the document
		write(out, "<meta http-equiv='content-type' content='text/html; charset=UTF-8'>");
		write(out, "<meta http-equiv=\'X-UA-Compatible\' content=\'IE=8\' />");
		write(out, "<meta name='ROBOTS' content='NOINDEX, NOFOLLOW' />");
		if (locale != null)
		{
			// The locale comes from a request parameter and sits inside a single-quoted attribute,
			// so it is escaped.
			write(out, "<meta name='gwt:property' content='locale=" + escapeHtml(locale) + "'/>");
		}

		// Write the title
		write(out, "<title>" + "Navigation" + "</title>");

		write(out, "<script TYPE=\"text/javascript\" src=\"../scripts/jquery-1.4.2.js\"></script>");
		write(out, "<script TYPE=\"text/javascript\" src=\"../scripts/jquery.json-2.2.js\"></script>");

		write(out, "<script TYPE=\"text/javascript\" src=\"../scripts/infor-companyon-client.js\"></script>");
		write(out, "<script TYPE=\"text/javascript\" src=\"../scripts/infor-webui-client.js\"></script>");
		write(out,"<script type='text/javascript' language='javascript' src='../navigation_webpart/navigation_webpart.nocache.js'></script>" );

		// End the head tag
		write(out, "</head>");

		// Begin the body tag
		write(out, "<body style='background: #2b2d30'>");

		// Message shown when JavaScript is disabled
		write(out, "<noscript>");
		write(out, "<div style='width: 22em; position: absolute; left: 50%; margin-left: -11em; color: red; " + "background-color: white; border: 1px solid red; padding: 4px; font-family: sans-serif'>");
		write(out, "Your web browser must have JavaScript " + "enabled in order for this application to display correctly.");
		write(out, "</div>");
		write(out, "</noscript>");

		// The hidden navigation applet goes in the body after the noscript notice, with the
		// request's query string as its arguments.
		AppletBuilderServlet.writeHiddenApplet(out,isIE,"com.branerix.client.navigation.NavigationApplet.class","navapplet", locale,args);

		// End the body tag
		write(out, "</body>");

		// End the html tag
		write(out, "</html>");
					}

	// *******************************************************************************************
	//
	// METHOD: write
	//
	// DESCRIPTION: Convenience method used to write a line of text and a newline character to the
	// output writer.
	//
	// *******************************************************************************************
	private static void write(Writer out, String text) throws IOException
	{
		// Every call ends the text with \n regardless of platform.
		out.write(text + "\n");
	}

	// Escapes characters that would break out of an HTML attribute value
	static String escapeHtml(String text)
	{
		// & is replaced first so the entities added by the later replacements are not escaped
		// again: < becomes &lt;, not &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;").replace("\"", "&quot;");
	}
}
