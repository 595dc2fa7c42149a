package com.calravio.webtop.servlet.login;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;

/**
 * The web application in an embedded Tomcat 9 on 127.0.0.1, loaded from its real web.xml, and a
 * small HTTP client that keeps the session cookie.
 */
public class WebApp implements AutoCloseable
{
	public static final String CONTEXT = "/webui";

	private final Tomcat tomcat = new Tomcat();
	private final int port;
	/**
	 * Holds only the name=value part of the JSESSIONID cookie, or null when there is no session
	 * yet.
	 */
	private String cookie;

	public WebApp(File workDir) throws LifecycleException
	{
		tomcat.setBaseDir(new File(workDir, "tomcat").getAbsolutePath());
		Connector connector = new Connector();
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);
		StandardContext context = (StandardContext) tomcat.addWebapp(CONTEXT, new File("src/main/webapp").getAbsolutePath());
		// A filter that rejects every JAR, so Tomcat scans no JAR files during startup.
		context.getJarScanner().setJarScanFilter((type, name) -> false);
		Tomcat.addServlet(context, "SessionSetter", new SessionSetter());
		context.addServletMappingDecoded("/test/session", "SessionSetter");
		tomcat.start();
		// Port 0 asks for any free port; the real port is known only after start.
		port = connector.getLocalPort();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + port + CONTEXT + path;
	}

	/** Forgets the session, as a new browser would. */
	public void newBrowser()
	{
		cookie = null;
	}

	public Reply get(String path, String... headers) throws IOException
	{
		return send("GET", url(path), null, headers);
	}

	public Reply post(String path, String form, String... headers) throws IOException
	{
		// An absolute http URL is used as given; any other path is resolved against the context.
		return send("POST", path.startsWith("http") ? path : url(path), form, headers);
	}

	public Reply send(String method, String url, String form, String... headers) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		if (cookie != null)
		{
			c.setRequestProperty("Cookie", cookie);
		}
		// Headers come as name, value pairs, e.g. "User-Agent", "Mozilla/4.0 ..." gives one
		// header. A trailing name without a value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2)
		{
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (form != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.status = c.getResponseCode();
		reply.headers = c.getHeaderFields();
		List<String> setCookies = reply.headers.get("Set-Cookie");
		if (setCookies != null)
		{
			for (String setCookie : setCookies)
			{
				if (setCookie.startsWith("JSESSIONID="))
				{
					// "JSESSIONID=ABC; Path=/webui; HttpOnly" is kept as "JSESSIONID=ABC". If
					// several are set, the last one wins.
					cookie = setCookie.split(";")[0];
				}
			}
		}
		// getInputStream throws for error statuses, so 4xx and 5xx bodies are read from the error
		// stream. That stream can be null, which leaves the body empty.
		InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
		{
			in.transferTo(body);
			in.close();
		}
		reply.body = body.toString("UTF-8");
		return reply;
	}

	@Override
	public void close() throws LifecycleException
	{
		tomcat.stop();
		tomcat.destroy();
	}

	public static class Reply
	{
		public int status;
		public Map<String, List<String>> headers;
		public String body;

		public String header(String name)
		{
			List<String> values = headers.get(name);
			// Returns the first value only, or null when the header is missing.
			return values == null ? null : values.get(0);
		}
	}
}
