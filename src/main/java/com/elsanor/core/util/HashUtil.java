/*
 * Hashes strings with SHA-1 into lowercase hex. hashed prefixes each value with noise, which is
 * pepper passed through rot13 once at class initialization. sha1 and rot13 log and return null on
 * failure.
 */
package com.elsanor.core.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashUtil {
	
    private final static String pepper = "ZusnONXQRACCfCgLeSUdWEbnX6kQUnhMdUaZu6EYqicphTasAN";
	
	private static final Logger logger = LoggerFactory.getLogger(HashUtil.class);
	
	public static String sha1(String text) {
		try {
			byte[] data = text.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data, 0, data.length);
			return bytesToHex(md.digest());

		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			logger.error("trying to make a HashUtil", e);
			return null;
		}
	}
	
	protected static final char[] hexArray = "0123456789abcdef".toCharArray();
	
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking turns the signed byte into 0..255, so -1 becomes 255 and yields "ff" rather
	        // than a negative index.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	
	/**
	 * Declared after logger so that logger is already set if rot13 fails during class
	 * initialization.
	 */
	private static String noise = rot13(pepper);
	
	public static String rot13(String original) {
		try {
			byte[] data = original.getBytes("UTF-8");
			byte[] stage = new byte[data.length];
			for (int i=0; i < data.length; i++) {
				int j = data[i];
				if (64 < j && j < 91)
					j -= 65;
				else
					if (96 < j && j < 123)
						j -= 97;
					else {
						// Bytes outside A-Z and a-z, including negative bytes from multi-byte
						// UTF-8 characters, are copied unchanged.
						stage[i] = (byte)j;
						continue;
					}
				// The original byte picks the base. 'A' (65) gives j=0, then 13+65=78 ('N'). 'n'
				// (110) gives 13, then 26%26=0+97 ('a').
				j = ((j + 13) % 26) + (((data[i] < 97) ? 65 : 97));
				stage[i] = (byte)j;
			}
			
			return new String(stage);

		} catch (UnsupportedEncodingException e) {
			logger.error("trying to make ROT13", e);
			return null;
		}
	}
	
	/**
	 * Hashes a value with SHA-1 after prefixing it with the noise string.
	 * @param value The value to hash.
	 * @return The hex encoded hash, or null if hashing failed.
	 */
	public static String hashed(String value) {
		return sha1(noise + value);
	}
}
