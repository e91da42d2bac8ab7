/*
 * Draws one candidate phone number as a single line of white text, prefixed with its one-based
 * rank.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DigitNBestView extends LinearLayout {

  private TextView mPhoneNumber = null;
  private int mIndex = 0;
  
  public DigitNBestView(Context context, String number, int index) {
    super(context);
    mIndex = index;

    setOrientation(VERTICAL);
    setPadding(0, 10, 10, 10);

    mPhoneNumber = new TextView(context);
    mPhoneNumber.setPadding(10, 0, 0, 0);
    mPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    mPhoneNumber.setTextColor(Color.WHITE);
    // The index is zero-based, so index 2 with number 5551234 shows as "3. 5551234".
    mPhoneNumber.setText(String.format("%d. %s", mIndex+1, number));
    mPhoneNumber.setGravity(Gravity.CENTER_VERTICAL);
    addView(mPhoneNumber, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }
  
  /**
   * Replaces the whole text, so the rank prefix that the constructor set is lost.
   */
  public void setPhoneNumber(String number) {
    mPhoneNumber.setText(number);
  }
}
