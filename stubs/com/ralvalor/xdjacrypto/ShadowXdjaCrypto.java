/*
 * Stand-in for the native library xdjacrypto, which can't be had here: a Robolectric shadow of
 * XdjaCrypto whose native methods hand their work to Bouncy Castle. On a device the real library
 * is loaded instead. Only the native methods that XDJACrypto calls are here.
 */
package com.ralvalor.xdjacrypto;

import static com.ralvalor.xdjacrypto.XdjaCrypto.CBC_DECRYPT;
import static com.ralvalor.xdjacrypto.XdjaCrypto.CBC_ENCRYPT;
import static com.ralvalor.xdjacrypto.XdjaCrypto.ECB_DECRYPT;
import static com.ralvalor.xdjacrypto.XdjaCrypto.ECB_ENCRYPT;
import static com.ralvalor.xdjacrypto.XdjaCrypto.SM2_MAX_LEN;
import static com.ralvalor.xdjacrypto.XdjaCrypto.XCR_INVALID_PARM;
import static com.ralvalor.xdjacrypto.XdjaCrypto.XCR_OK;
import static com.ralvalor.xdjacrypto.XdjaCrypto.XCR_PARSE_X509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

@Implements(XdjaCrypto.class)
public class ShadowXdjaCrypto {

    private static final Map<Long, Digest> digests = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final SecureRandom random = new SecureRandom();
    private static final ECDomainParameters domain = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final byte[] userId = "1234567812345678".getBytes();
    private static final BouncyCastleProvider provider = new BouncyCastleProvider();

    @Implementation
    protected int SM3Init(long[] ctx) {
        return digestInit(new SM3Digest(), ctx);
    }

    @Implementation
    protected int SM3Update(long ctx, byte[] in, int len) {
        return digestUpdate(ctx, in, len);
    }

    @Implementation
    protected int SM3Final(long ctx, byte[] out) {
        return digestFinal(ctx, out);
    }

    @Implementation
    protected int SHA1Init(long[] ctx) {
        return digestInit(new SHA1Digest(), ctx);
    }

    @Implementation
    protected int SHA1Update(long ctx, byte[] in, int len) {
        return digestUpdate(ctx, in, len);
    }

    @Implementation
    protected int SHA1Final(long ctx, byte[] out) {
        return digestFinal(ctx, out);
    }

    private static int digestInit(Digest digest, long[] ctx) {
        if (ctx == null || ctx.length == 0) {
            return XCR_INVALID_PARM;
        }
        ctx[0] = nextHandle.getAndIncrement();
        digests.put(ctx[0], digest);
        return XCR_OK;
    }

    private static int digestUpdate(long ctx, byte[] in, int len) {
        Digest digest = digests.get(ctx);
        if (digest == null || !fits(in, len)) {
            return XCR_INVALID_PARM;
        }
        digest.update(in, 0, len);
        return XCR_OK;
    }

    private static int digestFinal(long ctx, byte[] out) {
        Digest digest = digests.get(ctx);
        if (digest == null || !fits(out, digest.getDigestSize())) {
            return XCR_INVALID_PARM;
        }
        digests.remove(ctx);
        digest.doFinal(out, 0);
        return XCR_OK;
    }

    /** bits is the AES key size in bits: 128, 192 or 256. */
    @Implementation
    protected int AES(byte[] key, int bits, int mode, byte[] in, int inLen, byte[] out, byte[] iv) {
        if ((bits != 128 && bits != 192 && bits != 256) || !fits(key, bits / 8)) {
            return XCR_INVALID_PARM;
        }
        return blockCipher(AESEngine.newInstance(), Arrays.copyOf(key, bits / 8), mode, in, inLen, out, iv);
    }

    /** An SM4 key is always 16 bytes. */
    @Implementation
    protected int SM4(byte[] key, int mode, byte[] in, int inLen, byte[] out, byte[] iv) {
        if (!fits(key, 16)) {
            return XCR_INVALID_PARM;
        }
        return blockCipher(new SM4Engine(), Arrays.copyOf(key, 16), mode, in, inLen, out, iv);
    }

    @Implementation
    protected int SM4New(byte[] key, int mode, byte[] in, int inLen, byte[] out, byte[] iv) {
        return SM4(key, mode, in, inLen, out, iv);
    }

