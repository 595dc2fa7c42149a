/*
 * Writes the SAML2 service-provider configuration for the identity provider into the configuration
 * directory, working from template files and the identity provider metadata already stored in
 * idp.xml. save stores its parameters, a parser, an XPath factory and a serializer in static
 * fields that every private step reads, then runs the steps in a fixed order. The IdP step must
 * come first because it captures the IdP entity ID that later steps write. Each XML step copies a
 * template only if the target is missing, edits attributes or elements found by XPath (throwing if
 * one is absent), and writes the document back over the same file. getSigningCertificateExpiryDate
 * reads idp.xml on its own and needs none of that state.
 */
package com.branerix.webui.server.sso.faa;

import com.calravio.webtop.server.util.WebTopException;
import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.server.util.WebtopUtils;
import com.calravio.webtop.util.DateUtil;
import com.calravio.webtop.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Creates the configuration files for SAML2 integration with FAA. Based on
 * template FAA configuration files that are adjusted based on parameters.
 */
public class FAASSOConfig
{
	/**
	 * Selects the text of the first X509Certificate under the KeyDescriptor marked use='signing';
	 * the path uses unprefixed names against documents parsed by a factory left at its default,
	 * which is not namespace-aware.
	 */
	private static final String XPATH_IDP_TOKEN_SIGNING_CERT = "/EntityDescriptor/IDPSSODescriptor/KeyDescriptor[@use='signing']/KeyInfo/X509Data/X509Certificate";

	// Class variables that are initialized when using this class
	static ConfigParams s_params;
	static String s_configDir;
	static String s_templateDir;
	/**
	 * Built with external entities disabled and reused by parseFile for every file in one save.
	 */
	static DocumentBuilder s_builder;
	static XPathFactory s_xpFactory;
	/**
	 * Captured by processIdpFile; processIdpExtendedFile and processFedletCotFile write it, so
	 * they must run after it.
	 */
	static String s_idpEntityId;
	/**
	 * Shared by every serializeXml call, which sets the standalone output property on it each
	 * time.
	 */
	static Transformer s_transformer;
	/**
	 * Chooses between one SP file pair per entry of envTypes and a single sp.xml/sp-extended.xml
	 * pair.
	 */
	static boolean isInfor24Mode;

	// Values of the environment types. These are combined into the entity ID to
	// identify the FAA based on the relying party ID.
	private static final String[] envTypes = { "PRD", "TRN", "TST", "DEV",
			"DEV", "DEM", "AX1", "AX2", "AX3" };

	/**
	 * Save the specified configuration settings into the appropriate FAA configuration files. If the files do not
	 * yet exist, then they will be created by copying from the template directory.
	 */
	public static void save(ConfigParams a_params)
	{
		// All statics are assigned before any step runs, because the private helpers read them
		// rather than taking parameters.
		s_params = a_params;
		s_configDir = WebtopUtils.getFedletConfigPath();
		s_templateDir = WebtopUtils.getFedletTemplatePath();
		s_xpFactory = XPathFactory.newInstance();
		isInfor24Mode = WebtopProperties.getInstance().isSaasMode();

		// Create de-serializer and serializer
		TransformerFactory transFactory = TransformerFactory.newInstance();
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		try
		{
			// With both entity features off, entity declarations that point at outside files are
			// not fetched while the templates or idp.xml are parsed.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			s_builder = builderFactory.newDocumentBuilder();
			s_transformer = transFactory.newTransformer();
		}
		catch (ParserConfigurationException pce)
		{
			throw WebTopException.createGeneralException(
					"Creation of parser failed", "", pce, false);
		}
		catch (TransformerConfigurationException tce)
		{
			throw WebTopException.createGeneralException(
					"Creation of transformer failed", "", tce, false);
		}

		// Create the configuration directory
		File configDirAsFile = new File(s_configDir);
		// A directory created here holds no idp.xml yet, so processIdpFile will throw; the
		// metadata has to be written there first, as SsoIfsConfigBuilder.saveIdpXmlFile does.
		if (!configDirAsFile.exists())
		{
			configDirAsFile.mkdirs();
		}

		// process all files
		try
		{
			// There is no rollback: a WebTopException from a later step leaves the files written
			// by earlier steps in their new state.
			processIdpFile();
			processIdpExtendedFile();
			processAllSPFiles();
			processFedletCotFile();
			processFedletConfigProperties();
			// Both password files receive the same keystore password.
			writePassFile(".keypass");
			writePassFile(".storepass");
		}
		catch (XPathExpressionException xpee)
		{
			throw WebTopException.createGeneralException(
					"Xpath expression error", "", xpee, false);
		}
	}

