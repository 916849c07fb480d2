/*
 * Holds fixed-size byte buffers for one certificate's subject, issuer, serial number, validity
 * times and public key, plus a public key length; XdjaCrypto.GetCertInfo takes an instance of it.
 */
package com.ralvalor.xdjacrypto;

public class XCT_CERT_INFO {
	public byte[] subjectCN = new byte[128];		// 证书拥有者的CN
	public byte[] subjectDN = new byte[256];		// 证书拥有者的DN
	public byte[] subjectOrg = new byte[64];		// 证书拥有者的机构
	public byte[] issuerCN = new byte[128];		// CA CN
	public byte[] issuerOrg = new byte[128];		// CA机构
	public byte[] SN = new byte[128];				// 证书序列号
	public byte[] before = new byte[32];			// 证书开始时间
	public byte[] after = new byte[32];			// 证书结束时间
	public byte[] pubkey = new byte[512];			// 证书公钥信息
	public int pubkey_len;					// 证书公钥信息长度
	
	/**
	 * The getter and setter wrap the same public field, so writing either way changes one shared
	 * value.
	 */
	public int getPubkeyLen() {
		return pubkey_len;
	}

	public void setPubkeyLen(int pubkey_len) {
		this.pubkey_len = pubkey_len;
	}
}
