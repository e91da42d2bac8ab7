/*
 * Checks how FmtTextView lays out and draws its marked-up text by recording the drawText calls on
 * a Canvas subclass instead of rendering. drawn joins the trimmed, non-blank texts with '|'. view
 * builds a 300-wide view whose paint gives every character a width of 10, so wrapping can be
 * predicted. Each test sets the text and idles the main looper so work the view posted runs before
 * drawing.
 */
package com.prilaren.cvc.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextPaint;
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
				// Whitespace-only pieces are skipped, so only visible text enters the result.
				if (text.trim().length() > 0)
					sb.append(text.trim()).append('|');
			}
		});
		return sb.toString();
	}

	// A view 300 wide whose paint gives each character 10 (the tests' default graphics measure no text)
	private static FmtTextView view(String sTxt) {
		// Each character measures 10, so a 300-wide line holds 30 characters. getTextBounds
		// agrees: 5 characters give a box 50 wide.
		final TextPaint oPaint = new TextPaint() {
			@Override
			public int getTextWidths(String text, float[] widths) {
				java.util.Arrays.fill(widths, 0, text.length(), 10);
				return text.length();
			}

			@Override
			public void getTextBounds(String text, int start, int end, Rect bounds) {
				bounds.set(0, 0, 10 * (end - start), 10);
			}
		};
		FmtTextView v = new FmtTextView(RuntimeEnvironment.getApplication()) {
			@Override
			public TextPaint getPaint() {
				return oPaint;
			}
		};
		// Laid out before the text is set, so the view knows its width when it formats.
		v.layout(0, 0, 300, 1000);
		v.setFormateText(sTxt);
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	@Test
	public void hiddenItemsDropOutAndTheOthersNumberOn() {
		// Uses the default paint with a 1000-wide view.
		FmtTextView v = new FmtTextView(RuntimeEnvironment.getApplication());
		v.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		v.layout(0, 0, 1000, 1000);
		v.setFormateText("Say:/dCall/hdPlay/dHelp");
		shadowOf(Looper.getMainLooper()).idle();
		// Items are numbered with two digits. The "/hd" item, Play, is shown as 02 while hideable
		// items are visible.
		assertEquals("03.  Help|02.  Play|01.  Call|Say:|", drawn(v));

		// After hiding, Help moves from 03 to 02. No idle runs between the change and the draw.
		v.setShowHideableItem(false);
		assertEquals("02.  Help|01.  Call|Say:|", drawn(v));
	}

	@Test
	public void aLineWithNoBreakCharacterWrapsAtItsOverflowAndGoesOnWithTheRest() {
		// The line has 50 characters with no break character, or 500 wide at 10 each, so it must
		// wrap into two lines. Because the view draws the last line first, asLine[1] + asLine[0]
		// restores the text.
		String sTxt = "0123456789ABCDEFGHIJ0123456789ABCDEFGHIJ0123456789";
		String[] asLine = drawn(view(sTxt)).split("\\|");
		assertEquals(2, asLine.length);
		assertEquals(sTxt, asLine[1] + asLine[0]);
	}

	@Test
	public void aLineStartingWithAHighlightDrawsThatPieceHighlighted() {
		final StringBuilder sb = new StringBuilder();
		// Only "Call", the piece between the "/m" marks, may be drawn in yellow; " name" is drawn
		// in another color.
		view("/mCall/m name").draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (paint.getColor() == Color.YELLOW)
					sb.append(text.trim()).append('|');
			}
		});
		assertEquals("Call|", sb.toString());
	}
}
