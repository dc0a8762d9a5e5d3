/*
 * Wraps JCE calls for symmetric and RSA encryption, SHA256withRSA signing, and loading PKCS12 key
 * stores and X.509 certificates from files. The static block registers the BouncyCastle provider
 * under "BC" if it is absent, and encryptSymmetric depends on that because it requests the
 * provider by name. The key loaders take the first alias the store enumerates. The signing and RSA
 * helpers report failure by returning null instead of throwing.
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
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtils{
	static{
		if(null == Security.getProvider("BC")){
			Security.addProvider(new BouncyCastleProvider());
		}
	}
	
	private static final byte[] iv = "1234567812345678".getBytes();
	
	public static byte[] encryptSymmetric(final byte[] content, final byte[] keyBytes, final String algorithm){
		// One algorithm string names both the key spec and the cipher transformation; any failure
		// is rethrown unchanged, checked exceptions included, through sneakyThrow.
		Key key = new SecretKeySpec(keyBytes, 0, keyBytes.length, algorithm);
		try {
			Cipher cipher = Cipher.getInstance(algorithm, "BC");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			return cipher.doFinal(content);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static KeyStore loadKeyStore(String storeFile, String storePWD) 
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream fis = new FileInputStream(storeFile);
        try {
        	char[] pswChars = null;
        	// A null or blank password is passed as null, which KeyStore.load accepts and then
        	// skips the integrity check.
        	if(storePWD!=null && !storePWD.trim().equals("")){
        		pswChars = storePWD.toCharArray();
        	}
        	keyStore.load(fis, pswChars);
        } finally {
        	fis.close();
        }
        return keyStore;
	}
	
	public static Certificate loadCertificate(String certFile) throws IOException, CertificateException{
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		FileInputStream fis = new FileInputStream(certFile);
		Certificate cert;
		try {
			cert = certificateFactory.generateCertificate(fis);
		} finally {
			fis.close();
		}
        return cert;
	}
	
	public static Certificate firstCertificate(KeyStore keyStore) throws KeyStoreException{
		Enumeration<String> aliases = keyStore.aliases();
		String aliase = null;
		if(aliases.hasMoreElements()){
			// Only the first alias from the enumeration is consulted, so a store with several
			// entries yields just one of them.
			aliase = aliases.nextElement();
		}
		return keyStore.getCertificate(aliase);
	}
	
	public static PrivateKey loadPrivateKey(KeyStore keyStore, String storePWD) 
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException{
		char[] pswChars = null;
        // The store password doubles as the key password, with blank or null turned into null as
        // in loadKeyStore.
        if(storePWD!=null && !storePWD.trim().equals("")){
        	pswChars = storePWD.toCharArray();
        }
        Enumeration<String> enumas = keyStore.aliases();
        String keyAlias = null;
        if(enumas.hasMoreElements()){
        	keyAlias = enumas.nextElement();
        }
        return (PrivateKey)keyStore.getKey(keyAlias, pswChars);
	}
	
	public static byte[] signSha256(final PrivateKey key,final byte[] bytes){
		Signature signature;
		try {
			signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(bytes);
			return signature.sign();
		} catch (Exception e) {
			// Any failure, such as a key unsuitable for RSA signing, is swallowed and reported as
			// a null result, so callers must check for null.
			return null;
		}
	}
	
	public static byte[] encryptRsa(Key key, final byte[] bytes){
		try {
			SecureRandom random = new SecureRandom();
			// The bare "RSA" transformation leaves mode and padding to the provider's defaults;
			// update followed by doFinal covers the whole input.
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, key, random);
			cipher.update(bytes);
			return cipher.doFinal();
		} catch (Exception e) {
			return null;
		}
	}
	
	public static byte[] decryptRsa(Key keyStore, final byte[] bytes){
		try {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, keyStore);
			cipher.update(bytes);
			return cipher.doFinal();
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] encryptWithCertificate(Certificate cert, final byte[] bytes){
		return decryptRsa(cert.getPublicKey(),bytes);
	}
	
	public static int keySizeBytes(Certificate cert){
		if(cert!=null){
			RSAPublicKey pub = (RSAPublicKey)(cert.getPublicKey());
			// Gives the byte length of the RSA modulus: a 2048-bit key gives 256, and without a
			// certificate 128 is returned, the size for a 1024-bit modulus.
			return pub.getModulus().bitLength()/8;
		}else{
			return 128;
		}
	}

	// rethrows a checked exception without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked under erasure, so no ClassCastException occurs. The declared
		// RuntimeException return lets callers write throw sneakyThrow(e) where a method must end
		// in a throw.
		throw (T) thrown;
	}
}
