/*
 * Checks SM2 through the wrapper: signing and verifying, encryption in both ciphertext layouts,
 * and two-party key agreement. In the agreement, the check codes must match only when each side
 * used the other's real public keys. Key pairs come from SM2ExchangeRandom, which fills
 * preallocated key objects in place.
 */
package com.ralvalor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.xdjacrypto.SM2PrivateKey;
import com.ralvalor.xdjacrypto.SM2PublicKey;
import com.ralvalor.xdjacrypto.SM2Signature;
import com.ralvalor.xdjacrypto.XdjaCrypto;
import com.ralvalor.xdjacrypto.oct_string;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Sm2Test {

    private final XDJACrypto crypto = XDJACrypto.getInstance();
    /**
     * JUnit makes a new instance per test method, so these start empty each time; tests that use
     * them fill them first with newKeyPair.
     */
    private final SM2PublicKey pub = new SM2PublicKey();
    private final SM2PrivateKey pri = new SM2PrivateKey();

    private void newKeyPair(SM2PublicKey pub, SM2PrivateKey pri) {
        assertEquals(0, crypto.SM2ExchangeRandom(pub, pri));
    }

    @Test
    public void signatureVerifiesForItsMessageOnly() {
        newKeyPair(pub, pri);
        byte[] message = "contract v1".getBytes();
        SM2Signature sig = new SM2Signature();
        assertEquals(0, crypto.SM2Signature(pub, pri, message, message.length, sig));
        assertEquals(0, crypto.SM2Verify(pub, message, message.length, sig));
        // "contract v2" has the same 11-byte length as the signed message, so message.length still
        // covers it and only the content differs.
        assertNotEquals(0, crypto.SM2Verify(pub, "contract v2".getBytes(), message.length, sig));
    }

    @Test
    public void bothCipherOrdersRoundTrip() {
        newKeyPair(pub, pri);
        byte[] message = "a secret".getBytes();
        // Ciphertext is 97 bytes longer than the message: a 65-byte uncompressed C1 point plus a
        // 32-byte SM3 value; the next assertion holds the wrapper to exactly that.
        byte[] cipher = new byte[message.length + 97];
        byte[] plain = new byte[cipher.length];
        int[] len = new int[1];

        assertEquals(0, crypto.SM2PublicEncryptGM(pub, message, message.length, cipher, len));
        assertEquals(message.length + 97, len[0]);
        assertEquals(0, crypto.SM2PrivateDecryptGM(pri, cipher, len[0], plain, len));
        assertArrayEquals(message, Arrays.copyOf(plain, len[0]));

        assertEquals(0, crypto.SM2PublicEncrypt(pub, message, message.length, cipher, len));
        // Ciphertext in the C1C2C3 order must not decrypt as the GM order; a fresh int array keeps
        // len[0] intact for the next call.
        assertNotEquals(0, crypto.SM2PrivateDecryptGM(pri, cipher, len[0], plain, new int[1]));
        assertEquals(0, crypto.SM2PrivateDecrypt(pri, cipher, len[0], plain, len));
        assertArrayEquals(message, Arrays.copyOf(plain, len[0]));
    }

    @Test
    public void keyExchangeAgreesOnlyWithTheRightPeer() {
        SM2PublicKey aPub = new SM2PublicKey(), aTmpPub = new SM2PublicKey(), bPub = new SM2PublicKey(),
                bTmpPub = new SM2PublicKey(), otherPub = new SM2PublicKey();
        SM2PrivateKey aPri = new SM2PrivateKey(), aTmpPri = new SM2PrivateKey(), bPri = new SM2PrivateKey(),
                bTmpPri = new SM2PrivateKey();
        newKeyPair(aPub, aPri);
        newKeyPair(aTmpPub, aTmpPri);
        newKeyPair(bPub, bPri);
        newKeyPair(bTmpPub, bTmpPri);
        // otherPub belongs to a third party whose private key is thrown away.
        newKeyPair(otherPub, new SM2PrivateKey());
        byte[] aKey = new byte[16], bKey = new byte[16], wrongKey = new byte[16];
        oct_string aCode = new oct_string(), bCode = new oct_string(), wrongCode = new oct_string();

        // Arguments, in the order this test uses them: own temporary private and public key, the
        // peer's temporary public key, own static public and private key, the peer's static public
        // key, then a key length of 128 bits and the role. B's call below mirrors A's.
        assertEquals(0, crypto.SM2ExchangeCale(aTmpPri, aTmpPub, bTmpPub, aPub, aPri, bPub,
                128, XdjaCrypto.INITIATOR, aKey, aCode));
        assertEquals(0, crypto.SM2ExchangeCale(bTmpPri, bTmpPub, aTmpPub, bPub, bPri, aPub,
                128, XdjaCrypto.RESPONDER, bKey, bCode));
        assertArrayEquals(aKey, bKey);
        // Guards against a key buffer that was simply left zero.
        assertFalse(Arrays.equals(new byte[16], aKey));
        assertTrue(crypto.SM2ExchangeVerify(aCode, bCode));

        // B pairs with otherPub instead of A's static key; the call still succeeds, but its check
        // code must differ from A's.
        assertEquals(0, crypto.SM2ExchangeCale(bTmpPri, bTmpPub, aTmpPub, bPub, bPri, otherPub,
                128, XdjaCrypto.RESPONDER, wrongKey, wrongCode));
        assertFalse(crypto.SM2ExchangeVerify(aCode, wrongCode));
    }
}
