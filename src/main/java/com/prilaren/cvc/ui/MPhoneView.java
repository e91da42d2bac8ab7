/*
 * Shows one VCPhoneNumber as a vertical pair of 20sp labels: its type text in white and, when
 * present, its number right-aligned in light grey. It keeps the entry's id, number and type for
 * callers.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MPhoneView extends LinearLayout {

	private int mPhoneId = -1;
	private TextView mType = null;
	private TextView mNumber = null;
	private String mPhoneNumber = "";
	private int mPhoneType = -1;
	
	
	public MPhoneView(Context context, VCPhoneNumber number) {
		super(context);
		
		// These values are read once here, and the getters return them as read.
		mPhoneId = number.getID();
		mPhoneNumber = number.getNumber();
		mPhoneType = number.getType();
		
		setOrientation(VERTICAL);
		// The left padding is zero because the type label adds its own 10 px on the left.
		setPadding(0, 10, 10, 10);
		
		mType = new TextView(context);
		mType.setPadding(10, 0, 0, 0);
		mType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mType.setTextColor(Color.WHITE);
		mType.setText(String.format("%s", number.getTypeText()));
		mType.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams layout1 =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
		addView(mType, layout1);
		
		// Without a number, only the type label is added and mNumber stays null.
		if(number.getNumber() != null) {
			mNumber = new TextView(context);
			mNumber.setPadding(0, 0, 0, 0);
			mNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			mNumber.setTextColor(Color.rgb(219, 219, 219));
			mNumber.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			mNumber.setText(number.getNumber());
			LinearLayout.LayoutParams layout2 =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
			addView(mNumber, layout2);
		}		
	}
	
	/**
	 * Can return null when the source had no number, despite the empty-string default.
	 */
	public String getNumber() {
		return mPhoneNumber;
	}
	
	public int getPhoneId() {
		return mPhoneId;
	}
	
	public int getPhoneType() {
		return mPhoneType;
	}
}
