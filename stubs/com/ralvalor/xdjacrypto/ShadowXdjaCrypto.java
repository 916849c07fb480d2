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
import static com.ralvalor.xdjacrypto.XdjaCrypto.XCR_INVALID_PARM;
import static com.ralvalor.xdjacrypto.XdjaCrypto.XCR_OK;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(XdjaCrypto.class)
public class ShadowXdjaCrypto {

    private static final Map<Long, Digest> digests = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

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

    /** The second argument is the mode; an SM4 key is always 16 bytes. */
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

    /** Whether buf holds at least len bytes. */
    private static boolean fits(byte[] buf, int len) {
        return buf != null && len >= 0 && len <= buf.length;
    }
}
