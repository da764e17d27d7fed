/*
 * Checks that EncryptAndDecryptAES.DecryptStr opens data only with the right key, taken from
 * Hello.SayHello. The test encrypts a channel marker itself with a known key and stores that key
 * under number 336 partway through. It also requires that another key, or text that isn't
 * ciphertext, gives no marker back.
 */
package com.evreza.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.util.Base64;

import com.evreza.jni.hello.Hello;

@RunWith(RobolectricTestRunner.class)
public class EncryptAndDecryptAESTest
{
	@Test
	public void channelMarkerDecryptsOnlyWithItsKey() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		String data = encrypt("Channel=1", "0123456789abcdef");

		// This check must come before SetHello, which keeps the key for later calls.
		assertNull(EncryptAndDecryptAES.DecryptStr(data, Hello.SayHello(context, 336)));
		Hello.SetHello(336, "0123456789abcdef");
		assertEquals("Channel=1", EncryptAndDecryptAES.DecryptStr(data, Hello.SayHello(context, 336)));
		assertNotEquals("Channel=1", EncryptAndDecryptAES.DecryptStr(data, "fedcba9876543210"));
		assertNull(EncryptAndDecryptAES.DecryptStr("Channel=1", Hello.SayHello(context, 336)));
	}

	public static String encrypt(String text, String key) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		// A 16-character key gives AES-128. The 9 bytes of Channel=1 pad to one 16-byte block,
		// which becomes 24 Base64 characters with no line break.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
