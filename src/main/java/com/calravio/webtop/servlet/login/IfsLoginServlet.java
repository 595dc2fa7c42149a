/*
 * Completes a SAML-based login by turning the results stored in the session under "SamlMap" into
 * an FaaSSOSession, then hands the request on to JNLPBuilderServlet's handleDoGetAndPost. A
 * request without that map is refused with 403. The SSO session is built only when
 * SSOSessionAccess reports none, from the map's Response, RelayState, idpEntityID, SessionIndex
 * and NameID entries and the session's "cust" attribute.
 */
package com.calravio.webtop.servlet.login;

import com.branerix.webui.server.sso.SSOSessionAccess;
import com.branerix.webui.server.sso.faa.FaaSSOSession;
import com.calravio.webtop.servlet.WebTopServlet;
import com.sun.identity.saml2.assertion.NameID;
import com.sun.identity.saml2.protocol.Response;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Completes an IFS (SAML) login: IfsFilter in front of it has put the SamlMap in the session, from
 * which this servlet builds the FaaSSOSession before the launch that follows login.
 * The user id is the assertion attribute UserID.
 */
public class IfsLoginServlet extends JNLPBuilderServlet
{
	private static final long serialVersionUID = 1L;
	public static final String USER_ATTRIBUTE = "UserID";

	@Override
	public void handleDoGetAndPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		// getSession() creates a session when none exists, so it is the SamlMap check below that
		// turns away a request that never logged in.
		HttpSession session = request.getSession();
		Map<?, ?> samlMap = (Map<?, ?>) session.getAttribute("SamlMap");
		if (samlMap == null)
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// When an SSO session is already present, the map is not read again and nothing is
		// replaced.
		if (!SSOSessionAccess.hasSSOSession(session))
		{
			// A missing "cust" attribute is passed on as "", while a missing NameID is passed as
			// null.
			String customer = (String) WebTopServlet.getAttribute(session, "cust");
			NameID nameId = (NameID) samlMap.get("NameID");
			SSOSessionAccess.setSSOSession(session, new FaaSSOSession(session,
					(Response) samlMap.get("Response"), getUserId(samlMap),
					(String) samlMap.get("RelayState"), (String) samlMap.get("idpEntityID"),
					(String) samlMap.get("SessionIndex"), nameId == null ? null : nameId.getValue(),
					customer == null ? "" : customer));
		}
		super.handleDoGetAndPost(request, response);
	}

	/**
	 * Returns the first element of the Collection under "UserID" in the map's "attributeMap", e.g.
	 * {UserID=[u1]} gives "u1". It returns null when attributeMap or the attribute is absent, the
	 * value is not a Collection, or the Collection is empty.
	 */
	private String getUserId(Map<?, ?> samlMap)
	{
		Map<?, ?> attributes = (Map<?, ?>) samlMap.get("attributeMap");
		Object values = attributes == null ? null : attributes.get(USER_ATTRIBUTE);
		if (values instanceof Collection && !((Collection<?>) values).isEmpty())
		{
			// A first value that is not a String fails here with a ClassCastException.
			return (String) ((Collection<?>) values).iterator().next();
		}
		return null;
	}
}
