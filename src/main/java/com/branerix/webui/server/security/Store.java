package com.branerix.webui.server.security;

/**
 * A keystore: its path, its password and the alias of its key pair.
 */
public class Store
{
	private final String m_path;
	private final String m_password;
	private final String m_alias;

	public Store(String path, String password, String alias)
	{
		m_path = path;
		m_password = password;
		m_alias = alias;
	}

	public String getPath()
	{
		return m_path;
	}

	public String getPassword()
	{
		return m_password;
	}

	public String getAlias()
	{
		return m_alias;
	}
}
