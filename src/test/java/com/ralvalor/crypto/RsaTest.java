/*
 * Exercises RSA through the wrapper with one 1024-bit key pair generated once for the class. SHA-1
 * signing is checked by the wrapper's verifier and independently by the JDK's NONEwithRSA
 * verifier. A PKCS#1 type-2 padded encrypt/decrypt round trip is also checked, and unpadding must
 * refuse a block whose type byte was changed.
 */
package com.ralvalor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.ralvalor.xdjacrypto.XDJA_RSA_PRIKEY;
import com.ralvalor.xdjacrypto.XDJA_RSA_PUBKEY;
import com.ralvalor.xdjacrypto.XdjaCrypto;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RsaTest {

    private static final XDJA_RSA_PUBKEY pub = new XDJA_RSA_PUBKEY();
    private static final XDJA_RSA_PRIKEY pri = new XDJA_RSA_PRIKEY();
    private final XDJACrypto crypto = XDJACrypto.getInstance();

    @BeforeClass
    public static void generateKeyPair() {
        assertEquals(0, XDJACrypto.getInstance().genRSAKeyPair(1024, pub, pri));
    }

    @Test
    public void signsWithSha1() throws Exception {
        byte[] message = "pay 10 to Bob".getBytes();
        Pair<Integer, byte[]> signed = crypto.RSASignWITHSHA1(pri, message);
        assertEquals(0, (int) signed.first);
        assertEquals(0, crypto.RSASignVerifyWITHSHA1(pub, message, signed.second));
        // A changed message makes verification return -1 rather than an XCR code.
        assertEquals(-1, crypto.RSASignVerifyWITHSHA1(pub, "pay 99 to Bob".getBytes(), signed.second));

        // The same bytes are a real RSA signature of the SHA-1 digest.
        Signature verifier = Signature.getInstance("NONEwithRSA");
        // Rebuilds a JDK public key from the modulus bytes, read as unsigned, and the int
        // exponent. NONEwithRSA pads the bare 20-byte digest as PKCS#1 v1.5 type 1 with no
        // DigestInfo, so passing proves the signature has that form.
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, pub.m), BigInteger.valueOf(pub.e))));
        verifier.update(MessageDigest.getInstance("SHA-1").digest(message));
        assertTrue(verifier.verify(signed.second));
    }

    @Test
    public void paddedEncryptionRoundTrip() {
        byte[] message = "session key".getBytes();
        // 128 bytes is 1024 bits / 8, one modulus-sized block for each stage.
        byte[] block = new byte[128];
        byte[] cipher = new byte[128];
        byte[] plain = new byte[128];
        int[] len = new int[1];
        assertEquals(0, crypto.PKCS1Padding(message, message.length, XDJACrypto.FLAG_PKCS1_PADDING_2, 1024, block));
        assertEquals(0, crypto.RSAPubKeyCalc(block, 128, pub, cipher, len));
        // len is reused: it carries the ciphertext length into the private operation, which then
        // overwrites it with the output length.
        assertEquals(0, crypto.RSAPriKeyCalc(cipher, len[0], pri, plain, len));
        // The RSA operations are raw, so decryption gives back the padded block itself.
        assertArrayEquals(block, plain);
        // Input and output are the same array, so unpadding works in place.
        assertEquals(0, crypto.PKCS1UnPadding(plain, len[0], plain, len));
        assertArrayEquals(message, Arrays.copyOf(plain, len[0]));
    }

    @Test
    public void unPaddingRefusesAnotherBlockType() {
        byte[] block = new byte[128];
        assertEquals(0, crypto.PKCS1Padding(new byte[20], 20, XDJACrypto.FLAG_PKCS1_PADDING_1, 1024, block));
        // Byte 1 is the block type; 3 is neither 1 nor 2.
        block[1] = 3;
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.PKCS1UnPadding(block, 128, new byte[128], new int[1]));
    }
}
