package com.ralvalor.xdjacrypto;

/**
 * SM2 public key: the point's coordinates, big-endian, filled in place by the native side.
 */
public class SM2PublicKey {
	/**
	 * x and y must both exist at full length, because callers pass them to be filled.
	 */
	public byte[] x = new byte[XdjaCrypto.SM2_MAX_LEN];
	public byte[] y = new byte[XdjaCrypto.SM2_MAX_LEN];
}
