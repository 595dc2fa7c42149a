/*
 * STAND-IN for the synchronizer service's configuration (com.branerix.pim.synchronizer.config),
 * which is not available: a set of named settings.
 */
package com.branerix.pim.synchronizer.config;

import java.util.Properties;

public class Configuration
{
	private final Properties m_settings;

	public Configuration(Properties settings)
	{
		m_settings = settings;
	}

	public String getSetting(String name, String defaultValue)
	{
		return m_settings.getProperty(name, defaultValue);
	}
}
