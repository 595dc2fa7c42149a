/*
 * Parses server.xml with external entities disabled, walks its Connector elements and keeps the
 * keystore path and password of the first SSL-enabled one that names a keystore file. The getters
 * return null until getFilenameAndPassword has returned normally, so it must be called first; it
 * throws a WebTopException when parsing fails or no such connector exists.
 */
package com.branerix.webui.server.security;

import com.calravio.webtop.server.util.WebTopException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the keystore of Tomcat's HTTPS connector from its server.xml: the Connector attributes
 * keystoreFile/keystorePass, or those of its SSLHostConfig/Certificate
 * (certificateKeystoreFile/certificateKeystorePassword). A relative keystore path resolves against
 * catalina.base; the password defaults to Tomcat's "changeit".
 */
public class TomcatHttpsConfig
{
	private final File m_serverXml;
	private String m_keystoreFilename;
	private String m_keystorePassword;

	/**
	 * @param serverXml the server.xml to read; null for ${catalina.base}/conf/server.xml
	 */
	public TomcatHttpsConfig(String serverXml)
	{
		// With catalina.base unset the parent is null and the path becomes the relative
		// conf/server.xml, resolved against the working directory.
		m_serverXml = serverXml != null ? new File(serverXml)
				: new File(System.getProperty("catalina.base"), "conf" + File.separator + "server.xml");
	}

	/**
	 * Reads the first HTTPS connector's keystore file and password.
	 */
	public void getFilenameAndPassword()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(m_serverXml);
			NodeList connectors = doc.getElementsByTagName("Connector");
			// The null check on the filename ends the loop at the first connector that yields a
			// file.
			for (int i = 0; i < connectors.getLength() && m_keystoreFilename == null; i++)
			{
				Element connector = (Element) connectors.item(i);
				// A missing SSLEnabled attribute reads as an empty string, so such connectors are
				// skipped.
				if (!"true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")))
				{
					continue;
				}
				String file = connector.getAttribute("keystoreFile");
				String password = connector.getAttribute("keystorePass");
				NodeList certificates = connector.getElementsByTagName("Certificate");
				// The Connector's own keystoreFile wins; only when it is empty is the first
				// Certificate element read, and then its password replaces the connector's too.
				if (file.isEmpty() && certificates.getLength() > 0)
				{
					Element certificate = (Element) certificates.item(0);
					file = certificate.getAttribute("certificateKeystoreFile");
					password = certificate.getAttribute("certificateKeystorePassword");
				}
				if (!file.isEmpty())
				{
					File keystore = new File(file);
					if (!keystore.isAbsolute())
					{
						// E.g. conf/keystore.jks becomes ${catalina.base}/conf/keystore.jks.
						keystore = new File(System.getProperty("catalina.base"), file);
					}
					m_keystoreFilename = keystore.getPath();
					m_keystorePassword = password.isEmpty() ? "changeit" : password;
				}
			}
		}
		catch (Exception e)
		{
			throw WebTopException.createGeneralException("Cannot read the Tomcat configuration",
					m_serverXml.getAbsolutePath(), e, true);
		}
		if (m_keystoreFilename == null)
		{
			throw WebTopException.createGeneralException("No HTTPS connector with a keystore found",
					m_serverXml.getAbsolutePath(), null, false);
		}
	}

	public String getKeystoreFilename()
	{
		return m_keystoreFilename;
	}

	public String getKeystorePassword()
	{
		return m_keystorePassword;
	}
}
