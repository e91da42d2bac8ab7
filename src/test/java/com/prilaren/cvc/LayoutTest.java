/*
 * Inflates each listed layout in a plain activity and checks that every id the code casts resolves
 * to a view of the expected class. A renamed id, a removed view or a changed widget type fails
 * here, and the message names the layout. LAYOUTS holds one row per layout: the layout id first,
 * then pairs of view id and class. After the loop, the main layout is inflated again to check two
 * relations the activity relies on: the progress bar has a progress drawable to colour, and the
 * command text sits directly inside its scroll view.
 */
package com.prilaren.cvc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaren.VocabSetting.SpinnerEx;
import com.prilaren.cvc.ui.FmtTextView;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
	// each layout, then pairs of an id from R.java and the type the code casts its view to
	private static final Object[][] LAYOUTS = {
		{R.layout.main, R.id.BTN_RESTART, ImageButton.class, R.id.LIST, ListView.class, R.id.NBEST_LIST, ListView.class,
			R.id.DIGIT_LIST, ListView.class, R.id.MPHONE_LIST, ListView.class, R.id.PROGRESS, ProgressBar.class,
			R.id.TEXT_COMMAND, FmtTextView.class, R.id.TEXT_MESSAGE, TextView.class, R.id.COMMAND_SCROLL, ScrollView.class},
		{R.layout.find_contact_row, R.id.CONTACT_ROOT, LinearLayout.class, R.id.CONTACT_IMAGE, ImageView.class, R.id.CONTACT_NAME, TextView.class},
		{R.layout.photo_column, R.id.title_order, TextView.class, R.id.contact_name, TextView.class, R.id.contact_phone, TextView.class,
			R.id.photo, ImageView.class},
		{R.layout.setting_main, android.R.id.list, ListView.class},
		{R.layout.page_voicetag, R.id.spinCategory, SpinnerEx.class, R.id.listVoiceTag, ListView.class, R.id.emptyView, TextView.class},
		{R.layout.page_digitset, R.id.spinDigitSetLen01, SpinnerEx.class, R.id.spinDigitSetLen02, SpinnerEx.class,
			R.id.spinDigitSetLen03, SpinnerEx.class, R.id.spinDigitSetLen04, SpinnerEx.class,
			R.id.digitSet_noConstraint, CheckBox.class, R.id.digitset_temp01, TextView.class},
		{R.layout.page_digittrain, R.id.listDigitTrain, ListView.class, R.id.btnDigitTrain, Button.class, R.id.btnDelDigitModel, Button.class,
			R.id.useDigitModel, CheckBox.class, R.id.digitTrain_trainNum, TextView.class, R.id.digitTrain_temp01, TextView.class},
		{R.layout.page_langset, R.id.textCurLang, TextView.class, R.id.listLangSet, ListView.class},
		{R.layout.page_advset, R.id.spinAdvSetSens, Spinner.class, R.id.listBkRes, ListView.class,
			R.id.advset_temp01, TextView.class, R.id.advset_temp04, TextView.class},
	};

	@Test
	public void layoutsInflateWithTheIdsAndViewTypesTheCodeCastsTo() {
		// A bare Activity supplies a themed context; layouts are inflated with a null parent, so
		// none is attached to the activity.
		Activity act = Robolectric.buildActivity(Activity.class).create().get();
		// Each row is layout id followed by id and class pairs, read from index 1 in steps of 2,
		// so every row must have odd length.
		for (Object[] l : LAYOUTS) {
			View root = LayoutInflater.from(act).inflate((Integer) l[0], null);
			for (int i = 1; i < l.length; i += 2) {
				// A missing id gives null, and isInstance(null) is false, so a missing view fails
				// the same way as a wrong type.
				View v = root.findViewById((Integer) l[i]);
				// The failure message gives the layout's resource name and the raw number of the
				// failing view id.
				assertTrue(act.getResources().getResourceName((Integer) l[0]) + " " + l[i], ((Class<?>) l[i + 1]).isInstance(v));
			}
		}
		// main is inflated again here for checks that go beyond view types.
		View main = LayoutInflater.from(act).inflate(R.layout.main, null);
		// the activity colours the bar's progress drawable and scrolls the command text
		assertNotNull(((ProgressBar) main.findViewById(R.id.PROGRESS)).getProgressDrawable());
		// The scroll view must be the text view's direct parent; any wrapper between them fails
		// this check.
		assertSame(main.findViewById(R.id.COMMAND_SCROLL), main.findViewById(R.id.TEXT_COMMAND).getParent());
	}
}
