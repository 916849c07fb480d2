/*
 * A runnable example that prints the SM3 digest of a message, a fresh SM2 signature over it, and
 * the result of verifying that signature. The message comes from the system property "message" and
 * defaults to "Hello, SM2". No return code is checked, so it asserts nothing; the other tests
 * treat 0 as success.
 */
package com.ralvalor.crypto;

import com.ralvalor.xdjacrypto.SM2PrivateKey;
import com.ralvalor.xdjacrypto.SM2PublicKey;
import com.ralvalor.xdjacrypto.SM2Signature;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's example: mvn -q test -Dtest=XDJACryptoExample -Dmessage="..." */
@RunWith(RobolectricTestRunner.class)
public class XDJACryptoExample {

    @Test
    public void run() {
        XDJACrypto crypto = XDJACrypto.getInstance();
        // getBytes uses the platform default charset.
        byte[] message = System.getProperty("message", "Hello, SM2").getBytes();

        byte[] digest = new byte[32];
        crypto.SM3Init();
        crypto.SM3Update(message, message.length);
        crypto.SM3Final(digest);
        System.out.println("SM3:       " + Hex.toHexString(digest));

        SM2PublicKey pub = new SM2PublicKey();
        SM2PrivateKey pri = new SM2PrivateKey();
        crypto.SM2ExchangeRandom(pub, pri);
        SM2Signature sig = new SM2Signature();
        crypto.SM2Signature(pub, pri, message, message.length, sig);
        // r and s are printed back to back, each as its whole SM2_MAX_LEN buffer.
        System.out.println("signature: " + Hex.toHexString(sig.r) + Hex.toHexString(sig.s));
        System.out.println("SM2Verify: " + crypto.SM2Verify(pub, message, message.length, sig));
    }
}
