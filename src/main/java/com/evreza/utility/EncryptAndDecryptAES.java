package com.evreza.utility;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the data that other apps hand over: Base64 text of AES/ECB/PKCS5Padding cipher bytes,
 * keyed with the UTF-8 bytes of the key text (16, 24 or 32 of them).
 */
public class EncryptAndDecryptAES
{
	// The plain text, or null when strText is no cipher text of this key.
	public static String DecryptStr(String strText, String strKey)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(strKey.getBytes("UTF-8"), "AES"));
			return new String(cipher.doFinal(Base64.decode(strText, Base64.DEFAULT)), "UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
