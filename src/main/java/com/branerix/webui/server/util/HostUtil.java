package com.branerix.webui.server.util;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host names of this server. The system property webui.hostname, when set, is the local host name.
 */
public class HostUtil
{
	public static String getLocalHostName()
	{
		String name = System.getProperty("webui.hostname");
		if (name != null)
		{
			return name;
		}
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return "localhost";
		}
	}

	/** The fully qualified name of a host, or the name itself when it cannot be found. */
	public static String getFullyQualifiedHostName(String hostName)
	{
		try
		{
			return InetAddress.getByName(hostName).getCanonicalHostName();
		}
		catch (UnknownHostException e)
		{
			return hostName;
		}
	}

	public static void promptRestart(PrintStream out)
	{
		out.println("The configuration is saved. Restart the web server to make it take effect.");
		out.flush();
	}
}
