/*
 * Exposes a native crypto engine (XdjaCrypto) through thin methods that pass arguments straight
 * through and return its int status, where XdjaCrypto.XCR_OK means success and outputs land in
 * caller-supplied arrays or objects. Two composite routines build RSA signing and verification out
 * of the SHA-1, PKCS#1 padding and raw RSA calls in a fixed order: hash, pad, then transform. SM3
 * hashing instead keeps its handle in an instance field, so it needs SM3Init, then SM3Update, then
 * SM3Final. A private helper fills an XCT_CERT_INFO from an X.509 certificate using the platform
 * CertificateFactory. One shared instance comes from getInstance, and each instance owns its own
 * engine object.
 */
package com.ralvalor.crypto;

import android.text.TextUtils;
import android.util.Pair;

import com.ralvalor.xdjacrypto.SM2PrivateKey;
import com.ralvalor.xdjacrypto.SM2PublicKey;
import com.ralvalor.xdjacrypto.SM2Signature;
import com.ralvalor.xdjacrypto.XCT_CERT_INFO;
import com.ralvalor.xdjacrypto.XDJA_RSA_PRIKEY;
import com.ralvalor.xdjacrypto.XDJA_RSA_PUBKEY;
import com.ralvalor.xdjacrypto.XdjaCrypto;
import com.ralvalor.xdjacrypto.oct_string;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class XDJACrypto {

    /**
     * Lazily created by getInstance; the public constructor builds separate instances that do not
     * touch this field.
     */
    private static XDJACrypto mInstance;
    private XdjaCrypto crypto = null;
    /**
     * SM3 digest state shared by SM3Init, SM3Update and SM3Final; only slot 0 is read, and
     * SM3Final sets the field to null, so each new digest must begin with SM3Init.
     */
    private long[] hHandle = new long[2];


    private final String version = "1.0.3100";

    public String getVersion() {
        return version;
    }

    private XDJACrypto() {
        crypto = new XdjaCrypto();
    }

    public XDJACrypto(String machine_flag) {
        this.crypto = new XdjaCrypto();
    }

    /**
     * Double-checked creation: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock keeps two racing threads from building two
     * instances.
     */
    public static XDJACrypto getInstance() {
        if (mInstance == null) {
            synchronized (XDJACrypto.class) {
                if (mInstance == null) {
                    mInstance = new XDJACrypto();
                }
            }
        }
        return mInstance;
    }

    public int SM2Signature(SM2PublicKey pub, SM2PrivateKey priv, byte[] message,
                            int mlen, SM2Signature value) {
        return crypto.SM2Signature(pub, priv, message, mlen, value);
    }


    public int SM2Verify(SM2PublicKey pub, byte[] message, int mlen, SM2Signature value) {
        return crypto.SM2Verify(pub, message, mlen, value);
    }


    public int SM2PublicEncrypt(SM2PublicKey pub, byte[] from, int flen,
                                byte[] to, int[] tlen) {
        return crypto.SM2PublicEncrypt(pub, from, flen, to, tlen);
    }

    public int SM2PublicEncryptGM(SM2PublicKey pub, byte[] from, int flen,
                                  byte[] to, int[] tlen) {
        return crypto.SM2PublicEncryptGM(pub, from, flen, to, tlen);
    }

    public int SM2PrivateDecrypt(SM2PrivateKey priv, byte[] from, int flen,
                                 byte[] to, int[] tlen) {
        return crypto.SM2PrivateDecrypt(priv, from, flen, to, tlen);
    }

    public int SM2PrivateDecryptGM(SM2PrivateKey priv, byte[] from, int flen,
                                   byte[] to, int[] tlen) {
        return crypto.SM2PrivateDecryptGM(priv, from, flen, to, tlen);
    }


    public int SM2ExchangeRandom(SM2PublicKey tpub, SM2PrivateKey tpriv) {
        return crypto.SM2ExchangeRandom(tpub, tpriv);
    }

    /**
     * The engine receives the keys in a different order than this method takes them: mypriv,
     * mypub, mytpub, peerpub, mytpriv, peertpub, followed by keylen, role, key and hash unchanged.
     */
    public int SM2ExchangeCale(SM2PrivateKey mytpriv, SM2PublicKey mytpub,
                               SM2PublicKey peertpub, SM2PublicKey mypub, SM2PrivateKey mypriv,
                               SM2PublicKey peerpub, int keylen, int role, byte[] key, oct_string hash) {
        return crypto.SM2ExchangeCale(mypriv, mypub, mytpub, peerpub, mytpriv, peertpub,
                keylen, role, key, hash);
    }


    public boolean SM2ExchangeVerify(oct_string s1, oct_string s2) {
        return crypto.SM2ExchangeVerify(s1, s2);
    }


    /**
     * Unlike SM3, the SHA-1 handle lives in a caller-owned array; slot 0 holds it and must be
     * passed to SHA1Update and SHA1Final, so several SHA-1 digests can run side by side.
     */
    public int SHA1Init(long[] hHandle) {
        return crypto.SHA1Init(hHandle);
    }


    public int SHA1Update(long handle, byte[] datain, int in_len) {
        return crypto.SHA1Update(handle, datain, in_len);
    }

    public int SHA1Final(long handle, byte[] dataout) {
        return crypto.SHA1Final(handle, dataout);
    }

    public int SM3Init() {
        // Recreates the array that a previous SM3Final discarded; because the field is per
        // instance, two interleaved SM3 digests on the shared instance would overwrite each
        // other's handle.
        if(hHandle == null) hHandle = new long[2];
        return crypto.SM3Init(hHandle);
    }


    public int SM3Update(byte[] datain, int in_len) {
        return crypto.SM3Update(hHandle[0], datain, in_len);
    }

    public int SM3Final(byte[] dataout) {
        int ret = crypto.SM3Final(hHandle[0], dataout);
        // Drops the handle so a finished digest cannot be reused; SM3Update is only valid again
        // after another SM3Init.
        hHandle = null;
        return ret;
    }


    public int RSAPubKeyCalc(byte[] in, int inLen, XDJA_RSA_PUBKEY pubKey, byte[] out, int[] outLen) {
        return crypto.XCF_RSAPubKeyCalc(in, inLen, pubKey, out, outLen);
    }

    public int RSAPriKeyCalc(byte[] in, int inLen, XDJA_RSA_PRIKEY priKey, byte[] out, int[] outLen) {
        return crypto.XCF_RSAPriKeyCalc(in, inLen, priKey, out, outLen);
    }

    public int genRSAKeyPair(int bits, XDJA_RSA_PUBKEY pubKey, XDJA_RSA_PRIKEY priKey) {
        return crypto.XCF_GenRSAKeyPair(bits, pubKey, priKey);
    }

    /**
     * Padding type byte passed to PKCS1Padding; both RSA-with-SHA1 routines use type 1, so the
     * block the signer builds matches the one the verifier rebuilds.
     */
    public final static byte FLAG_PKCS1_PADDING_1 = 0x01;
    public final static byte FLAG_PKCS1_PADDING_2 = 0x02;

    // SHA-1 digest, PKCS#1 padding, then raw RSA private-key operation
    public Pair<Integer, byte[]> RSASignWITHSHA1(XDJA_RSA_PRIKEY priKey, byte[] dataIn) {
        int ret;
        // Local array that shadows the hHandle field, so signing does not disturb an SM3 digest in
        // progress.
        long[] hHandle = new long[1];
        ret = SHA1Init(hHandle);
        if (ret != XdjaCrypto.XCR_OK) {
            return Pair.create(ret, null);
        }
        ret = SHA1Update(hHandle[0], dataIn, dataIn.length);
        if (ret != XdjaCrypto.XCR_OK) {
            return Pair.create(ret, null);
        }
        byte[] sha1Out = new byte[20];
        ret = SHA1Final(hHandle[0], sha1Out);
        if (ret != XdjaCrypto.XCR_OK) {
            return Pair.create(ret, null);
        }
        // The padded block fills the whole modulus, for example a 1024-bit key gives 1024 / 8 =
        // 128 bytes wrapping the 20-byte SHA-1 digest.
        byte[] pcksOut = new byte[priKey.bits / 8];
        ret = PKCS1Padding(sha1Out, sha1Out.length, FLAG_PKCS1_PADDING_1, priKey.bits, pcksOut);
        if (ret != XdjaCrypto.XCR_OK) {
            return Pair.create(ret, null);
        }
        byte[] calcOut = new byte[pcksOut.length];
        int[] outLen = new int[1];
        ret = RSAPriKeyCalc(pcksOut, pcksOut.length, priKey, calcOut, outLen);
        // The pair carries the RSA call's status even when it failed; the signature is trimmed to
        // outLen[0], which begins at 0 and so gives an empty array if the engine leaves it unset.
        return Pair.create(ret, Arrays.copyOfRange(calcOut, 0, outLen[0]));
    }

    /**
     * Verifies by recovering the padded block with the public key and comparing it with a freshly
     * hashed and padded copy of dataIn; returns XCR_OK on a match, -1 on a mismatch, or the first
     * failing engine status.
     */
    public int RSASignVerifyWITHSHA1(XDJA_RSA_PUBKEY pubKey, byte[] dataIn, byte[] signData) {
        byte[] calcOut = new byte[signData.length];
        int[] calcOutLen = new int[1];
        // The recovered block is kept at the full signature length and is not trimmed to
        // calcOutLen, so the comparison below sees the whole buffer.
        int ret = RSAPubKeyCalc(signData, signData.length, pubKey, calcOut, calcOutLen);
        if (ret != XdjaCrypto.XCR_OK) {
            return ret;
        }
        long[] hHandle = new long[1];
        ret = SHA1Init(hHandle);
        if (ret != XdjaCrypto.XCR_OK) {
            return ret;
        }
        ret = SHA1Update(hHandle[0], dataIn, dataIn.length);
        if (ret != XdjaCrypto.XCR_OK) {
            return ret;
        }
        byte[] sha1Out = new byte[20];
        ret = SHA1Final(hHandle[0], sha1Out);
        if (ret != XdjaCrypto.XCR_OK) {
            return ret;
        }
        byte[] pcksOut = new byte[pubKey.bits / 8];
        ret = PKCS1Padding(sha1Out, sha1Out.length, FLAG_PKCS1_PADDING_1, pubKey.bits, pcksOut);
        if (ret != XdjaCrypto.XCR_OK) {
            return ret;
        }
        // Arrays.equals also compares lengths, so a signature whose length differs from bits / 8
        // can never match, for example 128 bytes are needed for a 1024-bit key.
        if (Arrays.equals(pcksOut, calcOut)) {
            ret = XdjaCrypto.XCR_OK;
        } else {
            ret = -1;
        }
        return ret;
    }


    public int AES(byte[] tmpkey, int bits, int mode, byte[] in, int in_len, byte[] out, byte[] iv) {
        return crypto.AES(tmpkey, bits, mode, in, in_len, out, iv);
    }

    public int SM4(byte[] tmpkey, int flag, byte[] datain, int inlen, byte[] dataout, byte[] iv) {
        return crypto.SM4(tmpkey, flag, datain, inlen, dataout, iv);
    }


    public int SM4New(byte[] tmpkey, int flag, byte[] datain
            , int inlen, byte[] dataout, byte[] iv) {
        return crypto.SM4New(tmpkey, flag, datain, inlen, dataout, iv);
    }


    public int GetCertInfo(byte[] cert, int cert_len, XCT_CERT_INFO cert_info) {
        return crypto.GetCertInfo(cert, cert_len, cert_info);
    }


    public int PKCS1Padding(byte[] in, int inLen, byte type, int bits, byte[] out) {
        return crypto.PKCS1Padding(in, inLen, type, bits, out);
    }

    public int PKCS1UnPadding(byte[] in, int inLen, byte[] out, int[] outLen) {
        return crypto.PKCS1UnPadding(in, inLen, out, outLen);
    }


    /**
     * Parses the certificate with the platform X.509 factory and copies each text field as bytes
     * into the fixed arrays of cert_info; any exception from parsing or copying returns -1.
     */
    private int selfGetCertInfo(byte[] certByte, int cert_len, XCT_CERT_INFO cert_info) {
        try {
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(certByte, 0,
                            cert_len));

            String issuerDN = cert.getIssuerDN().toString();
            String subjectDN = cert.getSubjectDN().toString();

            // Common name and organization come from getStr, which cuts the value out of the DN
            // string that toString produced.
            byte[] tmpBytes = getStr(subjectDN, "CN").getBytes();

            System.arraycopy(tmpBytes, 0, cert_info.subjectCN, 0,
                    tmpBytes.length);
            System.arraycopy(subjectDN.getBytes(), 0, cert_info.subjectDN, 0,
                    subjectDN.length());

            tmpBytes = getStr(subjectDN, "O").getBytes();
            System.arraycopy(tmpBytes, 0, cert_info.subjectOrg, 0,
                    tmpBytes.length);

            tmpBytes = getStr(issuerDN, "CN").getBytes();
            System.arraycopy(tmpBytes, 0, cert_info.issuerCN, 0,
                    tmpBytes.length);

            tmpBytes = getStr(issuerDN, "O").getBytes();
            System.arraycopy(tmpBytes, 0, cert_info.issuerOrg, 0,
                    tmpBytes.length);

            tmpBytes = cert.getSerialNumber().toString(16).getBytes();
            System.arraycopy(tmpBytes, 0, cert_info.SN, 0, tmpBytes.length);

            tmpBytes = (cert.getNotAfter().getTime() + "").getBytes();
            System.arraycopy(tmpBytes, 0, cert_info.before, 0, tmpBytes.length);

            tmpBytes = (cert.getNotBefore().getTime() + "").getBytes();
            System.arraycopy(tmpBytes, 0, cert_info.after, 0, tmpBytes.length);

            try {
                PublicKey publicKey = cert.getPublicKey();
                String type = publicKey.getAlgorithm();
                byte[] pukeyData = publicKey.getEncoded();
                // Key bytes are taken from the encoded key after a fixed offset that depends on
                // the reported algorithm name; any other algorithm leaves tmpBytes null and the
                // method returns -1.
                if (type.equals("RSA")) {
                    tmpBytes = Arrays.copyOfRange(pukeyData, 22, pukeyData.length);
                } else if (type.equals("1.2.840.10045.2.1")) {
                    tmpBytes = Arrays.copyOfRange(pukeyData, 26, pukeyData.length);
                } else {
                    tmpBytes = null;
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Fall back to locating the SubjectPublicKeyInfo header in the raw certificate bytes
                byte[] find_RSA = new byte[]{0x30, (byte) 0x81, (byte) 0x9F,
                        0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
                        (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03, (byte) 0x81,
                        (byte) 0x8D, 0x00};
                // Scans the raw certificate for the first byte pattern and copies the 140 bytes
                // after it; a match at index 0 is treated as not found because the test is start >
                // 0.
                int start = indexOf(certByte, find_RSA, 0);
                if (start > 0) {
                    start = start + find_RSA.length;
                    tmpBytes = Arrays.copyOfRange(certByte, start, start + 140);
                } else {
                    byte[] find_SM2 = new byte[]{0x30, 0x59, 0x30, 0x13, 0x06,
                            0x07, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x02, 0x01,
                            0x06, 0x08, 0x2A, (byte) 0x81, 0x1C, (byte) 0xCF, 0x55,
                            0x01, (byte) 0x82, 0x2D, 0x03, 0x42, 0x00};
                    start = indexOf(certByte, find_SM2, 0);
                    // Runs only when the first pattern is absent; it copies the 65 bytes after the
                    // second pattern, and if neither pattern matches, tmpBytes keeps its earlier
                    // value.
                    if (start > 0) {
                        start = start + find_SM2.length;
                        tmpBytes = Arrays.copyOfRange(certByte, start, start + 65);
                    }
                }
            }

            // Reached from the RSA-or-other branch above; when the key cannot be extracted, the
            // text fields already copied stay in cert_info, but the call still reports -1.
            if (tmpBytes == null) {
                return -1;
            }
            System.arraycopy(tmpBytes, 0, cert_info.pubkey, 0, tmpBytes.length);
            cert_info.setPubkeyLen(tmpBytes.length);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return XdjaCrypto.XCR_OK;
    }


    /**
     * Appending a comma lets the last attribute end like the others. For "CN=abc, O=org" and key
     * "O", the string becomes "CN=abc, O=org,", "O=" is found at 8, the next comma at 13, and
     * substring(10, 13) gives "org"; with key "CN" it gives "abc".
     */
    private String getStr(String str, String key) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        str = str + ",";
        int start = str.indexOf((key + "="));
        int end = str.indexOf(",", start);

        return str.substring(start + key.length() + 1, end);
    }


    /**
     * Naive byte-pattern search that returns the first index at or after start where search
     * occurs, -1 when absent or when it cannot fit, and -10 when either array is null or empty;
     * for example, searching {2,3} in {1,2,3} returns 1.
     */
    private static int indexOf(byte[] origin, byte[] search, int start) {
        if ((origin == null) || (origin.length == 0) || (search == null)
                || (search.length == 0)) {
            return -10;
        }
        int rtIndex = -1;
        int l = origin.length;
        int sl = search.length;
        if (l < sl) {
            return -1;
        }

        if ((start + sl) > l) {
            return -1;
        }

        // The bound l - sl keeps origin[i + j] inside the array, and the inner loop stops at the
        // first byte that differs.
        for (int i = start; i <= (l - sl); i++) {
            int j = 0;
            while (j < sl && origin[i + j] == search[j]) {
                j++;
            }
            if (j == sl) {
                rtIndex = i;
                break;
            }
        }
        return rtIndex;
    }


    /**
     * Makes the same engine call as RSAPubKeyCalc, exposed under the engine's own name.
     */
    public int XCF_RSAPubKeyCalc(byte[] input, int ilen, XDJA_RSA_PUBKEY pubkey, byte[] output, int[] olen) {
        return crypto.XCF_RSAPubKeyCalc(input, ilen, pubkey, output, olen);
    }


    public int XCF_RSAPriKeyCalc(byte[] input, int ilen, XDJA_RSA_PRIKEY prikey, byte[] output, int[] olen) {
        return crypto.XCF_RSAPriKeyCalc(input, ilen, prikey, output, olen);
    }


    public int CaVerifyUerCert(byte[] cabuf, int calen, byte[] certbuf, int certlen) {
        return crypto.CaVerifyUerCert(cabuf, calen, certbuf, certlen);
    }


}
