package com.drabelix.utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES stream decryption through the JCE provider set with setProvider (the platform's default
 * provider until then). The AES key is the SHA-256 digest of the UTF-8 bytes of the char[] key,
 * so a key of any length gives a 256-bit AES key.
 */
public class AESEncryptDecrypt {
	private static String mProviderName = null;

	public enum AESCipherType {
		AES_CIPHER_ECB_PKCS5PADDING("AES/ECB/PKCS5Padding");

		private final String mTransformation;

		AESCipherType(String transformation) {
			mTransformation = transformation;
		}
	}

	public static void setProvider(Provider provider, String providerName) {
		// addProvider leaves an already installed provider of the same name in place.
		Security.addProvider(provider);
		mProviderName = providerName;
	}

	/**
	 * Decrypts all of in into out. iv is null for ECB, which takes none.
	 */
	public static void aesDecrypt(InputStream in, char[] key, byte[] iv, AESCipherType type, OutputStream out) throws Exception {
		// Every key maps to 32 digest bytes, so AES-256 is always used. For example, a 5-char key
		// still gives a 32-byte key.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(new String(key).getBytes("UTF-8"));
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

		Cipher cipher;
		if (mProviderName != null) {
			// After setProvider, every cipher comes from that provider by name. An unknown name
			// throws NoSuchProviderException here.
			cipher = Cipher.getInstance(type.mTransformation, mProviderName);
		} else {
			cipher = Cipher.getInstance(type.mTransformation);
		}
		if (iv != null) {
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
		} else {
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
		}

		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			// update returns null while the input is still shorter than a full 16-byte block, so
			// nothing is written yet.
			byte[] plain = cipher.update(buffer, 0, len);
			if (plain != null) {
				out.write(plain);
			}
		}
		// doFinal strips the PKCS5 padding. A wrong key or cut-off input throws here, after
		// earlier blocks are already in out.
		out.write(cipher.doFinal());
		out.flush();
	}
}
