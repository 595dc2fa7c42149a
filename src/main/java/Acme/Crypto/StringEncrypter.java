package Acme.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Session id encryption: turns a session id into URL-safe text that only this server can produce.
 * The key is made when the class loads, so the same input gives the same text while the server
 * runs.
 */
public final class StringEncrypter
{
	private static final StringEncrypter INSTANCE = new StringEncrypter();

	private final SecretKey m_key;

	private StringEncrypter()
	{
		try
		{
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			m_key = generator.generateKey();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static StringEncrypter getInstance()
	{
		return INSTANCE;
	}

	/** Encrypts the text (AES, deterministic) to unpadded URL-safe Base64. */
	public String encryptString(String text)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, m_key);
			return Base64.getUrlEncoder().withoutPadding()
					.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
