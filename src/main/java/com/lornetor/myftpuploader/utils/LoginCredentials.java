package com.lornetor.myftpuploader.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The login data given encrypted in the page: each value is Base64 of AES/ECB/PKCS5Padding,
 * keyed with the MD5 digest of the page's key parameter.
 */
public final class LoginCredentials {

	private SecretKeySpec key = null;
	private String userName = null;
	private String password = null;
	private String host = null;

	public LoginCredentials(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		this.key = new SecretKeySpec(digest, "AES");
	}

	/**
	 * Decrypts the three values.
	 * @throws Exception if a value was not encrypted with this key
	 */
	public void load(String userName, String password, String host) throws Exception {
		this.userName = decrypt(userName);
		this.password = decrypt(password);
		this.host = decrypt(host);
	}

	private String decrypt(String value) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}
}
