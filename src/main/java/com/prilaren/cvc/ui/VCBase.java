/*
 * Shared base that holds an int id and an icon with plain getters and setters, extended by
 * contacts and phone numbers.
 */
package com.prilaren.cvc.ui;

import android.graphics.drawable.Drawable;

/**
 * 基礎類別。同時提供 VCContact 與 VCPhoneNumber。
 *
 */
public class VCBase
{
	protected int mID;

	protected Drawable mIcon;

	public int getID() {
		return mID;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setID(int id) {
		mID = id;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}
}
