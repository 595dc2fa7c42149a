package com.calravio.webtop.servlet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the parameters of a request.
 */
public class WebtopServletRequest
{
	/**
	 * The pairs of a query string ("a=1&amp;b=2") as a map; a name without '=' maps to "".
	 *
	 * @param query the query string, may be null
	 * @param decode true to URL-decode names and values (UTF-8)
	 */
	public static Map<String, String> getNameValues(String query, boolean decode) throws UnsupportedEncodingException
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (query == null)
		{
			return result;
		}
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(decode ? URLDecoder.decode(name, "UTF-8") : name, decode ? URLDecoder.decode(value, "UTF-8") : value);
		}
		return result;
	}
}
