package com.ralvalor.xdjacrypto;

/**
 * An SM2 key-exchange check code, preallocated so that SM2ExchangeCale can fill it in place.
 */
public class oct_string {
	/**
	 * Must not be null or short, because SM2ExchangeCale writes into it.
	 */
	public byte[] data = new byte[XdjaCrypto.SM2_MAX_LEN];
}
