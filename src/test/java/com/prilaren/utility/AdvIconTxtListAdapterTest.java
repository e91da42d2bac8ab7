/*
 * Checks that AdvIconTxtListAdapter keeps its row state straight under Robolectric. One test
 * checks that a reused row view drops a changed title colour. The other checks that a text change
 * still reaches observers at RefreshUI when a row is drawn in between. Each test builds its own
 * adapter through adapter().
 */
package com.prilaren.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The backup and restore list of the settings' Advanced page
@RunWith(RobolectricTestRunner.class)
public class AdvIconTxtListAdapterTest {
	/**
	 * View id under which both tests find the title TextView inside a row's view.
	 */
	private static final int ID_TIT = 11;

	/**
	 * Builds a fresh adapter on the application context with items 0 and 1, then calls RefreshUI
	 * once after the adds.
	 */
	private static AdvIconTxtListAdapter adapter() {
		Context oCtx = RuntimeEnvironment.getApplication();
		AdvIconTxtListAdapter oAdp = new AdvIconTxtListAdapter(oCtx);
		oAdp.AddItem(0, "Back up", "Save voice tags", null);
		oAdp.AddItem(1, "Restore", "Load voice tags", null);
		oAdp.RefreshUI();
		return oAdp;
	}

	@Test
	public void aRecycledRowDrawsAnItemOfDefaultColourInTheDefaultColour() {
		AdvIconTxtListAdapter oAdp = adapter();
		// Row 1 is never recoloured, so the title colour of its freshly built view is the
		// baseline.
		int iDefault = ((TextView) oAdp.getView(1, null, null).findViewById(ID_TIT)).getCurrentTextColor();
		oAdp.SetItemTextColor(0, true, Color.RED);

		View oRow = oAdp.getView(0, null, null);
		// Row 0's red view is passed as the recycled view for row 1, whose title must come back in
		// the baseline colour, not red.
		assertEquals(iDefault, ((TextView) oAdp.getView(1, oRow, null).findViewById(ID_TIT)).getCurrentTextColor());
	}

	@Test
	public void aChangeStaysPendingForRefreshUIWhenARowIsDrawnMeanwhile() {
		AdvIconTxtListAdapter oAdp = adapter();
		final boolean[] abChanged = { false };
		oAdp.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				abChanged[0] = true;
			}
		});
		oAdp.SetItemText(0, false, "Saved today");
		// Drawing another row between the change and RefreshUI must not use up the pending change
		// notification.
		oAdp.getView(1, null, null);
		oAdp.RefreshUI();
		assertTrue(abChanged[0]);
	}
}
