/*
 * Draws a contact row in code: a white name line prefixed with index + 1 and, if the contact has
 * numbers, a smaller right-aligned line of phone-type labels. That line lists the first number of
 * each type after sorting. setName replaces the name but keeps the same numbered prefix.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.cvc.enums.PhoneType;

public class NBestView extends LinearLayout {
	/**
	 * Kept so that setName can rebuild the same numbered prefix.
	 */
	private int mIndex = 0;
	private TextView mName = null, mPhones = null;

	public NBestView(Context context, VCContact contact, int index) {
		super(context);

		mIndex = index;
		this.setOrientation(VERTICAL);
		this.setPadding(0, 10, 10, 10);

		mName = new TextView(context);
		mName.setPadding(10, 0, 0, 0);
		mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mName.setTextColor(Color.WHITE);
		mName.setText(String.format("%d. %s", mIndex + 1, contact.getName()));
		mName.setGravity(Gravity.CENTER_VERTICAL);
		this.addView(mName, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// With no numbers, mPhones stays null and only the name line is added.
		if (contact.getPhoneCount() != 0) {
			StringBuffer temp = new StringBuffer();
			int homeCount = 0, workCount = 0, mobileCount = 0, otherCount = 0;

			// Sorting also drops duplicate numbers and reorders the contact's own list, so later
			// getPhone calls on the contact see the new order.
			contact.sortPhoneNumber();
			mPhones = new TextView(context);
			mPhones.setPadding(0, 0, 0, 0);
			mPhones.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mPhones.setTextColor(Color.rgb(219, 219, 219));
			mPhones.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			for (int i = 0; i < contact.getPhoneCount(); i++) {
				VCPhoneNumber phone = contact.getPhone(i);
				boolean skip = false;

				// Only the first number of each phone type is listed
				switch (phone.getType()) {
				case PhoneType.PT_HOME:
					homeCount++;
					if (homeCount > 1)
						skip = true;
					break;
				case PhoneType.PT_WORK:
					workCount++;
					if (workCount > 1)
						skip = true;
					break;
				case PhoneType.PT_MOBILE:
					mobileCount++;
					if (mobileCount > 1)
						skip = true;
					break;
				case PhoneType.PT_OTHER:
					otherCount++;
					if (otherCount > 1)
						skip = true;
					break;
				}

				if (skip)
					continue;
				// The first number always brings its type count to 1, so the label text never
				// starts with ". ".
				if (i == 0)
					temp.append(phone.getTypeText());
				else
					temp.append(String.format(". %s", phone.getTypeText()));
			}

			mPhones.setText(temp.toString());
			this.addView(mPhones, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void setName(String name) {
		mName.setText(String.format("%d. %s", mIndex + 1, name));
	}
}
