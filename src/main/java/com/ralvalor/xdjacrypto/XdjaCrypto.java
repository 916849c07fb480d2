/*
 * Exposes the native xdjacrypto library to Java; the static block loads it when the class is
 * initialised, and nearly every method is a native call returning an int status named by the XCR_
 * constants. Hash digests use an init, update, final sequence through a long context handle.
 * Lengths of results come back through one-element int arrays next to caller-supplied output
 * buffers. The only Java logic is SM2ExchangeVerify, which compares two identification codes.
 */
package com.ralvalor.xdjacrypto;

public class XdjaCrypto {
	static {
		// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError, class
		// initialisation fails, and no method here can be used.
		System.loadLibrary("xdjacrypto");
	}
	
	/**
	 * Success is zero and every listed failure is negative, so a result below zero marks an error.
	 */
	public static final int XCR_OK = 0;             // 成功
	public static final int XCR_MEM_MAC = -1;       // 内存分配失败 
	public static final int XCR_INVALID_PARM = -2;  // 错误的参数 
	public static final int XCR_NOT_SUPPORT = -3;   // 不支持的算法 
	public static final int XCR_PARSE_P12 = -4;     // 解析P12文件失败 
	public static final int XCR_PARSE_X509 = -5;    // 解析X509证书失败

	public static final int SM2_MAX_BITS = 512;	// SM2算法最大位数
	public static final int SM2_MAX_LEN = 32;		// SM2最大长度
	public static final int INITIATOR = 1;			//发起方
	public static final int RESPONDER = 0;			//响应方
	/**
	 * The low bit selects encrypt (1) or decrypt (0), and 16 marks CBC over ECB: CBC_ENCRYPT is 16
	 * + 1 = 17.
	 */
	public static final int ECB_DECRYPT = 0;
	public static final int ECB_ENCRYPT = 1;
	public static final int CBC_DECRYPT = 16;
	public static final int CBC_ENCRYPT = 17;
	
    /**
     * SM3Init takes a long array while SM3Update and SM3Final take a plain long, so read the
     * handle from element 0 after init, pass it to any number of updates, then to final.
     */
    public native int SM3Init(long sm3_ctx[]);
	public native int SM3Update(long sm3_ctx, byte[] message_in, int message_len);
	public native int SM3Final(long sm3_ctx, byte[] digest_out);


	// AES
	public native int AES(byte keybytes[], int bits, int mode, byte[] in, int inLen,
			byte[] out, byte[] iv);
    
	// 填充
	public native int PKCS1Padding(byte[] pucIn, int iInLen, byte by_Type, int iBits, byte[] pucOut);

	// 去填充
	public native int  PKCS1UnPadding(byte[] pucPadText, int iPadTextLen, byte[] pOutBuf, int pOutBufLen[]);
	
	public native int PKCS5Padding(byte templen , byte[] temp , int outlen, int offset, byte[] posbuff, int posbufflen[]);
	
 	/**
 	 * The XCT_CERT_INFO passed in already has all its buffers allocated by field initializers.
 	 */
 	public native int GetCertInfo(byte[] cert_buff, int cert_buff_len, XCT_CERT_INFO cert);

	
	// SM2签名算法
	public native int SM2Signature(SM2PublicKey pPubKey, SM2PrivateKey pPriKey, 
			byte[] pMsgInfo, int iMsgLen, SM2Signature pSM2Sig);
	
	// SM2验签算法SM2_Verify
	public native int SM2Verify (SM2PublicKey pPubKey, byte[] pMsgInfo, int iMsgLen, SM2Signature pSM2Sig);

	// SM2公钥加密
	public native int SM2PublicEncrypt(SM2PublicKey pPubKey, byte[] pPlainText, int iPlainTextLen, 
			byte[] pCipherText, int[] pCipherTextLen);
	//国密公钥加密
	public native int SM2PublicEncryptGM(SM2PublicKey pPubKey, byte[] pPlainText, int iPlainTextLen, 
			byte[] pCipherText, int[] pCipherTextLen);

