package com.calravio.webtop.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Locations in the web UI's home folder. The folder is the system property webui.home, else
 * webui under catalina.base (or the working directory). At first use the skeleton shipped on the
 * classpath under webui-home/ is copied into it, leaving files already there alone.
 */
public class WebtopUtils
{
	public static final String HOME_PROPERTY = "webui.home";

	private static final String SKELETON = "webui-home/";
	private static final String[] SKELETON_FILES = { "webtop.xml",
			"fedlet-template/sp.xml", "fedlet-template/sp-extended.xml",
			"fedlet-template/idp-extended.xml", "fedlet-template/fedlet.cot",
			"fedlet-template/FederationConfig.properties" };

	private static String s_preparedHome;

	public static synchronized String getWebUIHome()
	{
		String home = System.getProperty(HOME_PROPERTY);
		if (home == null)
		{
			home = System.getProperty("catalina.base", System.getProperty("user.dir")) + File.separator + "webui";
		}
		if (!home.equals(s_preparedHome))
		{
			copySkeleton(new File(home));
			s_preparedHome = home;
		}
		return home;
	}

	public static String getFedletConfigPath()
	{
		return getWebUIHome() + File.separator + "fedlet";
	}

	public static String getFedletTemplatePath()
	{
		return getWebUIHome() + File.separator + "fedlet-template";
	}

	private static void copySkeleton(File home)
	{
		for (String name : SKELETON_FILES)
		{
			File target = new File(home, name);
			if (target.exists())
			{
				continue;
			}
			try (InputStream in = WebtopUtils.class.getClassLoader().getResourceAsStream(SKELETON + name))
			{
				FileUtils.copyInputStreamToFile(in, target);
			}
			catch (IOException | NullPointerException e)
			{
				throw WebTopException.createGeneralException("Cannot create the web UI home folder",
						target.getAbsolutePath(), e, true);
			}
		}
	}
}
