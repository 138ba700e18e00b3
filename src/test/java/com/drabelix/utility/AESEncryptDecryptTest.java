/*
 * Encrypts a known string with the JDK's AES cipher and checks that AESEncryptDecrypt.aesDecrypt
 * restores it byte for byte.
 */
package com.drabelix.utility;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class AESEncryptDecryptTest {

	/**
	 * Text encrypted by the JDK's own AES/ECB/PKCS5Padding under SHA-256 of a test key comes back
	 * whole through aesDecrypt with the provider SplashScreenActivity sets.
	 */
	@Test
	public void decryptsWhatJceEncrypted() throws Exception {
		// Hashing with SHA-256 turns this 19-character key into 32 bytes, which makes an AES-256
		// key.
		String key = "test key of 19 char";
		// 57 UTF-8 bytes, which PKCS5 padding raises to 64, so decryption has to handle four
		// blocks and strip 7 pad bytes.
		String plainText = "JC1001,127.0.0.1:8000,a field longer than one AES block,x";
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
				MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES"));
		byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));

		AESEncryptDecrypt.setProvider(new BouncyCastleProvider(), "SC");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ECB takes no IV, so null is passed for it.
		AESEncryptDecrypt.aesDecrypt(new ByteArrayInputStream(encrypted), key.toCharArray(), null,
				AESEncryptDecrypt.AESCipherType.AES_CIPHER_ECB_PKCS5PADDING, out);

		assertEquals(plainText, new String(out.toByteArray(), "UTF-8"));
	}
}
