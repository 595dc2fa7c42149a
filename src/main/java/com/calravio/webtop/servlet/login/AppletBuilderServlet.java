package com.calravio.webtop.servlet.login;

import com.calravio.webtop.servlet.WebTopServlet;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the tags of the Web UI's applets into a page.
 */
public class AppletBuilderServlet extends WebTopServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Writes a hidden (0 x 0) applet: an object tag for Internet Explorer, an applet tag otherwise.
	 * The locale and the arguments (a query string, may be null) are passed as parameters.
	 */
	public static void writeHiddenApplet(Writer out, boolean isIE, String code, String name,
			String locale, String args) throws IOException
	{
		if (isIE)
		{
			out.write("<object classid='clsid:8AD9C840-044E-11D1-B3E9-00805F499D93' name='" + escape(name)
					+ "' id='" + escape(name) + "' width='0' height='0'>\n");
			out.write("<param name='code' value='" + escape(code) + "'/>\n");
			out.write("<param name='archive' value='../applets/webtop.jar'/>\n");
		}
		else
		{
			out.write("<applet code='" + escape(code) + "' archive='../applets/webtop.jar' name='" + escape(name)
					+ "' id='" + escape(name) + "' width='0' height='0' mayscript='true'>\n");
		}
		out.write("<param name='locale' value='" + escape(locale) + "'/>\n");
		out.write("<param name='args' value='" + escape(args) + "'/>\n");
		out.write(isIE ? "</object>\n" : "</applet>\n");
	}

	/** The text as XML character data or attribute value, null as the empty text. */
	static String escape(String text)
	{
		return text == null ? "" : WebPartNavigationServlet.escapeHtml(text);
	}
}