	// SM2 私钥解密
	public native int SM2PrivateDecrypt (SM2PrivateKey pPriKey, 
			byte[] pCipherText, int iCipherTextLen, byte[] pPlainText, int[] pPlainTextLen);
	//国密SM2私钥解密
	public native int SM2PrivateDecryptGM (SM2PrivateKey pPriKey, 
			byte[] pCipherText, int iCipherTextLen, byte[] pPlainText, int[] pPlainTextLen);
	
	/* 
	 * SM2密钥混合算法
	 */
	public native int SM2ExchangeRandom( SM2PublicKey pTmpPubKey, SM2PrivateKey pTmpPriKey);
	public native int SM2ExchangeCale( SM2PrivateKey pSelfPriKey, SM2PublicKey pSelfPubKey, SM2PublicKey pSelfTmpPubKey, SM2PublicKey pPeerPubKey, 
			SM2PrivateKey pTmpPriKey, SM2PublicKey pPeerTmpPubKey, int KeyBits, int XctIdentifyBit, byte[] SharedKey, oct_string pIdentifyCode);
	/**
	 * Compares the first SM2_MAX_LEN (32) bytes of both codes and returns true only if all match;
	 * it scans all 32 even after a mismatch. Bytes past index 31 are ignored, and a data array
	 * shorter than 32 throws ArrayIndexOutOfBoundsException.
	 */
	public boolean SM2ExchangeVerify ( oct_string pSelfCode, oct_string pPeerCode )
	{
		boolean res = true;
	    for( int i = 0; i < SM2_MAX_LEN; i++)
	    {
	    	// res only moves from true to false, so one differing byte, for example at index 31,
	    	// makes the result false.
	    	if( pSelfCode.data[i] != pPeerCode.data[i] )
	    		res = false;
	    }
	    
	    return res;
	}
	
	public native int SM4(byte[] pKey, int iFlag, byte[] pData, int iDataLen, byte[] pOutput, byte[] pIV);
	
	public native int SM4New(byte[] pKey, int iFlag, byte[] pData, int iDataLen, byte[] pOutput, byte[] pIV);
	
	//SHA1
	public native int SHA1Init(long sha1_ctx[]);
	/**
	 * SHA1 follows the same handle pattern as SM3: take element 0 from SHA1Init's array and pass
	 * it here and to SHA1Final.
	 */
	public native int SHA1Update(long sha1_ctx, byte[] message_in, int message_len);
	public native int SHA1Final(long sha1_ctx, byte[] digest_out);
	
	/**
	 * The key objects are preallocated, which fixes their sizes at 128 bytes per private component
	 * and 256 bytes for m.
	 */
	public native int XCF_GenRSAKeyPair(int bits,XDJA_RSA_PUBKEY pXdja_RSA_PUBKEY, XDJA_RSA_PRIKEY pXdja_RSA_PRIKEY);

	/**
	 * The output length for each RSA call comes back in the uiOutLen int array.
	 */
	public native int XCF_RSAPubKeyCalc(byte[] pucIn, int uiLen, XDJA_RSA_PUBKEY pXdja_RSA_PUBKEY, byte[] pucOut, int[] uiOutLen);
	public native int XCF_RSAPriKeyCalc(byte[] pucIn, int uiLen, XDJA_RSA_PRIKEY pXdja_RSA_PRIKEY, byte[] pucOut, int[] uiOutLen);
	
	public native int PKCS5_PBKDF2_HMAC(byte[] pDevPass, int iDevPassLen, byte[] pSalt, int saltlen, int iter, int ukeylen, byte[] pDerivedKey);
	
	/**
	 * Both certificates are passed as raw buffers with explicit lengths, so each length must not
	 * exceed its array.
	 */
	public native int CaVerifyUerCert(byte[] joperaCA_cert, int cert_buff_len, byte[] user_cert, int user_cert_len);
}
