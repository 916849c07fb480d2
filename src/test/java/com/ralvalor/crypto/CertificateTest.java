/*
 * Builds throwaway SM2 certificates with Bouncy Castle and checks the wrapper against them.
 * Parsing must return the expected subject, issuer, serial, public key and validity fields. CA
 * verification must accept the certificate's real issuer and reject an unrelated CA. sm2KeyPair
 * makes the keys, certificate signs a DER certificate with SM3withSM2, and text turns the
 * fixed-size byte buffers of XCT_CERT_INFO back into strings.
 */
package com.ralvalor.crypto;

import static com.ralvalor.xdjacrypto.XdjaCrypto.XCR_PARSE_X509;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.xdjacrypto.XCT_CERT_INFO;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    /**
     * One provider instance is passed to the key generator and the signer directly, so it never
     * has to be registered with java.security.Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private final XDJACrypto crypto = XDJACrypto.getInstance();

    private static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    private static byte[] certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys,
                                      long serial) throws Exception {
        // Validity starts a minute in the past and ends a day later, so the certificate is already
        // valid when it is read; passing the same name and keys as subject and issuer gives a
        // self-signed CA certificate.
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                new Date(now - 60_000), new Date(now + 86_400_000), new X500Name(subject), subjectKeys.getPublic())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(issuerKeys.getPrivate()))
                .getEncoded();
    }

    /**
     * The info buffers are preallocated and only partly filled; trim drops the trailing zero
     * bytes, since it strips every char at or below U+0020.
     */
    private static String text(byte[] buf) {
        return new String(buf).trim();
    }

    @Test
    public void readsAndVerifiesAUserCertificate() throws Exception {
        KeyPair caKeys = sm2KeyPair(), userKeys = sm2KeyPair(), otherKeys = sm2KeyPair();
        byte[] ca = certificate("CN=Root CA,O=Ralvalor", caKeys, "CN=Root CA,O=Ralvalor", caKeys, 1);
        byte[] other = certificate("CN=Other CA", otherKeys, "CN=Other CA", otherKeys, 2);
        // Serial 0xBEEF is expected back as the lowercase hex text "beef".
        byte[] user = certificate("CN=Alice,O=Example", userKeys, "CN=Root CA,O=Ralvalor", caKeys, 0xBEEF);

        XCT_CERT_INFO info = new XCT_CERT_INFO();
        assertEquals(0, crypto.GetCertInfo(user, user.length, info));
        assertEquals("Alice", text(info.subjectCN));
        assertEquals("Example", text(info.subjectOrg));
        assertEquals("Root CA", text(info.issuerCN));
        assertEquals("beef", text(info.SN));
        // pubkey must hold the uncompressed point encoding (0x04, x, y), and only its first
        // pubkey_len bytes are compared.
        assertArrayEquals(((ECPublicKey) userKeys.getPublic()).getQ().getEncoded(false),
                Arrays.copyOf(info.pubkey, info.pubkey_len));
        // before and after are expected as decimal numbers, so parsing them checks both the format
        // and that the start precedes the end.
        assertTrue(Long.parseLong(text(info.before)) < Long.parseLong(text(info.after)));

        assertEquals(0, crypto.CaVerifyUerCert(ca, ca.length, user, user.length));
        // The self-signed "Other CA" did not sign the user certificate, so any nonzero code
        // passes.
        assertNotEquals(0, crypto.CaVerifyUerCert(other, other.length, user, user.length));
    }

    @Test
    public void refusesBytesThatAreNoCertificate() {
        byte[] junk = "not a certificate".getBytes();
        // Unparseable input is reported as XCR_PARSE_X509 by both calls, not as a failed
        // verification.
        assertEquals(XCR_PARSE_X509, crypto.GetCertInfo(junk, junk.length, new XCT_CERT_INFO()));
        assertEquals(XCR_PARSE_X509, crypto.CaVerifyUerCert(junk, junk.length, junk, junk.length));
    }
}
