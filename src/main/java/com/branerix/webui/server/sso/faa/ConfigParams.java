/*
 * Plain mutable holder with no checks: every field starts null (0 for the debug level) until its
 * setter runs.
 */
package com.branerix.webui.server.sso.faa;

/**
 * The settings FAASSOConfig.save writes into the fedlet files.
 */
public class ConfigParams
{
	private String m_relyingPartyId;
	private String m_webUIBaseUrl;
	private String m_keystorePath;
	private String m_keystorePassword;
	private String m_keystoreAlias;
	/**
	 * Starts at 0, which the getter's comment names the error level.
	 */
	private int m_debugLevel;

	public String getRelyingPartyId() { return m_relyingPartyId; }
	public void setRelyingPartyId(String value) { m_relyingPartyId = value; }
	public String getWebUIBaseUrl() { return m_webUIBaseUrl; }
	public void setWebUIBaseUrl(String value) { m_webUIBaseUrl = value; }
	public String getKeystorePath() { return m_keystorePath; }
	/**
	 * The keystore path, password and alias are kept as given; nothing ties them to each other or
	 * checks that they match a real keystore.
	 */
	public void setKeystorePath(String value) { m_keystorePath = value; }
	public String getKeystorePassword() { return m_keystorePassword; }
	public void setKeystorePassword(String value) { m_keystorePassword = value; }
	public String getKeystoreAlias() { return m_keystoreAlias; }
	public void setKeystoreAlias(String value) { m_keystoreAlias = value; }
	/** 0 error (the default), 1 warning, 2 message. */
	public int getDebugLevel() { return m_debugLevel; }
}
