/*
 * Inflates the photo row layout into itself and fills in its order label, title, subtitle and
 * image. It keeps the subtitle and a phone id so callers can read them back later.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.cvc.R;
import com.prilaren.utility.Log;

public class NBestPhotoView extends LinearLayout {
	private String mPhoneNumber;
	private int mPhoneId;

	public NBestPhotoView(Context context, int order, int phoneId, String titleText, String primaryText, Drawable drawable) {
		super(context);
		mPhoneId = phoneId;
		mPhoneNumber = primaryText;
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.photo_column, this);

		try {
			String orderText;

			// A negative order shows a blank label; otherwise order 0 shows "1. ".
			if (order < 0)
				orderText = " ";
			else
				orderText = String.valueOf(order + 1) + ". ";
			((TextView) v.findViewById(R.id.title_order)).setText(orderText);
			((TextView) v.findViewById(R.id.contact_name)).setText(titleText);
			// A subtitle of zero or one char hides the field. A null subtitle throws here, and the
			// exception is caught and logged, so the rest of the setup is skipped.
			if (mPhoneNumber.length() > 1)
				((TextView) v.findViewById(R.id.contact_phone)).setText(mPhoneNumber);
			else
				((TextView) v.findViewById(R.id.contact_phone)).setVisibility(View.GONE);

			if (drawable != null)
				((ImageView) v.findViewById(R.id.photo)).setImageDrawable(drawable);
		} catch (Exception e) {
			Log.e("PhotoColView", e);
		}

	}

	public String getNumber() {
		return mPhoneNumber;
	}

	public int getPhoneId() {
		return mPhoneId;
	}
}
