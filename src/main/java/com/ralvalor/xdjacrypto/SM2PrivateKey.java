package com.ralvalor.xdjacrypto;

/**
 * SM2 private key: the scalar d, big-endian, filled in place by the native side.
 */
public class SM2PrivateKey {
	/**
	 * Must stay non-null and full length, because callers pass it to be filled.
	 */
	public byte[] d = new byte[XdjaCrypto.SM2_MAX_LEN];
}
