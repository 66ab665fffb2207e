/*
 * DES-encrypts strings with a key built from a fixed constant and Base64-encodes the results.
 * strToDes chains encrypt and getBase64 and returns null on any failure. decrypt takes raw cipher
 * bytes, so Base64 text must be decoded before it is passed in.
 */
package com.youdao.logstats.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptUtil {
	
	public static  String strToDes(String plainStr){
		String result=null;
		
		try {
			result=getBase64(encrypt(plainStr));
		} catch (Exception e) {
			
		}
		
		return result;
	}
	
	public static String getBase64(byte[] bytes){
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
	
	public static String getReverseBase64(byte[] bytes){
		// Base64.DEFAULT wraps lines and ends with a newline, so the reversed text starts with
		// that newline.
		String temp = Base64.encodeToString(bytes, Base64.DEFAULT);
		StringBuffer buffer=new StringBuffer(temp);
		return buffer.reverse().toString();
	}
	
	public static byte[] encrypt(String plainStr) throws NoSuchAlgorithmException,
    NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException,
    InvalidKeySpecException, UnsupportedEncodingException {
    
		// The key is rebuilt from the same constant on every call, so encrypt and decrypt always
		// share it.
		SecureRandom sr = new SecureRandom();
		SecretKey key = getSecretKey();
		// "DES" alone uses the provider's default mode and padding, so both sides must run on
		// providers that agree on them.
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key, sr);
		return cipher.doFinal(plainStr.getBytes("utf-8"));
	}
	
	public static String decrypt(byte[] cryptData) throws NoSuchAlgorithmException,
    NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException,
    InvalidKeySpecException {
    	
    	SecretKey key = getSecretKey();
    	SecureRandom sr = new SecureRandom();
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key, sr);
		byte[] data = cipher.doFinal(cryptData);
		
		// Decodes with the platform charset, which is UTF-8 on Android and so matches encrypt.
		return new String(data);
	}

	private static SecretKey getSecretKey() throws InvalidKeyException, 
    InvalidKeySpecException,NoSuchAlgorithmException{
		
		final String key="YOUR_DES_KEY";
		// DESKeySpec takes the first 8 bytes of the key and throws InvalidKeyException if fewer
		// are given.
		DESKeySpec desKeySpec = new DESKeySpec(key.getBytes());
		SecretKeyFactory secretkeyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = secretkeyFactory.generateSecret(desKeySpec);
		
		return secretKey;
	}
}
