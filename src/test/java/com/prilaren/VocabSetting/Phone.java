package com.prilaren.VocabSetting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.cvc.R;
import com.prilaren.cvc.VoiceCommanderActivity;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.stubs.AppHost;
import com.prilaren.stubs.Microphone;
import com.prilaren.stubs.PhoneData;
import com.prilaren.utility.DBObjListAdapter;
import com.prilaren.utility.IconifiedText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/*
 * The phone the settings tests use: the sample phone's data, the app started from its launcher
 * with its services in AppHost, and the user's taps on the pages the app opens.
 */
class Phone {
	static final Uri TRAINED = Uri.parse("content://com.prilaren.cvcdbprovider/trained");
	final Application m_oApp = RuntimeEnvironment.getApplication();
	final AppHost m_oHost = new AppHost();
	final ArrayList<ActivityController<? extends Activity>> m_alActs = new ArrayList<>();

	private final ArrayList<String> m_alHeard = new ArrayList<>();
	private ByteArrayOutputStream m_oSaying = null;
	private int m_iVal = 0, m_iRun = 0;
	private long m_lPlayed = 0;

	/** The app started with the sample phone's data, once the Daemon has read it into the vocabulary. */
	Phone() throws Exception {
		ShadowAudioTrack.addAudioDataListener((t, b, f) -> hear(b));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhoneData.install();
		PhoneData.load(m_oApp, "stubs/phone-sample.txt");
		m_alActs.add(Robolectric.buildActivity(VoiceCommanderActivity.class, m_oApp.getPackageManager()
				.getLaunchIntentForPackage(m_oApp.getPackageName())));
		m_alActs.get(0).setup();
		m_oHost.startServices();
		await(() -> shadowOf(m_oApp).getBroadcastIntents().stream()
				.anyMatch(i -> VCAction.ACTION_ADD_ALLCOMMANDS.equals(i.getAction())));
	}

	/*
	 * What the app plays, read back where the engine's stand-in rendered text as text PCM (runs of
	 * equal samples, a byte each, between 0x02 and 0x03): prompts ("#id"), TTS and recordings of it.
	 */
	private synchronized void hear(byte[] b) {
		m_lPlayed += b.length / 2;
		for (int i = 0; i + 1 < b.length; i += 2) {
			int v = (short) ((b[i] & 0xFF) | (b[i + 1] << 8));
			m_iRun = (v == m_iVal) ? m_iRun + 1 : 1;
			m_iVal = v;
			if (m_iRun != 20 || Math.abs(v) < 8192)
				continue;
			int c = (Math.abs(v) - 8192) / 64;
			if (c == 2)
				m_oSaying = new ByteArrayOutputStream();
			else if (c == 3 && m_oSaying != null)
				m_alHeard.add(m_oSaying.toString());
			else if (m_oSaying != null)
				m_oSaying.write(c);
		}
	}

	synchronized long played() {
		return m_lPlayed;
	}

	synchronized boolean heard(String sText) {
		return m_alHeard.contains(sText);
	}

	/*
	 * Says the phrase at the dialog's next listening turn; returns the state the dialog then
	 * changes to, or null if it listens again.
	 */
	Intent say(String sPhrase) {
		List<Intent> alSent = shadowOf(m_oApp).getBroadcastIntents();
		int[] n = { alSent.size() };
		Intent[] aoNext = { null };
		await(() -> {
			while ((aoNext[0] = next(alSent, n)) != null)
				if (listens(aoNext[0]))
					return true;
			return false;
		});
		Microphone.say(sPhrase);
		await(() -> (aoNext[0] = next(alSent, n)) != null);
		return listens(aoNext[0]) ? null : aoNext[0];
	}

	/** The dialog's next state change or listening turn since n, if any. */
	private static Intent next(List<Intent> alSent, int[] n) {
		while (n[0] < alSent.size()) {
			Intent oSent = alSent.get(n[0]++);
			if (VCAction.ACTION_CHANGE_STATE.equals(oSent.getAction()) || listens(oSent))
				return oSent;
		}
		return null;
	}

	private static boolean listens(Intent oSent) {
		return VCAction.ACTION_SET_PROGRESS_MAX.equals(oSent.getAction());
	}

	static int state(Intent oState) {
		return oState.getIntExtra(VCAction.ExtraName.EXTRA_NAME_STATE, 0);
	}

