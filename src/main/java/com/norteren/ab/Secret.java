/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a 256-bit key
 * derived from the given password with PBKDF2-HMAC-SHA1 at 65536 iterations and the password's own
 * bytes as salt. encrypt lets the cipher pick the IV and packs it together with the ciphertext
 * into one text string, and decrypt parses that string apart again, so both sides need the same
 * password. Every failure is rethrown wrapped in an Error.
 */
package com.norteren.ab;

import android.util.Base64;
import android.util.Log;

import java.security.AlgorithmParameters;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Secret {
    public static String encrypt(String plainText, String aesKey) {
    	try {
    	SecretKey secretKeyFromPBKDF2=SecretKeyFactory
                .getInstance("PBKDF2withHmacSHA1")
                .generateSecret(
                    new PBEKeySpec(aesKey.toCharArray(), 
                    aesKey.getBytes(), 65536, 256));
    	SecretKey secretKey=new SecretKeySpec(
    			secretKeyFromPBKDF2.getEncoded(), "AES");

    	Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// No IV is passed in, so the provider generates one, which is then read back through
		// getParameters.
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		AlgorithmParameters params = cipher.getParameters();
		byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
		byte[] cryptBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
		// Base64.DEFAULT appends a newline, and the length prefix counts it, e.g. a 16-byte IV
		// encodes to 24 characters plus the newline, so the prefix reads 25.
		String ivBase64=Base64.encodeToString(iv, Base64.DEFAULT);
		String cryptBase64 = Base64.encodeToString(
				cryptBytes, Base64.DEFAULT);
		// format: <length of IV base64>:<IV base64><ciphertext base64>
		String result = ivBase64.length()+":"+ivBase64+cryptBase64;
		Log.i("Secret", "result="+result);
    	return result;
    	}
    	catch (Exception exc){
    		throw new Error(exc);
    	}
    }
    
    public static String decrypt(String text, String aesKey) {
    	try {
			int colon = text.indexOf(':');
			// The number before the first colon says how many characters after it belong to the
			// IV; everything after those characters is the ciphertext.
			int n = Integer.parseInt(text.substring(0, colon));
			String ivBase64 = text.substring(colon + 1, colon + 1 + n);
			String mainBase64 = text.substring(colon + 1+ n);
			byte iv[] = Base64.decode(ivBase64, Base64.DEFAULT);
			byte cryptBytes [] = Base64.decode(mainBase64, Base64.DEFAULT);
			 
			SecretKey secretKeyFromPBKDF2=SecretKeyFactory
	                .getInstance("PBKDF2withHmacSHA1")
	                .generateSecret(
	                    new PBEKeySpec(aesKey.toCharArray(), 
	                    aesKey.getBytes(), 65536, 256));
	    	SecretKey secretKey=new SecretKeySpec(
	    			secretKeyFromPBKDF2.getEncoded(), "AES");

	    	Cipher cryptCipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
			
	    	// The key is rebuilt exactly as in encrypt; a wrong password usually fails the padding
	    	// check in doFinal and comes out as an Error.
	    	cryptCipher.init(Cipher.DECRYPT_MODE, secretKey,
	                new IvParameterSpec(iv));
	    	return new String(cryptCipher.doFinal(cryptBytes), "UTF-8");
    	}
    	catch (Exception exc){
    		throw new Error(exc);
    	}
    }
}
