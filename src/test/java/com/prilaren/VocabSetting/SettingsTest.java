/*
 * Drives the settings pages through the Phone helper the way a user would, then checks the effect
 * in the voice dialog or in stored values. Each test builds its own Phone in m_oPhone, and
 * tearDown closes it. Pages are opened with page(name) and left with two back() calls, and every
 * test that then speaks to the dialog makes those calls first. backupOrRestore wraps the Advanced
 * page's backup and restore list and returns the toast text. The backup tests edit the written
 * file in place to see how a restore handles a cut-short file or a different contact id.
 */
package com.prilaren.VocabSetting;

import static com.prilaren.VocabSetting.Phone.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaren.cvc.R;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.utility.DBObjListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// Issue 11: digit lengths, sensitivity, backup and restore, as the user reaches them from the main screen
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Null until a test builds it, so tearDown skips close() when a test failed before
	 * construction.
	 */
	private Phone m_oPhone;

	@After
	public void tearDown() {
		if (m_oPhone != null)
			m_oPhone.close();
	}

	/** Backs up to, or restores from, the file chosen on the card (or the one offered); returns the toast. */
	private String backupOrRestore(boolean bBackup, String sFile) throws Exception {
		// Row 0 of listBkRes starts a backup and row 1 a restore; when sFile is given, that file
		// name is pressed in the offered list, otherwise the name already offered is kept.
		AdvSettingPage oAdv = m_oPhone.page("Advanced");
		Phone.tap((ListView) oAdv.findViewById(R.id.listBkRes), bBackup ? 0 : 1);
		if (sFile != null)
			Phone.press(sFile);
		// The toast count is taken before OK so that the wait below ends on this operation's
		// toast, not on one left from an earlier call; with 2 toasts already shown, it waits for a
		// third.
		int n = ShadowToast.shownToastCount();
		Phone.press("OK");
		// The replace prompt is answered only if it appears, as when the backup goes over the
		// old.cvc created in the last test.
		if (Phone.showing("The file exists. Replace it?"))
			Phone.press("Yes");
		m_oPhone.await(() -> ShadowToast.shownToastCount() > n);
		// The first back() leaves the Advanced page and the second leaves the settings list, so
		// callers can speak to the dialog or open another page afterwards.
		m_oPhone.back();
		m_oPhone.back();
		// The latest toast is the one awaited above, such as the "Backed up to ..." message or
		// "Restored.".
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void digitLengthsSetOnThePageAreShownAndHeldToByDigitDial() throws Exception {
		m_oPhone = new Phone();
		DigitSettingPage oPage = m_oPhone.page("Digit length");
		// The three spinner choices must come out as exactly the lengths 7 and 10 that the message
		// check below expects.
		oPage.findViewById(R.id.digitSet_noConstraint).performClick();
		((Spinner) oPage.findViewById(R.id.spinDigitSetLen01)).setSelection(6);
		((Spinner) oPage.findViewById(R.id.spinDigitSetLen02)).setSelection(10);
		((Spinner) oPage.findViewById(R.id.spinDigitSetLen03)).setSelection(0);
		// Idling the main looper delivers the spinners' selection callbacks before the page is
		// left, so the chosen lengths are in place when the dialog runs.
		ShadowLooper.idleMainLooper();
		m_oPhone.back();
		m_oPhone.back();

		assertEquals(VCState.VC_STATE_DIGIT_SPEECH, state(m_oPhone.say("digit dial")));
		assertTrue(((TextView) m_oPhone.top().findViewById(R.id.TEXT_MESSAGE)).getText().toString()
				.endsWith("Number lengths: 7, 10"));
		// An 8-digit string matches neither allowed length, so say returns no intent, while the
		// 7-digit 5551234 is accepted as the number.
		assertNull(m_oPhone.say("5 5 5 1 2 3 4 5"));
		assertEquals("5551234", m_oPhone.say("5 5 5 1 2 3 4").getStringExtra(VCAction.ExtraName.EXTRA_NAME_STRING_VALUE));
	}

	@Test
	public void theAccurateSensitivityRejectsANearMissBackInTheDialog() throws Exception {
		m_oPhone = new Phone();
		((Spinner) m_oPhone.page("Advanced").findViewById(R.id.spinAdvSetSens)).setSelection(2);
		// Idled for the same reason as in the digit length test: the spinner's selection callback
		// has to run before the page is left.
		ShadowLooper.idleMainLooper();
		m_oPhone.back();
		m_oPhone.back();

		// "call mark chan" is 92% like "call mark chen": enough at the shipped normal level (80%), not at accurate (95%)
		assertEquals(VCState.VC_STATE_SAY_AGAIN, state(m_oPhone.say("call Mark Chan")));
		// The exact name still reaches call confirmation, so only the near miss is rejected.
		assertEquals(VCState.VC_STATE_CONFIRM_CALL_SPEECH, state(m_oPhone.say("call Mark Chen")));
	}

	@Test
	public void aBackupOfATrainedVoiceTagAndDigitModelBringsBothBackAfterTheyAreDeleted() throws Exception {
		m_oPhone = new Phone();
		m_oPhone.recordTag("Mark Chen", "Marky");
		m_oPhone.trainDigits(m_oPhone.page("Digit training"));
		m_oPhone.back();
		m_oPhone.back();
		// The trained model's file is captured before the backup so the restore can be checked to
		// point at the same path.
		File oModel = m_oPhone.digitModel();

		// With no file named, the offered name is kept, and the toast reports where the backup
		// went; its file name is reused for the restore.
		String sDone = backupOrRestore(true, null);
		assertTrue(sDone, sDone.startsWith("Backed up to " + Environment.getExternalStorageDirectory()));
		ListView oList = (ListView) m_oPhone.page("Contacts").findViewById(R.id.listVoiceTag);
		Phone.tap(oList, Phone.row(oList, "Mark Chen"));
		Phone.press("Delete voice tag");
		m_oPhone.back();
		m_oPhone.back();
		m_oPhone.page("Digit training").findViewById(R.id.btnDelDigitModel).performClick();
		Phone.press("Yes");
		m_oPhone.back();
		m_oPhone.back();
		// After the tag and the model are deleted, no tags remain and AdaptModelFile reads "NULL",
		// so any values seen after the restore come from the backup.
		assertEquals(0, m_oPhone.tags());
		assertEquals("NULL", m_oPhone.dynamic("AdaptModelFile"));

		// getName drops the message and the directory from the toast text, leaving the bare file
		// name that is pressed in the restore list.
		assertEquals("Restored.", backupOrRestore(false, new File(sDone).getName()));
		assertEquals(oModel.getPath(), m_oPhone.dynamic("AdaptModelFile"));
		assertEquals("1", m_oPhone.dynamic("UseAdaptedModel"));
		// 4/4 shows that all trained digit lines came back along with the model.
		assertEquals("4/4", ((TextView) m_oPhone.page("Digit training").findViewById(R.id.digitTrain_trainNum)).getText().toString());
		m_oPhone.back();
		m_oPhone.back();
		// Calling by the tag's recorded word rather than the contact's name shows that the voice
		// tag itself was restored.
		assertEquals(VCState.VC_STATE_CONFIRM_CALL_SPEECH, state(m_oPhone.say("call Marky")));
	}

	@Test
	public void aRestoreFromABackupCutShortInItsDigitModelFailsAndLeavesTheDeletedModelUnused() throws Exception {
		m_oPhone = new Phone();
		m_oPhone.trainDigits(m_oPhone.page("Digit training"));
		m_oPhone.back();
		m_oPhone.back();
		// The model is requested after settings close and before the backup, in the same order the
		// full backup test uses.
		m_oPhone.digitModel();
		String sDone = backupOrRestore(true, null);
		m_oPhone.page("Digit training").findViewById(R.id.btnDelDigitModel).performClick();
		Phone.press("Yes");
		m_oPhone.back();
		m_oPhone.back();
		// The backup ends with the digit model; a copy of it that stops 16 bytes short
		RandomAccessFile oFile = new RandomAccessFile(sDone.substring("Backed up to ".length()), "rw");
		// Truncating in place keeps the file name, so the restore below picks the same file.
		oFile.setLength(oFile.length() - 16);
		oFile.close();

		assertEquals("Backup or restore failed.", backupOrRestore(false, new File(sDone).getName()));
		// The failed restore must not bring the deleted model back: its path stays "NULL" and use
		// of an adapted model stays off.
		assertEquals("NULL", m_oPhone.dynamic("AdaptModelFile"));
		assertEquals("0", m_oPhone.dynamic("UseAdaptedModel"));
	}

	@Test
	public void aRestoredVoiceTagFindsItsContactByNameWhenTheBackupsObjectIdDiffers() throws Exception {
		m_oPhone = new Phone();
		m_oPhone.recordTag("Mark Chen", "Marky");
		String sDone = backupOrRestore(true, null);
		ListView oList = (ListView) m_oPhone.page("Contacts").findViewById(R.id.listVoiceTag);
		int iRow = Phone.row(oList, "Mark Chen");
		// The contact's id is read before the tag is deleted, so it can be written into the file
		// with a change and compared with the restored row.
		int iId = ((DBObjListAdapter) oList.getAdapter()).getItem(iRow).objectID;
		Phone.tap(oList, iRow);
		Phone.press("Delete voice tag");
		m_oPhone.back();
		m_oPhone.back();
		// As if backed up on a phone where the contact had another id: the only tag's id follows the
		// 64-byte signature, the 30-byte header and the tag's type
		RandomAccessFile oFile = new RandomAccessFile(sDone.substring("Backed up to ".length()), "rw");
		oFile.seek(98);
		// 98 is 64 + 30 + 4. The file holds the int low byte first, while readInt reads high byte
		// first, so reverseBytes converts it; the check confirms the offset before anything is
		// written.
		assertEquals(iId, Integer.reverseBytes(oFile.readInt()));
		oFile.seek(98);
		// The id is replaced by iId + 100, written in the same byte order.
		oFile.writeInt(Integer.reverseBytes(iId + 100));
		oFile.close();

		assertEquals("Restored.", backupOrRestore(false, new File(sDone).getName()));
		Cursor c = m_oPhone.m_oApp.getContentResolver().query(Phone.TRAINED, null, null, null, null);
		assertTrue(c.moveToFirst());
		// The restored row carries the phone's own id, not the edited one, so the restore did not
		// take the id from the file.
		assertEquals(iId, c.getInt(c.getColumnIndex("object_id")));
		c.close();
	}

	@Test
	public void backupAndRestoreTellWhatTheCardAndTheFileChosenAllow() throws Exception {
		m_oPhone = new Phone();
		ListView oList = (ListView) m_oPhone.page("Advanced").findViewById(R.id.listBkRes);
		// Each card state is set just before its tap: read-only for backup (row 0) and removed for
		// restore (row 1). Each dialog is dismissed so the next tap opens its own.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		Phone.tap(oList, 0);
		assertTrue(Phone.showing("The SD card is read-only."));
		Phone.dialog().dismiss();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Phone.tap(oList, 1);
		assertTrue(Phone.showing("There is no SD card."));
		Phone.dialog().dismiss();
		// The card is mounted again before backupOrRestore, which reopens the Advanced page
		// itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_oPhone.back();
		m_oPhone.back();

		// Restore with no backup file chosen; a backup over a file already on the card
		assertEquals("This is not a backup file.", backupOrRestore(false, null));
		File oOld = new File(Environment.getExternalStorageDirectory(), "old.cvc");
		// An empty old.cvc is created so that the backup meets the replace prompt, which
		// backupOrRestore answers with Yes.
		new FileOutputStream(oOld).close();
		assertEquals("Backed up to " + oOld, backupOrRestore(true, "old.cvc"));
		// A length over 64 shows the empty file was overwritten with more than the 64-byte
		// signature alone.
		assertTrue(oOld.length() > 64);
	}
}
