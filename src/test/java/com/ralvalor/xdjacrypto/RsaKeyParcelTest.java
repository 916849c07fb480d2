/*
 * Writes an RSA public key and private key into one Parcel twice each, then reads them back
 * through CREATOR and through readFromParcel on new objects, checking that every field survives.
 * Alternating the two types checks that each write and read uses exactly its own bytes, so the
 * next object starts in the right place.
 */
package com.ralvalor.xdjacrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsaKeyParcelTest {

    @Test
    public void rsaKeysCrossAParcel() {
        XDJA_RSA_PUBKEY pub = new XDJA_RSA_PUBKEY();
        pub.bits = 1024;
        pub.e = 65537;
        // Nonzero bytes at distinct positions, including both ends of m and a negative value,
        // would expose shifted, truncated or sign-damaged arrays.
        pub.m[0] = 1;
        pub.m[255] = -7;
        XDJA_RSA_PRIKEY pri = new XDJA_RSA_PRIKEY();
        pri.bits = 1024;
        pri.p[0] = 2;
        pri.q[1] = 3;
        pri.dp[2] = 4;
        pri.dq[3] = 5;
        pri.ce[127] = 6;

        Parcel parcel = Parcel.obtain();
        pub.writeToParcel(parcel, 0);
        pri.writeToParcel(parcel, 0);
        pub.writeToParcel(parcel, 0);
        pri.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, and reads must follow the order of the
        // writes.
        parcel.setDataPosition(0);

        XDJA_RSA_PUBKEY pub1 = XDJA_RSA_PUBKEY.CREATOR.createFromParcel(parcel);
        XDJA_RSA_PRIKEY pri1 = XDJA_RSA_PRIKEY.CREATOR.createFromParcel(parcel);
        XDJA_RSA_PUBKEY pub2 = new XDJA_RSA_PUBKEY();
        pub2.readFromParcel(parcel);
        XDJA_RSA_PRIKEY pri2 = new XDJA_RSA_PRIKEY();
        pri2.readFromParcel(parcel);
        parcel.recycle();

        for (XDJA_RSA_PUBKEY read : new XDJA_RSA_PUBKEY[]{pub1, pub2}) {
            assertEquals(pub.bits, read.bits);
            assertEquals(pub.e, read.e);
            assertArrayEquals(pub.m, read.m);
        }
        for (XDJA_RSA_PRIKEY read : new XDJA_RSA_PRIKEY[]{pri1, pri2}) {
            assertEquals(pri.bits, read.bits);
            assertArrayEquals(pri.p, read.p);
            assertArrayEquals(pri.q, read.q);
            assertArrayEquals(pri.dp, read.dp);
            assertArrayEquals(pri.dq, read.dq);
            assertArrayEquals(pri.ce, read.ce);
        }
    }
}
