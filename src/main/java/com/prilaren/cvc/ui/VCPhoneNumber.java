/*
 * Holds one phone number with its type, display label and primary flag, and moves it across a
 * Parcel as two arrays. Equality rests on the id inherited from VCBase, which VCContact relies on
 * when it drops duplicates.
 */
package com.prilaren.cvc.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.prilaren.cvc.enums.PhoneType;

/**
 * 相簿中顯示電話號碼的資料結構。
 *
 */
public class VCPhoneNumber extends VCBase implements Parcelable {

	public static final Parcelable.Creator<VCPhoneNumber> CREATOR =
			new Parcelable.Creator<VCPhoneNumber>() {

				public VCPhoneNumber createFromParcel(Parcel in) {
					return new VCPhoneNumber(in);
				}

				public VCPhoneNumber[] newArray(int size) {
					return new VCPhoneNumber[size];
				}

			};

	/**
	 * Starts as PT_NONE, which VCContact's sort places after typed numbers.
	 */
	private int mType = PhoneType.PT_NONE;

	private String mNumber = "";

	private String mTypeText = "";

	private boolean mIsPrimary;

	public VCPhoneNumber() {

	}

	public int describeContents() {
		return 0;
	}

	public boolean equals(Object o) {
		if (super.equals(o)) return true;
		if (o == null || !(o instanceof VCPhoneNumber)) return false;

		VCPhoneNumber other = (VCPhoneNumber) o;

		// Two distinct objects with the same id are equal even if their number or type differ; two
		// objects whose ids were never set both hold 0 and also match.
		if (mID == other.mID) return true;

		return false;
	}

	/**
	 * 取得此電話號碼。
	 * @return 返回此電話號碼。
	 */
	public String getNumber() {
		return mNumber;
	}

	/**
	 * 取得此電話號碼型別。
	 * @return 返回此電話號碼型別。
	 */
	public int getType() {
		return mType;
	}

	/**
	 * 取得此電話號碼的文字顯示。
	 * @return 返回此電話號碼的文字顯示。
	 */
	public String getTypeText() {
		return mTypeText;
	}

	/**
	 * 取得此電話號碼是否為通訊錄設定的主要電話號碼。
	 * @return true 表示這是通訊錄設定的主要電話號碼，反之則為次要電話號碼。
	 */
	public boolean isPrimary() {
		return mIsPrimary;
	}

	/**
	 * 設定此電話號碼。
	 * @param number 欲設定的電話號碼。
	 */
	public void setNumber(String number) {
		mNumber = number;
	}

	/**
	 * 設定此電話號碼為通訊錄設定的主要電話號碼。
	 * @param isPrimary true 表示這是通訊錄設定的主要電話號碼，反之則為次要電話號碼。
	 */
	public void setPrimary(boolean isPrimary) {
		mIsPrimary = isPrimary;
	}

	/**
	 * 設定此電話號碼型別。
	 * @param type 欲設定的電話號碼型別。
	 */
	public void setType(int type) {
		mType = type;
	}

	/**
	 * 設定此電話號碼的文字顯示。
	 * @param text 欲設定的文字顯示。
	 */
	public void setTypeText(String text) {
		mTypeText = text;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The ints go as one array of type, id and primary flag (1 or 0), and the strings as
		// number then label; the Parcel constructor must read them back in this same order.
		dest.writeIntArray(new int[] {mType, getID(), mIsPrimary ? 1 : 0});
		dest.writeStringArray(new String[] {mNumber, mTypeText});
	}

	private VCPhoneNumber(Parcel in) {
		int[] ints = in.createIntArray();

		mType = ints[0];
		super.setID(ints[1]);
		// Any nonzero value reads back as primary.
		mIsPrimary = ints[2] != 0;

		String[] strs = in.createStringArray();
		mNumber = strs[0];
		mTypeText = strs[1];
	}
}
