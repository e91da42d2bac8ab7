package com.prilaren.cvc.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.prilaren.cvc.enums.PhoneType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Contact 的資料結構。
 *
 */
public class VCContact extends VCBase implements Parcelable {

	public static final Parcelable.Creator<VCContact> CREATOR =
			new Parcelable.Creator<VCContact>() {

				public VCContact createFromParcel(Parcel in) {
					return new VCContact(in);
				}

				public VCContact[] newArray(int size) {
					return new VCContact[size];
				}

			};

	private int mDatabaseID = 0;

	private int mRequestPhoneType = 0;

	private String mName = "";
	private ArrayList<VCPhoneNumber> mItems = new ArrayList<VCPhoneNumber>();

	private class VCPhoneNumberComparator implements Comparator<VCPhoneNumber> {

		public int compare(VCPhoneNumber object1, VCPhoneNumber object2) {
			if ((object1.getType() == PhoneType.PT_NONE) && (object2.getType() != PhoneType.PT_NONE)) {
				return 1; // 1 stands for o1 goes after o2
			}
			else if ((object1.getType() != PhoneType.PT_NONE) && (object2.getType() == PhoneType.PT_NONE)) {
				return -1; // -1 stands for o1 goes before o2
			}
			else{
				if (object1.isPrimary() && !object2.isPrimary()) {
					return -1;
				}else if (object2.isPrimary() && !object1.isPrimary()) {
					return 1;
				}
				int comp = 0;
				if (object1.getType() < object2.getType()) {
					comp = -1;
				}
				else if (object1.getType() > object2.getType())
					comp = 1;
				return comp;
			}
		}
	}

	public VCContact() {

	}

	/**
	 * 將電話號碼加入至此 Object 中。
	 * @param phone 欲加入至此 Object 的電話號碼。<br/>
	 */
	public void addPhone(VCPhoneNumber phone) {
		if (!mItems.contains(phone))
			mItems.add(phone);
	}

	/**
	 * 清除所有已存在此 Object 的電話號碼。
	 */
	public void clearPhones() {
		mItems.clear();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * 查詢 Contact Database
	 * @return 返回在 Contact Database 中的 ID。
	 */
	public int getDatabaseID() {
		return mDatabaseID;
	}

	/**
	 * 取得此名片的名稱。
	 * @return 返回此名片的名稱。
	 */
	public String getName() {
		return mName;
	}

	/**
	 * 取得指定編號的電話號碼。
	 * @param index 指定編號。<br />
	 * @return 返回指定編號的電話號碼。<br />
	 * 如果電話號碼編號超過所有電話號碼總量，會返回 null。
	 */
	public VCPhoneNumber getPhone(int index) {
		if (index < 0 || index >= mItems.size()) return null;
		return mItems.get(index);
	}

	/**
	 * 取得所有電話號碼總量。
	 * @return 返回所有電話號碼總量。
	 */
	public int getPhoneCount() {
		return mItems.size();
	}

	/**
	 * 取得主要的電話號碼，如有設定 Type 為 isPrimary = true 的電話號碼會第一個返回。
	 * @return 返回主要電話號碼。<br />
	 * 如果這個名片沒有電話號碼，會返回 null。
	 */
	public VCPhoneNumber getPrimaryPhone() {
		if (mItems.size() == 0) return null;
		VCPhoneNumber phone = null;

		sortPhoneNumber();
		if (mItems.size() != 0)
			phone = mItems.get(0);
		return phone;
	}

	/**
	 * 取得 Phone Type。
	 * @return 返回 Phone Type。
	 */
	public int getRequestPhoneType() {
		return mRequestPhoneType;
	}

	/**
	 * 設定在 Contact Database 中的 ID。
	 * @param id 欲設定的 ID。
	 */
	public void setDatabaseID(int id) {
		mDatabaseID = id;
	}

	/**
	 * 設定此名片的名稱。
	 * @param name 名稱。
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * 設定 Phone Type。
	 * @param type Phone Type。
	 */
	public void setRequestPhoneType(int type) {
		mRequestPhoneType = type;
	}

	/**
	 * 排序電話號碼。
	 */
	public void sortPhoneNumber() {
		VCPhoneNumber[] phones = mItems.toArray(new VCPhoneNumber[mItems.size()]);

		Arrays.sort(phones, new VCPhoneNumberComparator());
		mItems.clear();
		for (int i = 0; i < phones.length; i++) {
			if (mItems.contains(phones[i]))
				continue;
			mItems.add(phones[i]);
		}
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mDatabaseID);
		dest.writeInt(getID());
		dest.writeInt(mRequestPhoneType);
		dest.writeString(mName);
		dest.writeTypedList(mItems);
	}

	private VCContact(Parcel in) {
		mDatabaseID = in.readInt();
		super.setID(in.readInt());
		mRequestPhoneType = in.readInt();
		mName = in.readString();
		mItems = in.createTypedArrayList(VCPhoneNumber.CREATOR);
	}
}
