package com.prilaren.utility;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * DrawableRes builds in code the drawables the utility views use, so they need no Context.
 */
public class DrawableRes {
	public static enum TResID {
		/**
		 * Light highlight behind the recorder's message; black text on it reads.
		 */
		EResID_LstHilightRec
	}

	public static Drawable getDrawable(TResID id)
	{
		GradientDrawable d = null;
		switch(id) {
		case EResID_LstHilightRec:
			d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { 0xFFFFFFFF, 0xFFFFF2C0 });
			d.setCornerRadius(6);
			d.setStroke(1, 0xFFC8B070);
			break;
		}
		return d;
	}
}
