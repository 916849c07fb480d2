/*
 * Carries an RSA public key as a bit count, a 256-byte array m and an int e, and moves it across
 * Android Parcels in the order bits, m, e. readFromParcel and CREATOR read that same order back
 * into the m array allocated by the field initializer.
 */
package com.ralvalor.xdjacrypto;

import android.os.Parcel;
import android.os.Parcelable;

public class XDJA_RSA_PUBKEY implements Parcelable {
	public int bits;
	public byte[] m = new byte[MAX_CARD_RSA_LEN];	// 最大RSA长度
	public int e;
	public static final int MAX_CARD_RSA_LEN = 256;
	
	
	@Override
	public int describeContents() {
		
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeInt(bits);
	    dest.writeByteArray(m);
	    dest.writeInt(e);
	}
	
	public void readFromParcel(Parcel in) {
		this.bits = in.readInt();
		// readByteArray fills m in place, so the written array must also be MAX_CARD_RSA_LEN
		// bytes; changing the constant on only one side breaks reading.
		in.readByteArray(m);
		this.e = in.readInt();
	}
	
	public static final Parcelable.Creator<XDJA_RSA_PUBKEY> CREATOR = 
			new Parcelable.Creator<XDJA_RSA_PUBKEY>() {
		@Override
		public XDJA_RSA_PUBKEY createFromParcel(Parcel in) {
			XDJA_RSA_PUBKEY rsa_PUBKEY = new XDJA_RSA_PUBKEY();
			rsa_PUBKEY.bits = in.readInt();
			in.readByteArray(rsa_PUBKEY.m);
			rsa_PUBKEY.e = in.readInt();
			return rsa_PUBKEY;
		}
		
		@Override
		public XDJA_RSA_PUBKEY[] newArray(int size) {
			return new XDJA_RSA_PUBKEY[size];
		}
	};
	
}
