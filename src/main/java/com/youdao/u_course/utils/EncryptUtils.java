/*
 * Byte-level helpers for encryption, hex, Base64 and MD5. aesEncryptInfo and aesDecryptInfo are a
 * matched pair. Encryption makes a fresh 128-bit AES key, puts its 16 bytes in front of the
 * ciphertext and Base64-encodes the whole, while decryption splits the first 16 bytes back off as
 * the key. Both go through aesEncrypt and aesDecrypt, which share the DEFAULT_CIPHER_ALGORITHM
 * transformation. The crypto methods catch their exceptions and report failure by returning null
 * or an empty string rather than throwing, and no state is shared beyond constant tables.
 */
package com.youdao.u_course.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

	/** 密匙长度 */
	private static final int KEY_LEN = 128;
	/** 密匙算法 */
	private final static String KEY_ALGORITHM = "AES";
	/** AES加解密算法 */
	private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
	private static final String TAG = "EncryptUtils";

	/**
	 *
	 使用RSA 公钥加密
	*/
	public static byte[] rsaEncrypt(byte[] data, byte[] publicKey) {
		byte[] ret = null;
		// publicKey must be an X.509 SubjectPublicKeyInfo encoding; a malformed key makes
		// generatePublic throw, which the catch below turns into a null return.
		X509EncodedKeySpec eks = new X509EncodedKeySpec(publicKey);
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey pub = kf.generatePublic(eks);

			//加密
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, pub);
			ret = cipher.doFinal(data);
		} catch (Exception ex) {
			Log.d("rsaEncrypt", "e.getMessage = " +ex.getMessage());
		}

		return ret;
	}

	/**
	 * 16进制编码
	 * */
	public static byte[] hexEncode(byte[] binary) {
		if (binary == null) {
			return null;
		}

		// Each input byte becomes two output characters, high nibble first, so the result is twice
		// as long; for example 0xA5 yields 'a' then '5'.
		byte[] list = new byte[binary.length << 1];
		int pointer = 0;
		for (int i = 0; i < binary.length; i++) {
			// Masking with 0xf0 before the unsigned shift keeps a negative byte from
			// sign-extending into an index above 15.
			list[pointer++] = HEX_DIGITS[((binary[i] & 0xf0) >>> 4)];
			list[pointer++] = HEX_DIGITS[(binary[i] & 0x0f)];
		}

		return list;
	}

	private static final String HEX_DIGITS_STR = "0123456789abcdef";
	/**
	 * ASCII codes of the lowercase hex digits, indexed by nibble value 0 to 15.
	 */
	private final static byte[] HEX_DIGITS = HEX_DIGITS_STR.getBytes();

	/**
	 * 16进制解码
	 * */
	public static byte[] hexDecode(final byte[] hex) {
		// hex must not be null, and because the length is halved with a shift, an odd trailing
		// character is dropped.
		int bytes = hex.length >> 1;
		byte[] list = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			// Each pair is looked up in the lowercase digit table, so "a5" gives (10 << 4) | 5 =
			// 0xA5.
			list[i] = (byte) ((HEX_DIGITS_STR.indexOf(hex[i * 2]) << 4)
					| HEX_DIGITS_STR.indexOf(hex[i * 2 + 1]));
		}

		return list;
	}



	/**
	 * 生成 AES 对称密匙
	 */
	private static byte[] generateAESKey() {
		KeyGenerator kg = null;
		try {
			// 实例化
			kg = KeyGenerator.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Returns an empty array instead of throwing when the provider has no AES generator.
			return new byte[0];
		}

		kg.init(KEY_LEN);
		return kg.generateKey().getEncoded();
	}

	private static Key toKey(byte[] key) {
		// The raw bytes are used directly as the AES key, so their length (16, 24 or 32) selects
		// the key size.
		return new SecretKeySpec(key, KEY_ALGORITHM);
	}

	private static void printByteArray(byte[] array){
		for(byte b : array){
		}
	}

	public static byte[] aesEncrypt(byte[] dataBytes, byte[] keyBytes){

		// Stays null when any of the listed cipher exceptions occurs, so callers must check for
		// null.
		byte[] encrypted = null;

		try {
			Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, toKey(keyBytes));
			encrypted = cipher.doFinal(dataBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return encrypted;
	}

	public static byte[] aesDecrypt(byte[] dataBytes, byte[] keyBytes){

		// A wrong key or damaged data usually surfaces as BadPaddingException in doFinal, leaving
		// the result null.
		byte[] decrypted = null;

		try {
			Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, toKey(keyBytes));
			decrypted = cipher.doFinal(dataBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return decrypted;
	}


	public static String aesDecryptInfo(String encryptedBase64Str){
		String decodedStr = "";
		try {
			//先base64解码
			byte[] encryptedInfoBytes = Base64.decode(encryptedBase64Str, Base64.DEFAULT);

			// The first 16 bytes are the key written by aesEncryptInfo. Input that decodes to
			// fewer than 16 bytes makes the array size negative. That RuntimeException is caught,
			// like a null from aesDecrypt reaching the String constructor, so the method returns
			// an empty string.
			byte[] aesKey = new byte[16];
			byte[] encryptedSrcStrBytes = new byte[encryptedInfoBytes.length - 16];
			System.arraycopy(encryptedInfoBytes, 0, aesKey, 0, aesKey.length);
			System.arraycopy(encryptedInfoBytes, aesKey.length, encryptedSrcStrBytes, 0, encryptedSrcStrBytes.length);
			printByteArray(aesKey);
			printByteArray(encryptedSrcStrBytes);
			decodedStr = new String(aesDecrypt(encryptedSrcStrBytes,aesKey), "utf-8");
		} catch (UnsupportedEncodingException | RuntimeException e) {
			e.printStackTrace();
		}
		return decodedStr;
	}

	public static String aesEncryptInfo(String srcStr){
		String encodedStr = "";
		try {
			// A fresh key per call means each output carries its own key in its first 16 bytes.
			// For example, a 5-byte UTF-8 string pads to one 16-byte block, so 32 bytes are
			// Base64-encoded.
			byte[] aesKey = generateAESKey();
			byte[] srcStrBytes = srcStr.getBytes("utf-8");
			byte[] encryptedSrcStrBytes = aesEncrypt(srcStrBytes,aesKey);
			byte[] encryptedInfoBytes = new byte[aesKey.length + encryptedSrcStrBytes.length];
			System.arraycopy(aesKey, 0, encryptedInfoBytes, 0, aesKey.length);
			System.arraycopy(encryptedSrcStrBytes, 0, encryptedInfoBytes, aesKey.length, encryptedSrcStrBytes.length);
			printByteArray(aesKey);
			printByteArray(encryptedSrcStrBytes);
			printByteArray(encryptedInfoBytes);
			// DEFAULT can insert line breaks into the output, unlike the NO_WRAP used by the
			// formatting helpers below.
			encodedStr = Base64.encodeToString(encryptedInfoBytes,Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedStr;
	}

    /**
     * 使用格式，并对所有的参数做base64
     * @param format
     * @param obj
     * @return
     */
    public static String formatAndEncodeWithBase64(String format, String obj) {
        try {
            // NO_WRAP keeps the encoded value on one line so it can sit inside the formatted
            // string, and format needs exactly one %s-style slot; the fallback uses the platform
            // charset if UTF-8 encoding fails.
            obj = new String(Base64.encode(obj.getBytes("utf-8") ,Base64.NO_WRAP));
        } catch (Exception e) {
            obj = new String(Base64.encode(obj.getBytes(), Base64.NO_WRAP));
        }
        return String.format(format, obj);
    }

    /**
     * 使用格式，并对所有的参数做base64
     * @param format
     * @param obj
     * @param userToken
     * @return
     */
    public static String formatAndEncodeWithBase64(String format, String obj, String userToken) {
        String encodedObj = obj;
        String encodedToken;
        try {
            encodedObj = new String(Base64.encode(obj.getBytes("utf-8") ,Base64.NO_WRAP));
            encodedToken = new String(Base64.encode(userToken.getBytes("utf-8") ,Base64.NO_WRAP));
        } catch (Exception e) {
            // the fallback encodes obj and userToken in the default charset, as the form above does
            encodedObj = new String(Base64.encode(obj.getBytes(), Base64.NO_WRAP));
            encodedToken = new String(Base64.encode(userToken.getBytes(), Base64.NO_WRAP));
        }
        // format takes the encoded obj as its first argument and the encoded token as its second.
        return String.format(format, encodedObj, encodedToken);
    }

    public static String decodeWithBase64(String string) {
        // The decoded bytes become a String in the platform default charset, while the encoders
        // above write UTF-8.
        return new String(Base64.decode(string, Base64.NO_WRAP));
    }

	public static String md5Digest(String input) {
		// If MD5 is unavailable, the input is returned unchanged instead of a digest.
		String ret = input;

		try {
			java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
			md5.update(input.getBytes());
			byte[] digest = md5.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// Masking to 0..255 stops a negative byte from printing as ffffffxx, and %02x
				// keeps leading zeros, so 0x0f prints as 0f and the digest is always 32
				// characters.
				int b = digest[i] & 0x000000FF;
				sb.append(String.format("%02x", b));
			}
			ret = sb.toString();
		} catch (NoSuchAlgorithmException e) {

		}

		return ret;
	}

	/**
	 * The stream is read to its end but not closed, since the caller owns it; read errors
	 * propagate as IOException, and a missing MD5 algorithm gives an empty string.
	 */
	public static String md5Digest(InputStream in) throws IOException {
		String ret = "";
		try {
			java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024 * 16];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md5.update(buffer, 0, len);
			}
			byte[] digest = md5.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				int b = digest[i] & 0x000000FF;
				sb.append(String.format("%02x", b));
			}
			ret = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			LogHelper.e(TAG, EncryptUtils.class.getName() + e.getMessage());
		}
		return ret;
	}

	public static String md5Digest(File file) {
		FileInputStream fis = null;
		DigestInputStream dis = null;

		if (file == null || !file.exists()) {
			// null is returned both for a missing file and for any later failure.
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			dis = new DigestInputStream(fis, md);
			byte[] buffer = new byte[1024 * 12];

			// DigestInputStream updates the digest as a side effect of each read, so the loop body
			// is empty.
			while (dis.read(buffer) > 0)
				;
			md = dis.getMessageDigest();

			byte[] digest = md.digest();
			return byteArrayToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each close is wrapped separately so that a stream left null by an early failure, or
			// a failing close, does not skip the other close or the return value.
			try {
				dis.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	private static String byteArrayToHex(byte[] byteArray) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < byteArray.length; i++) {
			int b = byteArray[i] & 0x000000FF;
			String v = String.format("%02x", b);
			sb.append(v);
		}
		return sb.toString();
	}

    /**
     * JAVASCRIPT INJECTION
     * 增加base64参数编码，避免参数中的特殊字符(比如单引号等)导致js解析错误
     * @param parameter
     * @return
     */
    public static String encodeJsParameter(String parameter) {
        // Null and empty both return an empty string, which avoids calling getBytes on null.
        if (TextUtils.isEmpty(parameter)) {
            return "";
        }
        String result = "";
        try {
            // Base64 output uses only letters, digits, +, / and =, so quotes in the parameter
            // cannot break the script string.
            result = new String(Base64.encode(parameter.getBytes("utf-8") ,Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            result = new String(Base64.encode(parameter.getBytes(), Base64.NO_WRAP));
        }
        return result;
    }
}