	/** The voice tags stored in the app's provider. */
	int tags() {
		Cursor c = m_oApp.getContentResolver().query(TRAINED, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The model file built from the digit trainer's lines, once built. */
	File digitModel() {
		File oModel = m_oApp.getFileStreamPath("DigitModel.0409.bin");
		await(() -> !DigitTrainServ.isRunning() && oModel.exists());
		return oModel;
	}

	String dynamic(String sKey) {
		return new VCDynamicIni(m_oApp).getString("DigitDial", sKey, "");
	}


	void await(BooleanSupplier oCond) {
		if (!m_oHost.runUntil(oCond, 60000))
			throw new AssertionError("timed out");
	}

	Activity top() {
		return m_alActs.get(m_alActs.size() - 1).get();
	}

	/** The next activity the app started, on top of the others. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T opened() throws Exception {
		Intent oIntent = shadowOf(m_oApp).getNextStartedActivity();
		ActivityController<? extends Activity> oAct = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(oIntent.getComponent().getClassName()), oIntent);
		m_alActs.get(m_alActs.size() - 1).pause();
		oAct.setup();
		m_alActs.get(m_alActs.size() - 1).stop();
		m_alActs.add(oAct);
		return (T) oAct.get();
	}

	/** The settings page of this title, opened from the main screen's menu. */
	<T extends Activity> T page(String sTitle) throws Exception {
		menu("Settings");
		ListView oList = ((VocabSetting) opened()).getListView();
		for (int i = 0; i < oList.getCount(); i++)
			if (sTitle.equals(oList.getItemAtPosition(i)))
				tap(oList, i);
		return opened();
	}

	/** The row of the voice-tag page's list showing this name. */
	static int row(ListView oList, String sName) {
		for (int i = 0; i < oList.getCount(); i++)
			if (sName.equals(((DBObjListAdapter) oList.getAdapter()).getItem(i).command))
				return i;
		return -1;
	}

	/** Records the contact's voice tag, saying the words twice; back on the main screen after. */
	void recordTag(String sName, String sWords) throws Exception {
		ListView oList = (ListView) page("Contacts").findViewById(R.id.listVoiceTag);
		int iRow = row(oList, sName);
		Microphone.say(sWords, sWords);
		tap(oList, iRow);
		press("Record voice tag");
		await(() -> ((DBObjListAdapter) oList.getAdapter()).getTrained(iRow));
		back();
		back();
	}

	/** Reads every line of the digit trainer, hearing each back and keeping it; returns the lines. */
	ArrayList<String> trainDigits(DigitTrainPage oPage) {
		ListView oLines = (ListView) oPage.findViewById(R.id.listDigitTrain);
		ArrayList<String> alLine = new ArrayList<>();
		for (int i = 0; i < oLines.getCount(); i++)
			alLine.add(((IconifiedText) oLines.getAdapter().getItem(i)).getText());
		Microphone.say(alLine.toArray(new String[0]));
		oPage.findViewById(R.id.btnDigitTrain).performClick();
		for (String sLine : alLine) {
			await(() -> heard(sLine) && showing("Keep this recording?"));
			press("Yes");
		}
		return alLine;
	}

	/** Closes the app: its pages from the top, then its services. */
	void close() {
		while (m_alActs.size() > 1)
			back();
		m_alActs.get(0).pause().stop().destroy();
		m_oHost.close();
	}

	/** Back from the top page to the one below it. */
	void back() {
		ActivityController<? extends Activity> oTop = m_alActs.remove(m_alActs.size() - 1);
		oTop.pause();
		m_alActs.get(m_alActs.size() - 1).restart().start().resume().postResume();
		oTop.stop().destroy();
	}

	/** The main screen's options-menu item by its title. */
	void menu(String sTitle) {
		Activity oAct = top();
		Menu oMenu = new RoboMenu(oAct);
		oAct.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, oMenu);
		oAct.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, oMenu);
		// The user reads the menu before choosing
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		for (int i = 0; i < oMenu.size(); i++) {
			MenuItem oItem = oMenu.getItem(i);
			if (sTitle.equals(String.valueOf(oItem.getTitle())))
				oAct.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, oItem);
		}
	}

	/** A tap on a list's row. */
	static void tap(AdapterView<?> oList, int iRow) {
		oList.performItemClick(oList.getChildAt(iRow), iRow, oList.getItemIdAtPosition(iRow));
	}

	/** The dialog on top, if one is showing. */
	static Dialog dialog() {
		List<Dialog> alDlg = ShadowDialog.getShownDialogs();
		for (int i = alDlg.size() - 1; i >= 0; i--)
			if (alDlg.get(i).isShowing())
				return alDlg.get(i);
		return null;
	}

	/** A tap on what the top dialog shows as sText: an item of its list, or a button. */
	static void press(String sText) {
		ShadowLooper.idleMainLooper();
		View oView = find(dialog().getWindow().getDecorView(), sText), oRow = oView;
		while (oRow.getParent() instanceof View && !(oRow.getParent() instanceof AdapterView))
			oRow = (View) oRow.getParent();
		if (oRow.getParent() instanceof AdapterView) {
			AdapterView<?> oList = (AdapterView<?>) oRow.getParent();
			int iPos = oList.getPositionForView(oRow);
			oList.performItemClick(oRow, iPos, oList.getItemIdAtPosition(iPos));
		} else
			oView.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Whether the top dialog shows sText. */
	static boolean showing(String sText) {
		return dialog() != null && find(dialog().getWindow().getDecorView(), sText) != null;
	}

	static View find(View oView, String sText) {
		if (oView instanceof TextView && sText.equals(((TextView) oView).getText().toString()))
			return oView;
		for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
			View oFound = find(((ViewGroup) oView).getChildAt(i), sText);
			if (oFound != null)
				return oFound;
		}
		return null;
	}
}
