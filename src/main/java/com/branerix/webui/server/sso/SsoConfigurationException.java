package com.branerix.webui.server.sso;

/**
 * The single sign-on configuration could not be made.
 */
public class SsoConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SsoConfigurationException(Throwable cause)
	{
		super(cause);
	}
}
