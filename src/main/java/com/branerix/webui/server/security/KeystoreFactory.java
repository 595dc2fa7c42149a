/*
 * Loads a keystore of the JVM's default type and returns a Store with the first alias that holds a
 * key entry; failures surface as WebTopException.
 */
package com.branerix.webui.server.security;

import com.calravio.webtop.server.util.WebTopException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;

/**
 * Opens keystores.
 */
public class KeystoreFactory
{
	/**
	 * Opens Tomcat's keystore (JKS or PKCS12) and finds the alias of its first key pair.
	 */
	public static Store getTomcatKeystore(String path, String password)
	{
		try (InputStream in = new FileInputStream(path))
		{
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(in, password.toCharArray());
			// Certificate-only entries are skipped; aliases go in the keystore's enumeration
			// order.
			for (String alias : Collections.list(keystore.aliases()))
			{
				if (keystore.isKeyEntry(alias))
				{
					return new Store(path, password, alias);
				}
			}
		}
		catch (Exception e)
		{
			throw WebTopException.createGeneralException("Cannot open the Tomcat keystore", path, e, true);
		}
		// Reached when the loop finds no key entry, an empty keystore included.
		throw WebTopException.createGeneralException("The Tomcat keystore holds no key pair", path, null, false);
	}
}
