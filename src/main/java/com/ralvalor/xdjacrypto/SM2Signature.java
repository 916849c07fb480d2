package com.ralvalor.xdjacrypto;

/**
 * SM2 signature: r and s, big-endian, filled in place by the native side.
 */
public class SM2Signature {
	/**
	 * The example prints r then s, so this array must keep SM2_MAX_LEN bytes.
	 */
	public byte[] r = new byte[XdjaCrypto.SM2_MAX_LEN];
	public byte[] s = new byte[XdjaCrypto.SM2_MAX_LEN];
}
