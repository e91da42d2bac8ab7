/*
 * Walks the settings list, the contact voice tag page and the digit trainer through the Phone
 * helper. Results are checked in list contents, in the trained-tag query, in played audio, in
 * stored dynamic values and in how the voice dialog answers afterwards. Every test builds its own
 * Phone, which tearDown closes. texts flattens a ListView into its row strings for list
 * comparisons. modelLoaded scans Robolectric's captured log under tag "CVC" for the digit model
 * file line. Microphone.say is always called before the recording that uses the words it is given.
 */
package com.prilaren.VocabSetting;

import static com.prilaren.VocabSetting.Phone.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaren.cvc.R;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.stubs.Microphone;
import com.prilaren.stubs.MusicPlayer;
import com.prilaren.utility.ChkTxtListTwoLineView;
import com.prilaren.utility.DBObjListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// Issue 10: the settings list, the voice tags and the digit trainer, as the user reaches them from the main screen
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
	/**
	 * Null until a test builds it, so tearDown skips close() when construction never happened.
	 */
	private Phone m_oPhone;

	@After
	public void tearDown() {
		if (m_oPhone != null)
			m_oPhone.close();
	}

	/**
	 * Rows that are Strings are taken as they are; any other row is read as the command of the
	 * DBObjListAdapter item, so such a list must use that adapter.
	 */
	private static ArrayList<String> texts(ListView oList) {
		ArrayList<String> al = new ArrayList<>();
		for (int i = 0; i < oList.getCount(); i++) {
			Object o = oList.getItemAtPosition(i);
			al.add(o instanceof String ? (String) o : ((DBObjListAdapter) oList.getAdapter()).getItem(i).command);
		}
		return al;
	}

	/**
	 * The message match is exact, so modelLoaded("null") looks for the line whose file part is the
	 * text null.
	 */
	private static boolean modelLoaded(String sFile) {
		return ShadowLog.getLogsForTag("CVC").stream().anyMatch(l -> l.msg.equals("Digit model file : " + sFile));
	}

	@Test
	public void theSettingsListOffersThePagesOfThisPhoneAndTheMusicPageItsCategories() throws Exception {
		MusicPlayer.bind(RuntimeEnvironment.getApplication());
		m_oPhone = new Phone();
		m_oPhone.menu("Settings");
		ListView oList = ((VocabSetting) m_oPhone.opened()).getListView();

		// The digit pages, as the digit-dial command exists; the language page, as there are two languages
		assertEquals(Arrays.asList("Contacts", "Applications", "Music", "Digit training", "Digit length", "Language",
				"Advanced"), texts(oList));
		// Row 5 is Language, and its view must be enabled, not merely listed.
		assertTrue(oList.getChildAt(5).isEnabled());
		// Row 2 is Music; choosing category 1 in its spinner should list the two titles asserted
		// below.
		Phone.tap(oList, 2);
		VoiceTagPage oMusic = m_oPhone.opened();
		((Spinner) oMusic.findViewById(R.id.spinCategory)).setSelection(1);
		// Idling lets the category selection refill the list before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Blue Sky", "Night Drive"), texts((ListView) oMusic.findViewById(R.id.listVoiceTag)));
	}

	@Test
	public void aContactsNameIsSpokenAndItsVoiceTagRecordedFromTwoEqualUtterancesPlayedAndDeleted() throws Exception {
		m_oPhone = new Phone();
		ListView oList = (ListView) m_oPhone.page("Contacts").findViewById(R.id.listVoiceTag);
		DBObjListAdapter oAdp = (DBObjListAdapter) oList.getAdapter();
		// The row index is looked up by name once and reused for every tap and adapter read below.
		int iRow = Phone.row(oList, "Mark Chen");

		Phone.tap(oList, iRow);
		Phone.press("Play name");
		m_oPhone.await(() -> m_oPhone.heard("Mark Chen"));

		// Two equal words give the two utterances a recording needs; the disagreeing pair in a
		// later test makes no tag.
		Microphone.say("Marky", "Marky");
		Phone.tap(oList, iRow);
		Phone.press("Record voice tag");
		// Recording finishes asynchronously, so the test waits for the adapter to mark the row
		// trained before it queries.
		m_oPhone.await(() -> oAdp.getTrained(iRow));
		Cursor c = m_oPhone.m_oApp.getContentResolver().query(Phone.TRAINED, null, null, null, null);
		assertTrue(c.moveToFirst());
		// The first trained row must belong to this contact's object id.
		assertEquals(oAdp.getItem(iRow).objectID, c.getInt(c.getColumnIndex("object_id")));
		// The blob length sets how much audio the playback below must produce.
		int iGsm = c.getBlob(c.getColumnIndex("voice_data")).length;
		c.close();
		// Its GSM recording is played: 33 bytes a frame of 160 samples at 8 kHz, played at 16 kHz
		long lPlayed = m_oPhone.played();
		Phone.tap(oList, iRow);
		Phone.press("Play voice tag");
		// Played samples are counted from before the press. A 3300-byte recording is 100 frames,
		// so at least 32000 more samples must be played.
		m_oPhone.await(() -> m_oPhone.played() - lPlayed >= iGsm / 33 * 320);

		Phone.tap(oList, iRow);
		Phone.press("Delete voice tag");
		// Deleting takes effect at once, so the row and the tag count are checked without waiting.
		assertFalse(oAdp.getTrained(iRow));
		assertEquals(0, m_oPhone.tags());
	}

	@Test
	public void aVoiceTagRecordedOnThePageCallsItsContactBackInTheDialogSayingTheRecordingForTheName() throws Exception {
		m_oPhone = new Phone();
		// The tag is the word skipper, so the dialog must map that word back to Mark Chen.
		m_oPhone.recordTag("Mark Chen", "skipper");

		Intent oConfirm = m_oPhone.say("call skipper");
		assertEquals(VCState.VC_STATE_CONFIRM_CALL_SPEECH, state(oConfirm));
		assertEquals("Mark Chen", oConfirm.getStringExtra(VCAction.ExtraName.EXTRA_NAME_CONTACT_NAME));
		m_oPhone.say("yes");
		// Saying yes leads to a started activity, and the test waits for it before reading its
		// data.
		m_oPhone.await(() -> shadowOf(m_oPhone.m_oApp).peekNextStartedActivity() != null);
		assertEquals("tel:0933222111", shadowOf(m_oPhone.m_oApp).getNextStartedActivity().getDataString());
		// Mark Chen must not have been heard spoken during this call by tag.
		assertFalse(m_oPhone.heard("Mark Chen"));
	}

	@Test
	public void twoUtterancesThatDisagreeOrNoUtteranceMakeNoVoiceTag() throws Exception {
		m_oPhone = new Phone();
		ListView oList = (ListView) m_oPhone.page("Contacts").findViewById(R.id.listVoiceTag);
		int iRow = Phone.row(oList, "Mark Chen");

		// Two different words make the two utterances disagree.
		Microphone.say("Marky", "Mary Jones");
		Phone.tap(oList, iRow);
		Phone.press("Record voice tag");
		m_oPhone.await(() -> Phone.showing("The voice tag could not be made. Please try again."));
		// The error dialog must close before the next attempt, so the next message check sees the
		// new dialog.
		m_oPhone.await(() -> Phone.dialog() == null);
		// Called with no words, so the second attempt has nothing to hear.
		Microphone.say();
		Phone.tap(oList, iRow);
		Phone.press("Record voice tag");
		m_oPhone.await(() -> Phone.showing("Nothing was heard."));
		assertFalse(((DBObjListAdapter) oList.getAdapter()).getTrained(iRow));
		assertEquals(0, m_oPhone.tags());
	}

	@Test
	public void onlyTheNamesSelectedOnThePageAreRecognisedBackInTheDialog() throws Exception {
		m_oPhone = new Phone();
		VoiceTagPage oPage = m_oPhone.page("Contacts");
		ListView oList = (ListView) oPage.findViewById(R.id.listVoiceTag);

		// clickMenuItem returns true only if menu item 6 is handled, and that must happen before
		// the row check boxes are used.
		assertTrue(shadowOf(oPage).clickMenuItem(6));
		((ChkTxtListTwoLineView) oList.getChildAt(Phone.row(oList, "Mark Chen"))).getCheckBox().performClick();
		m_oPhone.back();
		m_oPhone.back();

		// Anna Lee, left unchecked, is asked again; Mark Chen, checked, reaches confirmation.
		assertEquals(VCState.VC_STATE_SAY_AGAIN, state(m_oPhone.say("call Anna Lee")));
		assertEquals(VCState.VC_STATE_CONFIRM_CALL_SPEECH, state(m_oPhone.say("call Mark Chen")));
	}

	@Test
	public void everyDigitLineRecordedHeardBackAndKeptBuildsTheModelDigitDialUses() throws Exception {
		m_oPhone = new Phone();
		DigitTrainPage oPage = m_oPhone.page("Digit training");
		// trainDigits returns the four lines it trained, in order.
		assertEquals(Arrays.asList("1 2 3 4 5", "6 7 8 9 0", "0 9 8 7 6", "5 4 3 2 1"), m_oPhone.trainDigits(oPage));
		CheckBox oUse = (CheckBox) oPage.findViewById(R.id.useDigitModel);
		// Once all four lines exist, the use box is both enabled and already checked.
		assertTrue(oUse.isEnabled() && oUse.isChecked());
		assertEquals("4/4", ((TextView) oPage.findViewById(R.id.digitTrain_trainNum)).getText().toString());

		// Settings closes before the model is built
		m_oPhone.back();
		m_oPhone.back();
		File oModel = m_oPhone.digitModel();
		// The stored model path must equal the file the Phone found.
		assertEquals(oModel.getPath(), m_oPhone.dynamic("AdaptModelFile"));

		assertEquals(VCState.VC_STATE_DIGIT_SPEECH, state(m_oPhone.say("digit dial")));
		Intent oNumber = m_oPhone.say("5 5 5 1 2 3 4");
		assertEquals("5551234", oNumber.getStringExtra(VCAction.ExtraName.EXTRA_NAME_STRING_VALUE));
		// The CVC log must name this exact path, which shows digit dial loaded the model.
		assertTrue(modelLoaded(oModel.getPath()));
	}

	@Test
	public void theTrainersBoxDecidesWhetherDigitDialUsesTheModelAndALineOrTheModelIsDeleted() throws Exception {
		m_oPhone = new Phone();
		m_oPhone.trainDigits(m_oPhone.page("Digit training"));
		m_oPhone.back();
		m_oPhone.back();
		m_oPhone.digitModel();
		// Clicking the checked box unchecks it, so digit dial runs without the model.
		m_oPhone.page("Digit training").findViewById(R.id.useDigitModel).performClick();
		m_oPhone.back();
		m_oPhone.back();

		assertEquals(VCState.VC_STATE_DIGIT_SPEECH, state(m_oPhone.say("digit dial")));
		assertEquals(VCState.VC_STATE_DIGIT_CONFIRM_SPEECH, state(m_oPhone.say("5 5 5 1 2 3 4")));
		// The number now goes to the digit confirmation state, and the log names no model file.
		assertTrue(modelLoaded("null"));
		// Cancel returns the dialog to the greeting before the trainer page is opened again.
		assertEquals(VCState.VC_STATE_GREETING, state(m_oPhone.say("cancel")));

		DigitTrainPage oPage = m_oPhone.page("Digit training");
		ListView oLines = (ListView) oPage.findViewById(R.id.listDigitTrain);
		TextView oNum = (TextView) oPage.findViewById(R.id.digitTrain_trainNum);
		// Child 1 is the second line; deleting it removes DigFea_1.0409.acf, lowers the count to
		// 3/4 and disables the use box.
		oLines.showContextMenuForChild(oLines.getChildAt(1));
		Phone.press("Delete recording");
		Phone.press("Yes");
		assertEquals("3/4", oNum.getText().toString());
		assertFalse(m_oPhone.m_oApp.getFileStreamPath("DigFea_1.0409.acf").exists());
		assertFalse(oPage.findViewById(R.id.useDigitModel).isEnabled());
		// Deleting the model also drops the count to 0/4, removes DigFea_0.0409.acf and clears
		// AdaptModelFile to "NULL".
		oPage.findViewById(R.id.btnDelDigitModel).performClick();
		Phone.press("Yes");
		assertEquals("0/4", oNum.getText().toString());
		assertFalse(m_oPhone.m_oApp.getFileStreamPath("DigFea_0.0409.acf").exists());
		assertEquals("NULL", m_oPhone.dynamic("AdaptModelFile"));
	}
}
