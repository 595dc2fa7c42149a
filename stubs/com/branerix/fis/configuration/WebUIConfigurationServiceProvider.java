/*
 * STAND-IN for the federation service's configuration client, which is not available. It talks
 * over HTTP to the stand-in federation service (com.branerix.fis.standin.FederationServiceStandIn):
 *   GET  {url}/metadata                    the identity provider's SAML metadata
 *   POST {url}/applications   (form: url)  registers an application; 409 with the error text when
 *                                          one exists for that URL
 *   GET  {url}/applications/rpid?url=...   the relying party id of an application
 */
package com.branerix.fis.configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WebUIConfigurationServiceProvider
{
	private final String m_serviceUrl;

	public WebUIConfigurationServiceProvider(String serviceUrl) throws MalformedURLException
	{
		new URL(serviceUrl);
		m_serviceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
	}

	/** The identity provider's metadata (an EntityDescriptor). */
	public String getIDP() throws IOException
	{
		return call("GET", "/metadata", null);
	}

	/**
	 * Registers the application at a URL.
	 *
	 * @throws IOException with the service's text, such as "... exists and is active", on refusal
	 */
	public void createApplication(String applicationUrl) throws IOException
	{
		call("POST", "/applications", "url=" + URLEncoder.encode(applicationUrl, "UTF-8"));
	}

	public String getRelyingPartyIdByUrl(String applicationUrl) throws IOException
	{
		return call("GET", "/applications/rpid?url=" + URLEncoder.encode(applicationUrl, "UTF-8"), null).trim();
	}

	private String call(String method, String path, String form) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(m_serviceUrl + path).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		if (form != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
		{
			try (InputStream stream = in)
			{
				stream.transferTo(body);
			}
		}
		String text = body.toString("UTF-8");
		if (status >= 400)
		{
			throw new IOException(text.isEmpty() ? "Federation service answered " + status : text);
		}
		return text;
	}
}
