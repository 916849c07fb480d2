/*
 * Checks the digest and block-cipher wrappers. SM3 and SHA-1 must give the known digests of "abc",
 * and AES-128 and SM4 in ECB mode must give known single-block results. CBC encryption must
 * round-trip, and lengths that are not whole 16-byte blocks must be refused.
 */
package com.ralvalor.crypto;

import static org.bouncycastle.util.encoders.Hex.decode;
import static org.bouncycastle.util.encoders.Hex.toHexString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvalor.xdjacrypto.XdjaCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigestCipherTest {

    private final XDJACrypto crypto = XDJACrypto.getInstance();

    @Test
    public void sm3AndSha1DigestAbc() {
        // SM3 keeps its context inside the wrapper, so no handle is passed; feeding "a" and then
        // "bc" checks that updates accumulate into the digest of "abc".
        byte[] sm3 = new byte[32];
        assertEquals(0, crypto.SM3Init());
        assertEquals(0, crypto.SM3Update("a".getBytes(), 1));
        assertEquals(0, crypto.SM3Update("bc".getBytes(), 2));
        assertEquals(0, crypto.SM3Final(sm3));
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", toHexString(sm3));

        // SHA-1, unlike SM3, hands its context id back in handle[0], and every later call must
        // pass that id.
        long[] handle = new long[1];
        byte[] sha1 = new byte[20];
        assertEquals(0, crypto.SHA1Init(handle));
        assertEquals(0, crypto.SHA1Update(handle[0], "abc".getBytes(), 3));
        assertEquals(0, crypto.SHA1Final(handle[0], sha1));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", toHexString(sha1));
        // A second Final on the same handle fails, so the first Final has already used up the
        // handle.
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.SHA1Final(handle[0], sha1));
    }

    @Test
    public void ecbMatchesPublishedVectors() {
        byte[] out = new byte[16];
        assertEquals(0, crypto.AES(decode("000102030405060708090a0b0c0d0e0f"), 128, XdjaCrypto.ECB_ENCRYPT,
                decode("00112233445566778899aabbccddeeff"), 16, out, null));
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", toHexString(out));

        byte[] sm4 = decode("0123456789abcdeffedcba9876543210");
        // The same 16 bytes serve as both SM4 key and plaintext, and out is reused from the AES
        // check.
        assertEquals(0, crypto.SM4(sm4, XdjaCrypto.ECB_ENCRYPT, sm4, 16, out, null));
        assertEquals("681edf34d206965e86b3e94f536e4246", toHexString(out));
    }

    @Test
    public void cbcRoundTrip() {
        byte[] key = decode("000102030405060708090a0b0c0d0e0f");
        byte[] iv = decode("f0e1d2c3b4a5968778695a4b3c2d1e0f");
        // The message is exactly 32 bytes, two blocks, because no padding is added.
        byte[] message = "two blocks of a message, exactly".getBytes();
        byte[] cipher = new byte[32];
        byte[] plain = new byte[32];

        assertEquals(0, crypto.AES(key, 128, XdjaCrypto.CBC_ENCRYPT, message, 32, cipher, iv));
        // iv is reused for decryption, so this depends on the encrypt call leaving the array
        // unchanged.
        assertEquals(0, crypto.AES(key, 128, XdjaCrypto.CBC_DECRYPT, cipher, 32, plain, iv));
        assertArrayEquals(message, plain);

        // Encrypting with SM4New and decrypting with SM4 checks that the two calls produce
        // compatible ciphertext.
        assertEquals(0, crypto.SM4New(key, XdjaCrypto.CBC_ENCRYPT, message, 32, cipher, iv));
        assertEquals(0, crypto.SM4(key, XdjaCrypto.CBC_DECRYPT, cipher, 32, plain, iv));
        assertArrayEquals(message, plain);
    }

    @Test
    public void partialBlockIsRefused() {
        byte[] key = new byte[16];
        // 20 is not a multiple of 16; the SM4 case passes inLen 15 in CBC mode and must be refused
        // as well.
        assertEquals(XdjaCrypto.XCR_INVALID_PARM,
                crypto.AES(key, 128, XdjaCrypto.ECB_ENCRYPT, new byte[20], 20, new byte[32], null));
        assertEquals(XdjaCrypto.XCR_INVALID_PARM,
                crypto.SM4(key, XdjaCrypto.CBC_ENCRYPT, new byte[20], 15, new byte[32], new byte[16]));
    }
}
