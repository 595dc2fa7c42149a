package com.calravio.webtop.server.util;

import com.calravio.webtop.servlet.WebtopServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Helpers for URIs, absolute or relative to the server.
 */
public class URIUtil
{
	/**
	 * The query of a URI as a map from each name to its decoded value, e.g.
	 * "/ctx/servlet/login?LogicalId=a&amp;x=%20b" gives {LogicalId=a, x= b}.
	 *
	 * @throws MalformedURLException for a null URI
	 */
	public static Map<String, String> splitUrl(String uri) throws MalformedURLException, UnsupportedEncodingException
	{
		if (uri == null)
		{
			throw new MalformedURLException("No URL given");
		}
		int queryStart = uri.indexOf('?');
		String query = queryStart < 0 ? null : uri.substring(queryStart + 1).replaceFirst("#.*", "");
		return WebtopServletRequest.getNameValues(query, true);
	}
}
