package com.calravio.webtop.server.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The web UI's settings: webtop.xml in the web UI's home folder (see {@link WebtopUtils}).
 * Settings of the category WebUI: saas.mode, jws.supported, heap.size (MB) and
 * user.context.directory (relative to the home folder); the category Backends names each backend
 * with true when it is available.
 */
public class WebtopProperties extends XMLReadWriteProperties
{
	public static final String SETTINGS_FILE = "webtop.xml";
	private static final String CATEGORY = "WebUI";
	private static final String BACKENDS = "Backends";

	private static WebtopProperties s_instance;

	private WebtopProperties(File file)
	{
		super(file);
	}

	/**
	 * The settings of the current home folder; a new instance when the home folder changed.
	 */
	public static synchronized WebtopProperties getInstance()
	{
		File file = new File(WebtopUtils.getWebUIHome(), SETTINGS_FILE);
		if (s_instance == null || !s_instance.getFile().equals(file))
		{
			s_instance = new WebtopProperties(file);
		}
		return s_instance;
	}

	public String getProperty(String category, String key, String defaultValue)
	{
		String value = getProperty(category, key);
		return value == null ? defaultValue : value;
	}

	public boolean isSaasMode()
	{
		return Boolean.parseBoolean(getProperty(CATEGORY, "saas.mode", "false"));
	}

	public boolean isJWSSupported()
	{
		return Boolean.parseBoolean(getProperty(CATEGORY, "jws.supported", "true"));
	}

	public String getHeapSpaceSize()
	{
		return getProperty(CATEGORY, "heap.size");
	}

	public String getUserContextDirectory()
	{
		File dir = new File(getProperty(CATEGORY, "user.context.directory", "usercontext"));
		if (!dir.isAbsolute())
		{
			dir = new File(getFile().getParentFile(), dir.getPath());
		}
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * @param onlyAvailable true for the backends set to true, false for all that are named
	 */
	public Collection<String> getAvailableBackends(boolean onlyAvailable)
	{
		Collection<String> backends = new ArrayList<String>();
		for (String name : getPropertyNames(BACKENDS))
		{
			if (!onlyAvailable || Boolean.parseBoolean(getProperty(BACKENDS, name)))
			{
				backends.add(name);
			}
		}
		return backends;
	}

	/**
	 * @return the backend's setting, or null for a backend that is not named
	 */
	public String getBackend(String name)
	{
		return getProperty(BACKENDS, name);
	}

	/**
	 * One field (HOST, BSE, PROTOCOL, ...) of a Baan environment, or null when either is unknown.
	 */
	public String getBaanEnvironmentParam(String environment, String key)
	{
		EnvironmentCollection environments = new EnvironmentCollection();
		environments.build(this);
		EnvironmentCollection.PropertiesEnvironment env = environments.get(environment);
		return env == null ? null : env.get(key);
	}
}
