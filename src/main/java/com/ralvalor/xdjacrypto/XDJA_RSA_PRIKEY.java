/*
 * Carries an RSA private key as a bit count and five component arrays of CARD_RSA_LEN bytes each,
 * and moves it across Android Parcels. writeToParcel writes bits and then p, q, dp, dq and ce.
 * readFromParcel and CREATOR read them back in that same order into arrays the object already
 * holds.
 */
package com.ralvalor.xdjacrypto;

import android.os.Parcel;
import android.os.Parcelable;

public class XDJA_RSA_PRIKEY implements Parcelable {
	public int bits;
	/**
	 * Using CARD_RSA_LEN before its declaration is legal because it is a static final compile-time
	 * constant, so each array gets 128 bytes.
	 */
	public byte[] p = new byte[CARD_RSA_LEN];
	public byte[] q = new byte[CARD_RSA_LEN];
	public byte[] dp = new byte[CARD_RSA_LEN];
	public byte[] dq = new byte[CARD_RSA_LEN];
	public byte[] ce = new byte[CARD_RSA_LEN];
	// 私钥各分量长度，固定为128字节
	public static final int CARD_RSA_LEN = 128;

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeInt(bits);
	    dest.writeByteArray(p);
	    dest.writeByteArray(q);
	    dest.writeByteArray(dp);
	    dest.writeByteArray(dq);
	    dest.writeByteArray(ce);
	}
	
	public void readFromParcel(Parcel in) {
		this.bits = in.readInt();
		// Parcel.readByteArray fills the given array in place and fails if the stored length
		// differs, so the writer's arrays must also be 128 bytes.
		in.readByteArray(p);
		in.readByteArray(q);
		in.readByteArray(dp);
		in.readByteArray(dq);
		in.readByteArray(ce);
	}
	
	public static final Parcelable.Creator<XDJA_RSA_PRIKEY> CREATOR = 
			new Parcelable.Creator<XDJA_RSA_PRIKEY>() {
		
		@Override
		public XDJA_RSA_PRIKEY createFromParcel(Parcel in) {
			// A fresh instance already owns allocated arrays, so each read fills them rather than
			// creating new ones.
			XDJA_RSA_PRIKEY rsa_PRIKEY = new XDJA_RSA_PRIKEY();
			rsa_PRIKEY.bits = in.readInt();
			in.readByteArray(rsa_PRIKEY.p);
			in.readByteArray(rsa_PRIKEY.q);
			in.readByteArray(rsa_PRIKEY.dp);
			in.readByteArray(rsa_PRIKEY.dq);
			in.readByteArray(rsa_PRIKEY.ce);
			return rsa_PRIKEY;
		}
		
		@Override
		public XDJA_RSA_PRIKEY[] newArray(int size) {
			return new XDJA_RSA_PRIKEY[size];
		}
	};
}
