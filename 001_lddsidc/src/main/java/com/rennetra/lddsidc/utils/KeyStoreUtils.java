/*
 * Loads a PKCS12 key store, an X.509 certificate and a private key from files, and runs RSA
 * encryption and decryption with those keys. Blank passwords are passed on as null rather than as
 * empty character arrays. The RSA methods catch every exception and return null, so callers must
 * check the result for null.
 */
package com.rennetra.lddsidc.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import javax.crypto.Cipher;

public class KeyStoreUtils {

	public static KeyStore loadKeyStore(String filename, String passwd)
			throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		final KeyStore ks = KeyStore.getInstance("PKCS12");

		FileInputStream fis;
		fis = new FileInputStream(filename);

		// A null, empty or whitespace-only password becomes null, which KeyStore.load accepts as
		// no password.
		final char[] passwdChars = (passwd == null || passwd.trim().equals("")) ? null
				: passwd.toCharArray();

		// Closing in finally keeps the file from staying open when load throws.
		try {
			ks.load(fis, passwdChars);
		} finally {
			fis.close();
		}

		return ks;
	}

	public static Certificate loadCertificate(String filename)
			throws IOException, CertificateException {
		final CertificateFactory cf = CertificateFactory.getInstance("X.509");

		final FileInputStream fis = new FileInputStream(filename);
		try {
			return cf.generateCertificate(fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * Uses only the first alias the store returns, so it suits stores that hold one key entry. The
	 * cast fails when that entry is not a private key.
	 */
	public static PrivateKey loadPrivateKey(KeyStore ks, String passwd)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {

		final char[] passwdChars = (passwd == null || passwd.trim().equals("")) ? null
				: passwd.toCharArray();

		Enumeration<String> enu = ks.aliases();
		String keyAlias = null;

		if (enu.hasMoreElements()) { // we are reading just one certificate.
			keyAlias = (String) enu.nextElement();
		}

		Key key = ks.getKey(keyAlias, passwdChars);

		return (PrivateKey) key;
	}

    /**
     * 使用RSA算法加密数据, 失败时返回null
     */
    public static byte[] encryptRsa(Key key, byte[] data){
    	try {
	        SecureRandom sr = new SecureRandom();
	        //得到一个Cipher对象来实现对源数据的RSA加密
	        Cipher dataCipher;
			// "RSA" without mode or padding takes the provider's defaults. Input too long for one
			// RSA block fails, which this method reports as null.
			dataCipher = Cipher.getInstance("RSA");
			//初始化一个加密用的Cipher对象
	        dataCipher.init(Cipher.ENCRYPT_MODE, key, sr);
	        dataCipher.update(data);
			return dataCipher.doFinal();
		} catch (Exception e) {
			return null;
		}
    }

    /**
     * RSA解密, 失败时返回null
     */
    public static byte[] decryptRsa(Key key, byte[] data)
    {
    	try {
			Cipher dataCipher = Cipher.getInstance("RSA");
			dataCipher.init(Cipher.DECRYPT_MODE, key);
	        dataCipher.update(data);
			return dataCipher.doFinal();
		} catch (Exception e) {
		}
    	return null;
    }

    public static byte[] encryptRsa(Certificate cert, byte[] data){
    	return decryptRsa(cert.getPublicKey(), data);
    }
    
    /**
     * Returns the modulus length in bytes, so a 2048-bit key gives 256. With no certificate it
     * returns 128, the size of a 1024-bit modulus. The cast fails for non-RSA keys.
     */
    public static int getModulusSize(Certificate cert){
    	if (null != cert) {
    		final RSAPublicKey rsakey = (RSAPublicKey)cert.getPublicKey();
    		return rsakey.getModulus().bitLength() / 8;
    	}
    	return 128;
    }
}
