/*
 * Stand-in for the vendor class com.sse.jni.usbkeycontainer.UsbKeyContainer (JNI access to a USB
 * signing key, a device that is not rebuilt here). It has only the members EzeiClient and
 * CertConfig call. It finds no key: enumAllContainer gives an empty list, so the EzEI usbKey mode
 * reports that no key is present, while the fileKey mode (a JKS keystore) does not use it.
 */
package com.sse.jni.usbkeycontainer;

import java.util.ArrayList;
import java.util.List;

public class UsbKeyContainer {

	public enum CONTAINER_TYPE {
		CONTAINER_RSA, CONTAINER_SM2
	}

	public enum HASH_TYPE {
		HASH_SHA256, HASH_SM3
	}

	private UsbKeyContainer() {
	}

	/** No USB key device is present, so there is no container. */
	public static List enumAllContainer() {
		return new ArrayList();
	}

	public boolean verifyPin(String pin) {
		throw new UnsupportedOperationException("no USB key present");
	}

	public String containerNmae() {
		throw new UnsupportedOperationException("no USB key present");
	}

	public CONTAINER_TYPE containerType() {
		throw new UnsupportedOperationException("no USB key present");
	}

	public byte[] decrypt(boolean usePrivateKey, byte[] data) {
		throw new UnsupportedOperationException("no USB key present");
	}

	public byte[] signWithHash(byte[] data, HASH_TYPE hashType) {
		throw new UnsupportedOperationException("no USB key present");
	}

	public byte[] exportCert(boolean signingCert) {
		throw new UnsupportedOperationException("no USB key present");
	}
}