    private static int blockCipher(BlockCipher engine, byte[] key, int mode, byte[] in, int inLen,
                                   byte[] out, byte[] iv) {
        boolean cbc = mode == CBC_ENCRYPT || mode == CBC_DECRYPT;
        if ((!cbc && mode != ECB_ENCRYPT && mode != ECB_DECRYPT) || inLen % 16 != 0
                || !fits(in, inLen) || !fits(out, inLen) || (cbc && !fits(iv, 16))) {
            return XCR_INVALID_PARM;
        }
        BlockCipher cipher = cbc ? CBCBlockCipher.newInstance(engine) : engine;
        CipherParameters params = new KeyParameter(key);
        cipher.init(mode == ECB_ENCRYPT || mode == CBC_ENCRYPT, cbc ? new ParametersWithIV(params, iv, 0, 16) : params);
        for (int i = 0; i < inLen; i += 16) {
            cipher.processBlock(in, i, out, i);
        }
        return XCR_OK;
    }

    @Implementation
    protected int XCF_GenRSAKeyPair(int bits, XDJA_RSA_PUBKEY pub, XDJA_RSA_PRIKEY pri) {
        if (bits != 1024 && bits != 2048) {
            return XCR_INVALID_PARM;
        }
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, bits, 100));
        RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters) generator.generateKeyPair().getPrivate();
        pub.bits = pri.bits = bits;
        pub.e = key.getPublicExponent().intValue();
        put(key.getModulus(), pub.m);
        put(key.getP(), pri.p);
        put(key.getQ(), pri.q);
        put(key.getDP(), pri.dp);
        put(key.getDQ(), pri.dq);
        put(key.getQInv(), pri.ce);
        return XCR_OK;
    }

    @Implementation
    protected int XCF_RSAPubKeyCalc(byte[] in, int inLen, XDJA_RSA_PUBKEY pub, byte[] out, int[] outLen) {
        return rsa(in, inLen, pub.bits, out, outLen,
                x -> x.modPow(BigInteger.valueOf(pub.e), new BigInteger(1, pub.m)));
    }

    /** The CRT private operation: m1 = c^dp mod p, m2 = c^dq mod q, m = m2 + q (ce (m1 - m2) mod p). */
    @Implementation
    protected int XCF_RSAPriKeyCalc(byte[] in, int inLen, XDJA_RSA_PRIKEY pri, byte[] out, int[] outLen) {
        BigInteger p = new BigInteger(1, pri.p);
        BigInteger q = new BigInteger(1, pri.q);
        return rsa(in, inLen, pri.bits, out, outLen, x -> {
            BigInteger m2 = x.modPow(new BigInteger(1, pri.dq), q);
            BigInteger h = new BigInteger(1, pri.ce).multiply(x.modPow(new BigInteger(1, pri.dp), p).subtract(m2)).mod(p);
            return m2.add(h.multiply(q));
        });
    }

    private static int rsa(byte[] in, int inLen, int bits, byte[] out, int[] outLen,
                           UnaryOperator<BigInteger> operation) {
        int size = bits / 8;
        if (size <= 0 || inLen > size || !fits(in, inLen) || !fits(out, size) || outLen == null || outLen.length == 0) {
            return XCR_INVALID_PARM;
        }
        BigIntegers.asUnsignedByteArray(operation.apply(new BigInteger(1, Arrays.copyOf(in, inLen))), out, 0, size);
        outLen[0] = size;
        return XCR_OK;
    }

    @Implementation
    protected int PKCS1Padding(byte[] in, int inLen, byte type, int bits, byte[] out) {
        int size = bits / 8;
        if ((type != 1 && type != 2) || inLen > size - 11 || !fits(in, inLen) || !fits(out, size)) {
            return XCR_INVALID_PARM;
        }
        out[0] = 0;
        out[1] = type;
        int zero = size - inLen - 1;
        for (int i = 2; i < zero; i++) {
            out[i] = type == 1 ? (byte) 0xFF : (byte) (1 + random.nextInt(255));
        }
        out[zero] = 0;
        System.arraycopy(in, 0, out, zero + 1, inLen);
        return XCR_OK;
    }

    @Implementation
    protected int PKCS1UnPadding(byte[] in, int inLen, byte[] out, int[] outLen) {
        if (inLen < 11 || !fits(in, inLen) || in[0] != 0 || (in[1] != 1 && in[1] != 2)) {
            return XCR_INVALID_PARM;
        }
        int zero = 2;
        while (zero < inLen && in[zero] != 0 && (in[1] == 2 || in[zero] == (byte) 0xFF)) {
            zero++;
        }
        int len = inLen - zero - 1;
        if (zero < 10 || zero == inLen || in[zero] != 0 || !fits(out, len) || outLen == null || outLen.length == 0) {
            return XCR_INVALID_PARM;
        }
        System.arraycopy(in, zero + 1, out, 0, len);
        outLen[0] = len;
        return XCR_OK;
    }

    @Implementation
    protected int SM2ExchangeRandom(SM2PublicKey pub, SM2PrivateKey pri) {
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, domain.getN().subtract(BigInteger.TWO), random);
        ECPoint q = domain.getG().multiply(d).normalize();
        put(d, pri.d);
        put(q.getAffineXCoord().toBigInteger(), pub.x);
        put(q.getAffineYCoord().toBigInteger(), pub.y);
        return XCR_OK;
    }

    /** SM3 with the default user ID; r and s into sig. */
    @Implementation
    protected int SM2Signature(SM2PublicKey pub, SM2PrivateKey pri, byte[] msg, int len, SM2Signature sig) {
        try {
            byte[] rs = sm2Signer(true, new ParametersWithRandom(privateKey(pri), random), msg, len).generateSignature();
            System.arraycopy(rs, 0, sig.r, 0, SM2_MAX_LEN);
            System.arraycopy(rs, SM2_MAX_LEN, sig.s, 0, SM2_MAX_LEN);
            return XCR_OK;
        } catch (Exception e) {
            return XCR_INVALID_PARM;
        }
    }

    @Implementation
    protected int SM2Verify(SM2PublicKey pub, byte[] msg, int len, SM2Signature sig) {
        try {
            boolean valid = sm2Signer(false, publicKey(pub), msg, len).verifySignature(Arrays.concatenate(sig.r, sig.s));
            return valid ? XCR_OK : XCR_INVALID_PARM;
        } catch (RuntimeException e) {
            return XCR_INVALID_PARM;
        }
    }

    private static SM2Signer sm2Signer(boolean sign, CipherParameters key, byte[] msg, int len) {
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(sign, key);
        signer.update(msg, 0, len);
        return signer;
    }

    /** C1 || C2 || C3 */
    @Implementation
    protected int SM2PublicEncrypt(SM2PublicKey pub, byte[] from, int flen, byte[] to, int[] tlen) {
        return sm2Cipher(SM2Engine.Mode.C1C2C3, pub, null, from, flen, to, tlen);
    }

    /** C1 || C3 || C2, the GM/T 0003 order */
    @Implementation
    protected int SM2PublicEncryptGM(SM2PublicKey pub, byte[] from, int flen, byte[] to, int[] tlen) {
        return sm2Cipher(SM2Engine.Mode.C1C3C2, pub, null, from, flen, to, tlen);
    }

    @Implementation
    protected int SM2PrivateDecrypt(SM2PrivateKey pri, byte[] from, int flen, byte[] to, int[] tlen) {
        return sm2Cipher(SM2Engine.Mode.C1C2C3, null, pri, from, flen, to, tlen);
    }

    @Implementation
    protected int SM2PrivateDecryptGM(SM2PrivateKey pri, byte[] from, int flen, byte[] to, int[] tlen) {
        return sm2Cipher(SM2Engine.Mode.C1C3C2, null, pri, from, flen, to, tlen);
    }

    /** Encrypts with pub, or else decrypts with pri. */
    private static int sm2Cipher(SM2Engine.Mode mode, SM2PublicKey pub, SM2PrivateKey pri, byte[] from, int flen,
                                 byte[] to, int[] tlen) {
        try {
            SM2Engine engine = new SM2Engine(mode);
            engine.init(pub != null, pub != null ? new ParametersWithRandom(publicKey(pub), random) : privateKey(pri));
            byte[] out = engine.processBlock(from, 0, flen);
            System.arraycopy(out, 0, to, 0, out.length);
            tlen[0] = out.length;
            return XCR_OK;
        } catch (Exception e) {
            return XCR_INVALID_PARM;
        }
    }

    /**
     * The GM/T 0003.3 key agreement with the default user IDs. code gets the initiator's S1 or the
     * responder's SB, which are equal exactly when both sides derived the same key.
     */
    @Implementation
    protected int SM2ExchangeCale(SM2PrivateKey selfPri, SM2PublicKey selfPub, SM2PublicKey selfTmpPub,
                                  SM2PublicKey peerPub, SM2PrivateKey tmpPri, SM2PublicKey peerTmpPub,
                                  int keyBits, int role, byte[] sharedKey, oct_string code) {
        try {
            ECPoint selfTmp = point(selfTmpPub);
            ECPoint peerTmp = point(peerTmpPub);
            BigInteger t = new BigInteger(1, selfPri.d).add(xBar(selfTmp).multiply(new BigInteger(1, tmpPri.d)))
                    .mod(domain.getN());
            ECPoint u = point(peerPub).add(peerTmp.multiply(xBar(peerTmp))).multiply(domain.getH().multiply(t))
                    .normalize();
            boolean initiator = role == XdjaCrypto.INITIATOR;
            byte[] za = z(initiator ? selfPub : peerPub);
            byte[] zb = z(initiator ? peerPub : selfPub);
            byte[] xu = u.getAffineXCoord().getEncoded();
            byte[] yu = u.getAffineYCoord().getEncoded();
            KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());
            kdf.init(new KDFParameters(Arrays.concatenate(xu, yu, za, zb), null));
            kdf.generateBytes(sharedKey, 0, keyBits / 8);
            byte[] inner = sm3(xu, za, zb, xy(initiator ? selfTmp : peerTmp), xy(initiator ? peerTmp : selfTmp));
            System.arraycopy(sm3(new byte[]{2}, yu, inner), 0, code.data, 0, SM2_MAX_LEN);
            return XCR_OK;
        } catch (RuntimeException e) {
            return XCR_INVALID_PARM;
        }
    }

    /** x̄ = 2^w + (x mod 2^w), w = ceil(ceil(log2 n) / 2) - 1 */
    private static BigInteger xBar(ECPoint p) {
        BigInteger twoW = BigInteger.ONE.shiftLeft((domain.getN().bitLength() + 1) / 2 - 1);
        return p.getAffineXCoord().toBigInteger().mod(twoW).add(twoW);
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || x || y) */
    private static byte[] z(SM2PublicKey pub) {
        ECCurve curve = domain.getCurve();
        return sm3(new byte[]{0, (byte) (userId.length * 8)}, userId, curve.getA().getEncoded(),
                curve.getB().getEncoded(), xy(domain.getG()), xy(point(pub)));
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] xy(ECPoint p) {
        return Arrays.copyOfRange(p.normalize().getEncoded(false), 1, 65);
    }

    private static ECPoint point(SM2PublicKey pub) {
        return domain.validatePublicPoint(domain.getCurve().createPoint(new BigInteger(1, pub.x), new BigInteger(1, pub.y)));
    }

    private static ECPublicKeyParameters publicKey(SM2PublicKey pub) {
        return new ECPublicKeyParameters(point(pub), domain);
    }

    private static ECPrivateKeyParameters privateKey(SM2PrivateKey pri) {
        return new ECPrivateKeyParameters(new BigInteger(1, pri.d), domain);
    }

    /** Text fields as bytes; before and after the start and end of validity, in decimal milliseconds. */
    @Implementation
    protected int GetCertInfo(byte[] cert, int len, XCT_CERT_INFO info) {
        X509CertificateHolder holder = certificate(cert, len);
        if (holder == null) {
            return XCR_PARSE_X509;
        }
        text(rdn(holder.getSubject(), BCStyle.CN), info.subjectCN);
        text(holder.getSubject().toString(), info.subjectDN);
        text(rdn(holder.getSubject(), BCStyle.O), info.subjectOrg);
        text(rdn(holder.getIssuer(), BCStyle.CN), info.issuerCN);
        text(rdn(holder.getIssuer(), BCStyle.O), info.issuerOrg);
        text(holder.getSerialNumber().toString(16), info.SN);
        text(String.valueOf(holder.getNotBefore().getTime()), info.before);
        text(String.valueOf(holder.getNotAfter().getTime()), info.after);
        byte[] key = holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        System.arraycopy(key, 0, info.pubkey, 0, key.length);
        info.pubkey_len = key.length;
        return XCR_OK;
    }

    @Implementation
    protected int CaVerifyUerCert(byte[] ca, int caLen, byte[] user, int userLen) {
        X509CertificateHolder caCert = certificate(ca, caLen);
        X509CertificateHolder userCert = certificate(user, userLen);
        if (caCert == null || userCert == null) {
            return XCR_PARSE_X509;
        }
        try {
            boolean valid = userCert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider).build(caCert));
            return valid ? XCR_OK : XCR_INVALID_PARM;
        } catch (Exception e) {
            return XCR_INVALID_PARM;
        }
    }

    private static X509CertificateHolder certificate(byte[] der, int len) {
        try {
            return new X509CertificateHolder(Arrays.copyOf(der, len));
        } catch (Exception e) {
            return null;
        }
    }

    private static String rdn(X500Name name, ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static void text(String value, byte[] buf) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, buf, 0, Math.min(bytes.length, buf.length));
    }

    /** Writes value big-endian, right-aligned in buf. */
    private static void put(BigInteger value, byte[] buf) {
        BigIntegers.asUnsignedByteArray(value, buf, 0, buf.length);
    }

    /** Whether buf holds at least len bytes. */
    private static boolean fits(byte[] buf, int len) {
        return buf != null && len >= 0 && len <= buf.length;
    }
}
