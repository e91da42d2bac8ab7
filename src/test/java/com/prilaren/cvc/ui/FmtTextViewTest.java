package com.prilaren.cvc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FmtTextViewTest {
	// The texts the view draws, in drawing order (last line first)
	private static String drawn(FmtTextView v) {
		final StringBuilder sb = new StringBuilder();
		v.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (text.trim().length() > 0)
					sb.append(text.trim()).append('|');
			}
		});
		return sb.toString();
	}

	@Test
	public void hiddenItemsDropOutAndTheOthersNumberOn() {
		FmtTextView v = new FmtTextView(RuntimeEnvironment.getApplication());
		v.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		v.layout(0, 0, 1000, 1000);
		v.setFormateText("Say:/dCall/hdPlay/dHelp");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("03.  Help|02.  Play|01.  Call|Say:|", drawn(v));

		v.setShowHideableItem(false);
		assertEquals("02.  Help|01.  Call|Say:|", drawn(v));
	}
}