	/**
	 * Get signing certificate expiring date .
	 *
	 */
	public static String getSigningCertificateExpiryDate()
	{
		// Resolves the path itself instead of using s_configDir, so this works even if save has
		// never run.
		String xmlPath = WebtopUtils.getFedletConfigPath() + File.separator
				+ "idp.xml";
		Date expiringDate = null;
		File xmlFile = new File(xmlPath);
		if (xmlFile.exists())
		{
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();

			try
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(xmlFile);
				Node node = (Node) xpath.evaluate(XPATH_IDP_TOKEN_SIGNING_CERT,
						doc, XPathConstants.NODE);
				if (node != null && node instanceof Element)
				{
					Element certificateElement = (Element) node;
					// The element text is base64-encoded certificate data; the commons-codec
					// decoder skips characters outside the base64 alphabet, so line breaks inside
					// the text do not break decoding.
					X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(Base64
									.decodeBase64(certificateElement
											.getTextContent())));
					// notAfter is the last instant the certificate is valid.
					expiringDate = cert.getNotAfter();
				}
			}
			catch (XPathExpressionException | DOMException
					| CertificateException | SAXException | IOException
					| ParserConfigurationException e)
			{
				// ignore exception as we cannot get the expiry date
			}
		}
		// expiringDate is still null here when idp.xml is missing, has no signing certificate, or
		// any parse or certificate error was swallowed.
		return DateUtil.asString(expiringDate);
	}

	/**
	 * Process all SP files for the different possible environment types.
	 */
	private static void processAllSPFiles() throws XPathExpressionException
	{
		// In SaaS mode old files are not deleted, so existing sp-<TYPE>.xml files are edited in
		// place and keep any other changes.
		if (isInfor24Mode)
		{
			// Create a SP configuration file for all known environment types.
			// The entity ID consists of the relying party ID followed by the
			// environment type.
			for (int i = 0; i < envTypes.length; ++i)
			{
				processSpFile(envTypes[i]);
				processSpExtendedFile(envTypes[i]);
			}
		}
		else
		{
			// Deleting first means sp.xml and sp-extended.xml are recopied from the templates on
			// every run, and files left by SaaS mode such as sp-TST.xml are removed.
			deleteOldConfiguration();
			processSpFile("");
			processSpExtendedFile("");
		}
	}

	/**
	 * Delete all XML files in the configuration directory except the IDP files.
	 */
	private static void deleteOldConfiguration()
	{
		File[] fileList = new File(s_configDir + File.separator).listFiles();
		for (int i=0;i<fileList.length; i++)
		{
			if (fileList[i].isFile())
			{ 
				final File file = fileList[i];
				String filename = file.getName();
				// Keeps every name starting with "idp", such as idp.xml and idp-extended.xml; only
				// the exact extensions ".xml" and ".XML" are matched, so "sp.Xml" would be kept.
				if ((filename.endsWith(".xml") || filename.endsWith(".XML")) && !filename.startsWith("idp"))
				{
					file.delete();
				}
			}
		}
	}

	/**
	 * Process the IDP file. Keep the entity ID and delete unnecessary
	 * elements.
	 */
	private static void processIdpFile() throws XPathExpressionException
	{
		// Check access to the file
		File idpFile = new File(s_configDir + File.separator + "idp.xml");
		// idp.xml is never copied from a template; it must already be in the directory.
		if (!idpFile.exists())
		{
			throw WebTopException.createGeneralException(
					"File does not exist:" + idpFile.getAbsolutePath(), "", null, false);
		}
		
		if (!idpFile.canWrite())
		{
			throw WebTopException.createGeneralException(
					"No write permission for file: " + idpFile.getAbsolutePath(), "", null, false );
		}
		
		// parse the XML file and keep entity ID
		Document doc = parseFile(idpFile);
		Node idpEntityIdNode = (Node) s_xpFactory.newXPath().evaluate("/EntityDescriptor/@entityID", doc, XPathConstants.NODE);
		// A missing entityID stops the run before any file has been changed.
		if (idpEntityIdNode == null || !(idpEntityIdNode instanceof Attr))
		{
			throw WebTopException.createGeneralException(
					"Attribute entityID missing",
					idpFile.getAbsolutePath(), null, false);
		}
		s_idpEntityId = ((Attr) idpEntityIdNode).getValue();

		// delete unnecessary elements
		Element docElement = doc.getDocumentElement();
		// Keeps only root children whose node name is exactly IDPSSODescriptor, so signatures,
		// other descriptors and whitespace text nodes are dropped; next is read before removeChild
		// because a removed node no longer links to its old sibling.
		for (Node n = docElement.getFirstChild(); n != null;)
		{
			Node next = n.getNextSibling();
			if (!n.getNodeName().equals("IDPSSODescriptor"))
			{
				docElement.removeChild(n);
			}
			n = next;
		}
		serializeXml(doc, idpFile);
	}

	/**
	 * Process the IDP extended file. Only the entity ID needs to be adjusted.
	 */
	private static void processIdpExtendedFile()
			throws XPathExpressionException
	{
		// Template and target share a name; an existing file is kept and only its entityID is
		// replaced.
		File file = copyIfNotExists("idp-extended.xml", "idp-extended.xml");
		Document doc = parseFile(file);
		setAttributeValue(doc, "/EntityConfig/@entityID", s_idpEntityId);
		serializeXml(doc, file);
	}

	/**
	 * Process the SP file. Setting of attributes depends on the env type.
	 */
	private static void processSpFile(String a_environmentType)
			throws XPathExpressionException
	{
		// Every variant starts from the sp.xml template; "" targets sp.xml and "TST" targets
		// sp-TST.xml.
		File file = copyIfNotExists("sp.xml",
				a_environmentType.equals("") ? "sp.xml" : "sp-"
						+ a_environmentType.toUpperCase() + ".xml");
		Document doc = parseFile(file);

		// set entity ID (= relying party ID :[env type])
		setAttributeValue(
				doc,
				"/EntityDescriptor/@entityID",
				a_environmentType.equals("") ? s_params.getRelyingPartyId()
						: (s_params.getRelyingPartyId() + ":" + a_environmentType
								.toUpperCase()));

		// Point the HTTP-Redirect logout URLs to the fedletSloRedirect servlet.
		final String fedletSLOSoapUrl = s_params.getWebUIBaseUrl()
				+ "/servlet/fedletSloRedirect";
		// setAttributeValue throws when a binding is absent, so the template must contain
		// Redirect, POST and SOAP SingleLogoutService entries, each with the attributes set here.
		setAttributeValue(
				doc,
				"/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect']/@Location",
				fedletSLOSoapUrl);

		setAttributeValue(
				doc,
				"/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect']/@ResponseLocation",
				fedletSLOSoapUrl);
		
		final String fedletSLOPOSTUrl = s_params.getWebUIBaseUrl()
				+ "/servlet/fedletSloPOST";
		setAttributeValue(
				doc,
				"/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']/@Location",
				fedletSLOPOSTUrl);

		setAttributeValue(
				doc,
				"/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']/@ResponseLocation",
				fedletSLOPOSTUrl);
		
		setAttributeValue(
				doc,
				"/EntityDescriptor/SPSSODescriptor/SingleLogoutService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:SOAP']/@Location",
		 			s_params.getWebUIBaseUrl() + "/servlet/fedletSloSoap");

		// Point the assertion consumer URLs to the consumer page
		final String fedletAssertionConsumerUrl = a_environmentType.equals("") ? (s_params
				.getWebUIBaseUrl() + "/servlet/consumeSAMLToken") : (s_params
				.getWebUIBaseUrl()
				+ "/"
				+ a_environmentType.toUpperCase()
				+ "/consumeSAMLToken/metaAlias" + a_environmentType
					.toLowerCase());
		setAttributeValue(
				doc,
				"/EntityDescriptor/SPSSODescriptor/AssertionConsumerService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST']/@Location",
				fedletAssertionConsumerUrl);
		setAttributeValue(
				doc,
				"/EntityDescriptor/SPSSODescriptor/AssertionConsumerService[@Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact']/@Location",
				fedletAssertionConsumerUrl);
		serializeXml(doc, file);
	}

	/**
	 * Process the SP extended file. Setting of attributes depends on the env
	 * type.
	 */
	private static void processSpExtendedFile(String a_environmentType)
			throws XPathExpressionException
	{
		File file = copyIfNotExists(
				"sp-extended.xml",
				a_environmentType.equals("") ? "sp-extended.xml" : "sp-"
						+ a_environmentType.toUpperCase() + "-extended.xml");
		Document doc = parseFile(file);

		// set entity ID (= relying party ID :[env type])
		setAttributeValue(
				doc,
				"/EntityConfig/@entityID",
				a_environmentType.equals("") ? s_params.getRelyingPartyId()
						: (s_params.getRelyingPartyId() + ":" + a_environmentType
								.toUpperCase()));

		// set meta alias its value is the environment type but lowercase.
		if (!a_environmentType.equals(""))
		{
			// Without an environment type the template's metaAlias is left unchanged.
			setAttributeValue(doc, "/EntityConfig/SPSSOConfig/@metaAlias",
					a_environmentType.toLowerCase());
		}

		// set key alias
		setElementValue(
				doc,
				"/EntityConfig/SPSSOConfig/Attribute[@name='signingCertAlias']/Value",
				s_params.getKeystoreAlias());

		// set application logout URL
		setElementValue(
				doc,
				"/EntityConfig/SPSSOConfig/Attribute[@name='appLogoutUrl']/Value",
				s_params.getWebUIBaseUrl() + "/servlet/logout");

		serializeXml(doc, file);
	}

	/**
	 * Process the Fedlet COT file. Setting of the trusted provides needs to be done.
	 */
	private static void processFedletCotFile()
	{
		File file = copyIfNotExists("fedlet.cot", "fedlet.cot");
		// Reading into Properties and storing back rewrites the file in Properties format, losing
		// the original comments and key order.
		Properties props = loadPropertiesFile(file);
		// Example: IdP entity "idp1" and relying party "rp1" give "idp1, rp1".
		props.setProperty("sun-fm-trusted-providers",
				s_idpEntityId + ", " + s_params.getRelyingPartyId());
		storePropertiesFile(props, file);
	}

	/**
	 * Process the Fedlet configuration properties file
	 */
	private static void processFedletConfigProperties()
	{
		File file = copyIfNotExists("FederationConfig.properties", "FederationConfig.properties");
		Properties props = loadPropertiesFile(file);

		// set keystore location
		props.setProperty("com.sun.identity.saml.xmlsig.keystore", s_params.getKeystorePath());
				
		// set debugging level
		String debugLevelStr = "error";
		// 1 maps to "warning" and 2 to "message"; any other value, including 0 or a negative
		// number, keeps "error".
		switch (s_params.getDebugLevel())
		{
			case 1:
				debugLevelStr = "warning";
				break;
			case 2:
				debugLevelStr = "message";
				break;
		}
		
		props.setProperty("com.iplanet.services.debug.level", debugLevelStr);
		
		storePropertiesFile(props, file);
	}

	private static void writePassFile(String a_fileName)
	{
		// PrintStream(File) truncates an existing file, and print adds no line break, so the file
		// holds exactly the password.
		File file = new File(s_configDir + File.separator + a_fileName);
		try
		{
			PrintStream os = new PrintStream(file);
			os.print(s_params.getKeystorePassword());
			os.close();
		}
		catch (FileNotFoundException fe)
		{
			throw WebTopException.createGeneralException(
					"Could not open file: " + file.getAbsolutePath(), "", fe, false);
		}
	}

	private static void setAttributeValue(Document a_doc, String a_xpath,
			String a_value) throws XPathExpressionException
	{
		// XPathConstants.NODE yields only the first match in document order, so a second matching
		// attribute is left unchanged.
		Node node = (Node) s_xpFactory.newXPath().evaluate(a_xpath, a_doc,
				XPathConstants.NODE);
		// No match and a match that is not an attribute raise the same error.
		if (node == null || !(node instanceof Attr))
		{
			throw WebTopException.createGeneralException(
					"Missing attribute: " + a_xpath, "", null, false);
		}
		Attr a = (Attr) node;
		a.setValue(a_value);
	}

	private static void setElementValue(Document a_doc, String a_xpath,
			String a_value) throws XPathExpressionException
	{
		Node node = (Node) s_xpFactory.newXPath().evaluate(a_xpath, a_doc,
				XPathConstants.NODE);
		if (node == null || !(node instanceof Element))
		{
			throw WebTopException.createGeneralException("Missing Element: "
					+ a_xpath, "", null, false);
		}
		Element e = (Element) node;
		// setTextContent replaces all children of the element with a single text node.
		e.setTextContent(a_value);
	}

	private static Properties loadPropertiesFile(File a_file)
	{
		try (FileInputStream ins = new FileInputStream(a_file))
		{
			Properties properties = new Properties();
			properties.load(ins);
			return properties;
		}
		catch (FileNotFoundException fnfe)
		{
			throw WebTopException.createGeneralException(
					"Could not open file: " + a_file.getAbsolutePath(), "", fnfe, false);
		}
		catch (IOException ioe)
		{
			throw WebTopException.createGeneralException(
					"Error during reading file: " + a_file.getAbsolutePath(), "", ioe, false);
		}
	}

	private static void storePropertiesFile(Properties a_props, File a_file)
	{
		try (FileOutputStream os = new FileOutputStream(a_file))
		{
			// A null comment still makes store write a timestamp comment line before the escaped
			// key/value pairs.
			a_props.store(os, null);
		}
		catch (FileNotFoundException fnfe)
		{
			throw WebTopException.createGeneralException(
					"Could not open file: " + a_file.getAbsolutePath(), "", fnfe, false);
		}
		catch (IOException ioe)
		{
			throw WebTopException.createGeneralException(
					"Write error during storing properties file: "
							+ a_file.getAbsolutePath(), "", ioe, false);
		}
	}

	private static Document parseFile(File a_file)
	{
		try
		{
			// Every parse failure, both I/O and malformed XML, is wrapped in one general
			// exception.
			return s_builder.parse(a_file);
		}
		catch (Exception e)
		{
			throw WebTopException.createGeneralException(
					"Error parsing XML file: " + a_file.getAbsolutePath(), "", e, true);
		}
	}

	private static void serializeXml(Document a_doc, File a_file)
	{
		try (FileOutputStream os = new FileOutputStream(a_file))
		{
			StreamResult os_result = new StreamResult(os);
			// Only the root element is serialized, so comments, processing instructions or a
			// doctype outside it are not written back.
			DOMSource dom_source = new DOMSource(a_doc.getDocumentElement());

			// Makes the written XML declaration carry standalone="yes".
			s_transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			s_transformer.transform(dom_source, os_result);
		}
		catch (FileNotFoundException fe)
		{
			throw WebTopException.createGeneralException(
					"Could not open file: " + a_file.getAbsolutePath(), "", fe, false);
		}
		catch (TransformerException te)
		{
			throw WebTopException.createGeneralException(
					"Transformer error during serializing XML file: "
							+ a_file.getAbsolutePath(), "", te, false);
		}
		catch (IOException ioe)
		{
			throw WebTopException.createGeneralException(
					"Write error during serializing XML file: "
							+ a_file.getAbsolutePath(), "", ioe, false);
		}
	}
	
	private static File copyIfNotExists(String a_templateName, String a_fileName)
	{
		File file = new File(s_configDir + File.separator + a_fileName);
		// Existing files are never refreshed from the template; a file has to be deleted before it
		// is regenerated.
		if (!file.exists())
		{
			File template = new File(s_templateDir + File.separator + a_templateName);
			try
			{
				FileUtil.copyFile(template, file);
			}
			catch (IOException e)
			{
				throw WebTopException.createGeneralException("Copy file failed. Source " + 
						template.getAbsolutePath() + " Destination: " +
						file.getAbsolutePath(),
						"", e, false);
			}
		}
		return file;
	}
}
