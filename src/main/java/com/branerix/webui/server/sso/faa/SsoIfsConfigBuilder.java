/*
 * Runs SSO setup from a console-style flow. It builds this server's HTTPS URL, reads the Tomcat
 * keystore, fetches the IdP metadata from the configuration service and writes idp.xml, then
 * registers the application to get a relying party ID. It passes all of these to
 * FAASSOConfig.save, and idp.xml has to be written before that call because save requires the
 * file. setContextPath must be called before configure because the URL includes the context path.
 * User-facing messages go to printStream, which is standard output unless setPrintStream replaces
 * it.
 */
package com.branerix.webui.server.sso.faa;

import com.branerix.fis.configuration.WebUIConfigurationServiceProvider;
import com.branerix.webui.server.security.KeystoreFactory;
import com.branerix.webui.server.security.Store;
import com.branerix.webui.server.security.TomcatHttpsConfig;
import com.branerix.webui.server.sso.SsoConfigurationException;
import com.branerix.webui.server.util.HostUtil;
import com.calravio.webtop.server.util.WebTopException;
import com.calravio.webtop.server.util.WebtopProperties;
import com.calravio.webtop.server.util.WebtopUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public final class SsoIfsConfigBuilder
{

	/**
	 * One shared instance; its fields keep their values from one configure call to the next.
	 */
	private static final SsoIfsConfigBuilder INSTANCE = new SsoIfsConfigBuilder();

	private static final Logger LOG = Logger.getLogger(SsoIfsConfigBuilder.class);

	private String relyingPartyIdentifier;
	private String httpsUrl;
	private String keystoreLocation;
	private String keystorePassword;
	private String keypairAlias;
	private PrintStream printStream = new PrintStream(System.out);

	private String contextPath;

	public static SsoIfsConfigBuilder getInstance()
	{
		return INSTANCE;
	}

	private SsoIfsConfigBuilder()
	{}

	public String getRelyingPartyID()
	{
		return relyingPartyIdentifier;
	}

	public void setPrintStream(PrintStream ps)
	{
		this.printStream = ps;
	}

	/**
	 * Every exception is caught and reported to the log and printStream, so callers never see a
	 * failure as an exception.
	 */
	public void configure(String ifsUrl, String port)
	{
		try
		{
			printStream.println("Calling IFS webservice\n");
			httpsUrl = buildWebUiUrl(port);

			TomcatHttpsConfig httpsConfig = new TomcatHttpsConfig(null);
			httpsConfig.getFilenameAndPassword();
			Store tomcatKeystore = KeystoreFactory.getTomcatKeystore(
					httpsConfig.getKeystoreFilename(),
					httpsConfig.getKeystorePassword());

			keystoreLocation = tomcatKeystore.getPath();
			keystorePassword = tomcatKeystore.getPassword();
			keypairAlias = tomcatKeystore.getAlias();

			WebUIConfigurationServiceProvider webUIConfigurationServiceProvider = new WebUIConfigurationServiceProvider(
					ifsUrl);

			saveIdpXmlFile(webUIConfigurationServiceProvider.getIDP());

			// buildRelyingPartyID returns true only when the application was already registered
			// and active, so a fresh registration still needs activation.
			boolean notYetActive = !buildRelyingPartyID(webUIConfigurationServiceProvider);
			if (notYetActive)
			{
				printStream.println("The application must be activated using the IFS Application at "
						+ getIfsHost(ifsUrl) + "\n");
			}

			// save configuration
			saveConfiguration();

			HostUtil.promptRestart(printStream);
		}
		catch (WebTopException wte)
		{
			LOG.error("configure fails: " + wte);
			printStream
					.println("\nFailure to configure Federation Services\n");
			printStream.println(wte.getDetailsMessage());
		}
		catch (Exception e)
		{
			LOG.error("configure fails: " + e);
			printStream
					.println("\nFailure to configure Federation Services\n");
			e.printStackTrace(printStream);
		}
	}

	private String getIfsHost(String ifsUrl)
	{
		StringBuffer ifsHostName = new StringBuffer();
		try
		{
			URL url = new URL(ifsUrl);
			ifsHostName.append(url.getHost());
		}
		catch (MalformedURLException e)
		{
			// The whole string is used when it cannot be parsed as a URL.
			ifsHostName.append(ifsUrl); // give up on splitting the url, return
										// the whole one
		}

		return ifsHostName.toString();
	}

	public void setContextPath(String contextPath)
	{
		this.contextPath = contextPath;
	}

	private String buildWebUiUrl(String port)
	{
		String webUiUrl = "https://" + HostUtil.getFullyQualifiedHostName(HostUtil.getLocalHostName()) + ":" + port + contextPath;
		LOG.info("buildWebUiUrl(): URL: " + webUiUrl);
		return webUiUrl;
	}

	private boolean buildRelyingPartyID(
			WebUIConfigurationServiceProvider webUIConfigurationServiceProvider)
			throws SsoConfigurationException
	{
		boolean keepLooping = true;
		boolean alreadyExists = false;

		// The first pass creates the application and looks up its ID; if the service reports that
		// the application "exists and is active", the loop repeats with creation skipped and only
		// the lookup done.
		while (keepLooping)
		{
			try
			{
				if (!alreadyExists)
				{
					webUIConfigurationServiceProvider.createApplication(httpsUrl);
				}
				relyingPartyIdentifier = webUIConfigurationServiceProvider
						.getRelyingPartyIdByUrl(httpsUrl);
				// The relying party ID is also saved as property "rpid" in the ADFS_SSO section.
				WebtopProperties.getInstance().changeProperty("ADFS_SSO",
						"rpid", relyingPartyIdentifier);
				keepLooping = false;
				LOG.info("buildRelyingPartyID(): Relying Party ID set to <"
						+ relyingPartyIdentifier + "> for URL " + httpsUrl);
			}
			catch (MalformedURLException e)
			{
				LOG.error("buildRelyingPartyID(): " + e);
				throw new SsoConfigurationException(e);
			}
			catch (Exception e)
			{
				if (e.getMessage() != null && e.getMessage().contains("exists and is active"))
				{
					printStream.println(e.getMessage() + "\n");
					alreadyExists = true;
					continue;
				}
				else
				{
					LOG.error("buildRelyingPartyID(): " + e);
					throw new SsoConfigurationException(e);
				}
			}
		}

		return alreadyExists;
	}

	/**
	 * Save the IDP XML into the fedlet directory.
	 *
	 * @throws SsoConfigurationException
	 */
	private void saveIdpXmlFile(String idpXmlStr)
			throws SsoConfigurationException
	{
		// the fedlet directory may not exist yet
		new File(WebtopUtils.getFedletConfigPath()).mkdirs();

		// Write string to IDP XML file (overwrites current IDP XML file)
		File idpXmlFile = new File(WebtopUtils.getFedletConfigPath()
				+ File.separator + "idp.xml");
		try
		{
			// Overwrites any existing idp.xml with the metadata encoded as UTF-8.
			FileOutputStream fos = new FileOutputStream(idpXmlFile);
			fos.write(idpXmlStr.getBytes("UTF8"));
			fos.flush();
			fos.close();
			LOG.info("saveIdpXmlFile(): IDP XML file done: "
					+ idpXmlFile.getAbsolutePath());
		}
		catch (IOException e)
		{
			LOG.error("saveIdpXmlFile(): " + e);
			throw new SsoConfigurationException(e);
		}
	}

	private void saveConfiguration()
	{
		// These values become the ConfigParams that FAASSOConfig.save reads for every file it
		// writes.
		ConfigParams params = new ConfigParams();
		params.setRelyingPartyId(relyingPartyIdentifier);
		params.setWebUIBaseUrl(httpsUrl);
		params.setKeystorePath(keystoreLocation);
		params.setKeystorePassword(keystorePassword);
		params.setKeystoreAlias(keypairAlias);

		FAASSOConfig.save(params);

		LOG.info("saveConfiguration(): done");
	}
}
