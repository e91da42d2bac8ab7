/*
 * The start: runs the app in the Robolectric host as the phone runs it (README.md, section Start). It
 * boots the phone, with its SD card in, and launches the launcher activity, plays the phone's part
 * through AppHost (the services the app asks for, its broadcasts, the main looper and its clock),
 * starts the app's own activities as they are asked for and sends the app to the background when
 * another app comes to the front. It holds the phone's data read from the file -Dphone, binds the
 * music player stand-in, and takes the steps of -Dsteps, separated by ';':
 *   say:phrase    said at the app's next listening turn    silence      a listening turn without a word
 *   tap:ID        a tap on a view by its id name           tap:ID:row   a tap on a list row by its position,
 *                                                                       or on the shown dialog's list without an id
 *   long:ID:row   a long press on a list row               menu:title   an options-menu or context-menu item
 *   button:text   a dialog button, or any view, by its text
 *   back          the back key                             open         the app's launcher icon, which starts
 *                                                                       the app anew once it has closed
 *   code:NNNN     the secret code *#*#NNNN#*#* dialled in the phone's dialer
 * As they happen it prints each screen's text with its dialog, each menu and toast and each outside
 * action of the app, and saves a picture of each screen in the folder -Dshots. It is not a test: its
 * name keeps surefire from running it unless asked for with -Dtest=Start.
 */
package com.prilaren.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {
	// The app is taken to wait for the person once nothing new has come for this long of its clock
	private static final long QUIET_MS = 5000;
	// Longest wait, in real time, for a listening turn or the end of one
	private static final long WAIT_MS = 60000;

	private final Application m_oApp = RuntimeEnvironment.getApplication();
	private final AppHost m_oHost = new AppHost();
	private final ArrayList<ActivityController<? extends Activity>> m_alActs = new ArrayList<>();
	private MusicPlayer m_oPlayer = null;
	private HopperClient m_oHopper = null;
	private int m_iHopper = 0;
	private File m_oShots = null;
	private String m_sScreen = "", m_sPlayer = "";
	private int m_iShot = 0, m_iToast = 0, m_iSent = 0, m_iStep = 0;
	private boolean m_bBack = false;
	private long m_lLast = 0;
	// The recording the microphone last gave its sound to, and how many there have been
	private volatile AudioRecord m_oRec = null;
	private volatile int m_iTurn = 0;

	@Test
	public void start() throws Exception {
		String[] asStep = (System.getProperty("steps", "") + ";").split("\\s*;\\s*", -1);

		// Robolectric prints each broadcast on the error stream; the app's own errors still show
		System.setErr(new PrintStream(System.err) {
			@Override
			public PrintStream format(String sFmt, Object... aoArg) {
				return sFmt.startsWith("Intent = ") ? this : super.format(sFmt, aoArg);
			}
		});

		// The phone has its SD card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhoneData.install();
		PhoneData.load(m_oApp, System.getProperty("phone", "stubs/phone-sample.txt"));
		m_oPlayer = MusicPlayer.bind(m_oApp);
		m_oHopper = HopperClient.bind(m_oApp);
		hear();
		m_oShots = new File(System.getProperty("shots", "target/screens"));
		m_oShots.mkdirs();

		// The phone boots: the app's boot receiver starts its Daemon, which reads the phone's names
		// and tells the dialog to load them
		m_oApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		m_oHost.runUntil(() -> Shadows.shadowOf(m_oApp).getBroadcastIntents().stream()
				.anyMatch(oSent -> "com.prilaren.cvc.ADD_ALLCOMMANDS".equals(oSent.getAction())), WAIT_MS);

		// As the phone's launcher does: the package's MAIN activity of category LAUNCHER
		launch(m_oApp.getPackageManager().getLaunchIntentForPackage(m_oApp.getPackageName()));
		settle();
		for (int i = 0; i < asStep.length && !asStep[i].isEmpty(); i++) {
			System.out.println("> " + asStep[i]);
			m_iStep = m_iTurn;
			step(asStep[i]);
			settle();
		}
		System.out.println("(steps done)");
		m_oHost.close();
	}

	private void step(String sStep) {
		// The step's name and its argument; a tap or long press may end in a row number
		String[] asArg = sStep.split("\\s*:\\s*", 2);
		String sArg = asArg.length > 1 ? asArg[1] : "";
		int iRow = asArg[0].matches("tap|long") && sArg.matches(".*:\\s*\\d+") ? Integer.parseInt(sArg.replaceAll(".*:\\s*", "")) : -1;
		Activity oAct = m_alActs.isEmpty() ? null : m_alActs.get(m_alActs.size() - 1).get();
		Dialog oDlg = dialog();
		View oWin = (oDlg != null) ? oDlg.getWindow().getDecorView() : (oAct != null) ? oAct.getWindow().getDecorView() : null;

		if (oAct == null && !asArg[0].equals("open")) {
			System.out.println("(the app has closed)");
		} else if (m_bBack && !asArg[0].matches("say|silence|open|code")) {
			System.out.println("(the app is in the background)");
		} else if (asArg[0].equals("say") || asArg[0].equals("silence")) {
			// Said as the app listens, and heard until that turn is over
			m_lLast = SystemClock.uptimeMillis();
			if (!run(() -> listening() || quiet()) || !listening()) {
				System.out.println("(no listening turn)");
				return;
			}
			int iTurn = m_iTurn;
			Microphone.say(asArg[0].equals("say") ? new String[] { sArg } : new String[0]);
			hear();
			m_iStep = iTurn;
			run(() -> !listening() || m_iTurn != iTurn);
		} else if (asArg[0].equals("tap") || asArg[0].equals("long")) {
			String sId = sArg.replaceAll("\\s*:.*", "");
			int iId = m_oApp.getResources().getIdentifier(sId, "id", m_oApp.getPackageName());
			View oView = oWin.findViewById(iId != 0 ? iId : m_oApp.getResources().getIdentifier(sId, "id", "android"));
			// A dialog's list without an id, such as a file chooser's, by its row
			if (oView == null && oDlg != null && iRow >= 0)
				oView = findList(oWin);
			AdapterView<?> oList = (oView instanceof AdapterView && iRow >= 0) ? (AdapterView<?>) oView : null;
			View oRow = (oList == null) ? null : oList.getChildAt(iRow - oList.getFirstVisiblePosition());

			if (oView == null || !oView.isShown() || (oList != null && oRow == null))
				System.out.println("(no " + sStep + " on the screen)");
			else if (oList == null)
				oView.performClick();
			else if (asArg[0].equals("tap"))
				oList.performItemClick(oRow, iRow, oList.getItemIdAtPosition(iRow));
			else
				oList.showContextMenuForChild(oRow);
		} else if (asArg[0].equals("menu") && oDlg == null) {
			// The options menu as the phone builds it when the menu key is pressed
			Menu oMenu = new RoboMenu(oAct);
			MenuItem oPick = null;
			String sMenu = "menu:";

			oAct.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, oMenu);
			oAct.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, oMenu);
			for (int i = 0; i < oMenu.size(); i++) {
				MenuItem oItem = oMenu.getItem(i);
				sMenu += " [" + oItem.getTitle() + (oItem.isEnabled() ? "]" : " (off)]");
				if (oItem.isEnabled() && sArg.equalsIgnoreCase(String.valueOf(oItem.getTitle())))
					oPick = oItem;
			}
			System.out.println(sMenu);
			if (oPick == null)
				System.out.println("(no menu item " + sArg + ")");
			else
				oAct.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, oPick);
		} else if (asArg[0].equals("menu") || asArg[0].equals("button")) {
			// A context menu is shown as a dialog's list: its items, like buttons, go by their text
			View oView = findText(oWin, sArg), oRow = oView;

			while (oRow != null && oRow.getParent() instanceof View && !(oRow.getParent() instanceof AdapterView))
				oRow = (View) oRow.getParent();
			if (oView == null) {
				System.out.println("(no " + sArg + " on the screen)");
			} else if (oRow.getParent() instanceof AdapterView) {
				AdapterView<?> oList = (AdapterView<?>) oRow.getParent();
				int iPos = oList.getPositionForView(oRow);
				oList.performItemClick(oRow, iPos, oList.getItemIdAtPosition(iPos));
			} else {
				while (!oView.isClickable() && oView.getParent() instanceof View)
					oView = (View) oView.getParent();
				oView.performClick();
			}
		} else if (asArg[0].equals("open")) {
			// The launcher brings the app's task to the front, or starts the app anew once it has closed
			if (oAct == null)
				launch(m_oApp.getPackageManager().getLaunchIntentForPackage(m_oApp.getPackageName()));
			else if (m_bBack)
				m_alActs.get(m_alActs.size() - 1).restart().resume().postResume();
			m_bBack = false;
		} else if (asArg[0].equals("back")) {
			for (int iAct : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				if (oDlg != null)
					oDlg.dispatchKeyEvent(new KeyEvent(iAct, KeyEvent.KEYCODE_BACK));
				else
					oAct.dispatchKeyEvent(new KeyEvent(iAct, KeyEvent.KEYCODE_BACK));
			}
		} else if (asArg[0].equals("code")) {
			// The dialer broadcasts the code; the system hands it to each receiver whose manifest filter takes it
			Intent oCode = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + sArg));
			for (ResolveInfo oInfo : m_oApp.getPackageManager().queryBroadcastReceivers(oCode, 0))
				m_oApp.sendBroadcast(new Intent(oCode).setClassName(oInfo.activityInfo.packageName, oInfo.activityInfo.name));
		} else {
			System.out.println("(unknown step " + sStep + ")");
		}
	}

	// Runs the app until the condition holds; false if the app is gone or the wait is over
	private boolean run(BooleanSupplier oCond) {
		return m_oHost.runUntil(() -> !look() || oCond.getAsBoolean(), WAIT_MS) && !m_alActs.isEmpty();
	}

	// Runs the app until it listens again after the step, or waits for the person
	private void settle() {
		m_lLast = SystemClock.uptimeMillis();
		run(() -> (listening() && m_iTurn > m_iStep) || quiet());
		// Once the app has closed, its services and threads work on as on the phone, until they are quiet
		if (m_alActs.isEmpty()) {
			m_lLast = SystemClock.uptimeMillis();
			m_oHost.runUntil(() -> look() || quiet(), WAIT_MS);
		}
	}

	private boolean quiet() {
		return SystemClock.uptimeMillis() - m_lLast > QUIET_MS;
	}

	// The microphone as the app's recordings read it: each new recording is a listening turn
	private void hear() {
		AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider> oRef =
				ReflectionHelpers.getStaticField(ShadowAudioRecord.class, "audioRecordSourceProvider");
		ShadowAudioRecord.AudioRecordSourceProvider oMic = oRef.get();

		ShadowAudioRecord.setSourceProvider(oRec -> {
			if (oRec != m_oRec) {
				m_oRec = oRec;
				m_iTurn++;
			}
			return oMic.get(oRec);
		});
	}

	private boolean listening() {
		AudioRecord oRec = m_oRec;
		return oRec != null && oRec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	// Plays the phone's part for what the app has done since the last look, and prints what the
	// app shows; false once the app is gone
	private boolean look() {
		List<Intent> alSent = Shadows.shadowOf(m_oApp).getBroadcastIntents();
		Intent oIntent;

		// Anything but the recognizer's progress bar is the app doing something
		for (; m_iSent < alSent.size(); m_iSent++)
			if (!String.valueOf(alSent.get(m_iSent).getAction()).contains("PROGRESS"))
				m_lLast = SystemClock.uptimeMillis();

		while ((oIntent = Shadows.shadowOf(m_oApp).getNextStartedActivity()) != null) {
			m_lLast = SystemClock.uptimeMillis();
			if (oIntent.getComponent() != null && oIntent.getComponent().getPackageName().equals(m_oApp.getPackageName())) {
				launch(oIntent);
			} else {
				// Another app comes to the front
				System.out.println(">> " + oIntent.getAction() + " " + (oIntent.getData() != null ? oIntent.getData()
						: oIntent.getComponent() != null ? oIntent.getComponent().flattenToShortString() : ""));
				toBack();
			}
		}
		if (m_alActs.isEmpty())
			return false;
		if (Shadows.shadowOf(m_alActs.get(m_alActs.size() - 1).get()).isTaskMovedToBack())
			toBack();

		// An activity that finishes gives the screen back to the one below it
		while (!m_alActs.isEmpty() && m_alActs.get(m_alActs.size() - 1).get().isFinishing()) {
			ActivityController<? extends Activity> oTop = m_alActs.remove(m_alActs.size() - 1);
			if (!m_bBack) {
				oTop.pause();
				if (!m_alActs.isEmpty())
					m_alActs.get(m_alActs.size() - 1).restart().resume().postResume();
				oTop.stop();
			}
			oTop.destroy();
			if (m_alActs.isEmpty()) {
				System.out.println("(the app has closed)");
				m_sScreen = "";
				return false;
			}
		}

		if (ShadowToast.shownToastCount() > m_iToast) {
			m_iToast = ShadowToast.shownToastCount();
			m_lLast = SystemClock.uptimeMillis();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}

		String sPlayer = m_oPlayer.getQueuePosition() < 0 ? "" : "music player: "
				+ (m_oPlayer.isPlaying() ? "playing" : "paused") + " at track " + m_oPlayer.getQueuePosition() + " of its queue";
		if (!sPlayer.equals(m_sPlayer)) {
			m_sPlayer = sPlayer;
			m_lLast = SystemClock.uptimeMillis();
			System.out.println(">> " + sPlayer);
		}
		for (java.util.List<String[]> alMsg = m_oHopper.received(); m_iHopper < alMsg.size(); m_iHopper++)
			System.out.println(">> Hopper message: " + alMsg.get(m_iHopper)[0] + " | " + alMsg.get(m_iHopper)[1]);
		if (m_bBack)
			return true;

		Activity oAct = m_alActs.get(m_alActs.size() - 1).get();
		Dialog oDlg = dialog();
		StringBuilder oText = new StringBuilder("== " + oAct.getTitle() + "\n");

		text(oAct.findViewById(android.R.id.content), oText);
		if (oDlg != null) {
			oText.append("-- dialog\n");
			text(oDlg.getWindow().getDecorView(), oText);
		}
		// A dialog is shown once it is laid out
		if (!oText.toString().equals(m_sScreen) && (oDlg == null || oDlg.getWindow().getDecorView().getWidth() > 0)) {
			m_sScreen = oText.toString();
			m_lLast = SystemClock.uptimeMillis();
			System.out.print(m_sScreen + shot(oAct.getWindow().getDecorView(), oDlg));
		}
		return true;
	}

	// The app's task goes behind the home screen or another app
	private void toBack() {
		ActivityController<? extends Activity> oTop = m_alActs.get(m_alActs.size() - 1);

		ReflectionHelpers.setField(Shadows.shadowOf(oTop.get()), "isTaskMovedToBack", false);
		if (!m_bBack) {
			m_bBack = true;
			m_sScreen = "";
			oTop.pause().stop();
			System.out.println("(the app is in the background)");
		}
	}

	// Starts one of the app's activities over the one shown, as the phone does
	private void launch(Intent oIntent) {
		ActivityController<? extends Activity> oAct;

		try {
			oAct = Robolectric.buildActivity(Class.forName(oIntent.getComponent().getClassName()).asSubclass(Activity.class), oIntent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (!m_alActs.isEmpty())
			m_alActs.get(m_alActs.size() - 1).pause();
		oAct.setup();
		if (!m_alActs.isEmpty())
			m_alActs.get(m_alActs.size() - 1).stop();
		m_alActs.add(oAct);
		m_oHost.startServices();
	}

	// The dialog on top of the screen, if one is showing
	private static Dialog dialog() {
		List<Dialog> alDlg = ShadowDialog.getShownDialogs();

		for (int i = alDlg.size() - 1; i >= 0; i--)
			if (alDlg.get(i).isShowing())
				return alDlg.get(i);
		return null;
	}

	private static View findText(View oView, String sText) {
		View oFound = null;

		if (oView.isShown() && oView instanceof TextView && sText.equalsIgnoreCase(((TextView) oView).getText().toString().trim()))
			return oView;
		for (int i = 0; oFound == null && oView.isShown() && oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++)
			oFound = findText(((ViewGroup) oView).getChildAt(i), sText);
		return oFound;
	}

	// The first list without an id in a view and its children
	private static AdapterView<?> findList(View oView) {
		AdapterView<?> oFound = (oView instanceof AdapterView && oView.getId() == View.NO_ID) ? (AdapterView<?>) oView : null;

		for (int i = 0; oFound == null && oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++)
			oFound = findList(((ViewGroup) oView).getChildAt(i));
		return oFound;
	}

	// The text of the page a web view shows: the host has no browser engine to draw it
	private String page(String sUrl) {
		final String ASSET = "file:///android_asset/";

		try (InputStream oIn = sUrl.startsWith(ASSET) ? m_oApp.getAssets().open(sUrl.substring(ASSET.length())) : new URL(sUrl).openStream()) {
			return new String(oIn.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?i)<(br|/p|/li|/h\\d)[^>]*>", "\n")
					.replaceAll("(?s)<[^>]*>", "").replaceAll("[ \t]+", " ").replaceAll("\\s*\n\\s*", "\n").trim();
		} catch (IOException e) {
			return "(page " + sUrl + ": " + e + ")";
		}
	}

	// The visible texts of a view and its children, a line each, a list row on a line of its own
	private void text(View oView, StringBuilder oText) {
		if (oView == null || !oView.isShown())
			return;

		String sText = (oView instanceof TextView) ? ((TextView) oView).getText().toString().trim()
				: (oView instanceof WebView) ? page(((WebView) oView).getUrl()) : "";
		if (oView instanceof TextView && sText.isEmpty()) {
			// A view that draws its text itself: what it draws, line by line
			TreeMap<Float, TreeMap<Float, String>> oLines = new TreeMap<>();
			oView.draw(new Canvas() {
				@Override
				public void drawText(String sPart, float x, float y, Paint oPaint) {
					oLines.computeIfAbsent(y, k -> new TreeMap<>()).put(x, sPart);
				}
			});
			for (TreeMap<Float, String> oLine : oLines.values())
				sText += String.join("", oLine.values()).trim() + "\n";
			sText = sText.trim();
		}
		if (oView instanceof CompoundButton)
			sText = (((CompoundButton) oView).isChecked() ? "[x] " : "[ ] ") + sText;
		if (!sText.isEmpty())
			oText.append(sText).append('\n');

		StringBuilder oRow = (oView.getParent() instanceof AdapterView) ? new StringBuilder() : oText;
		for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++)
			text(((ViewGroup) oView).getChildAt(i), oRow);
		if (oRow != oText && oRow.length() > 0)
			oText.append(oRow.toString().trim().replace("\n", "  ")).append('\n');
	}

	// Saves a picture of the screen, with its dialog over it
	private String shot(View oScreen, Dialog oDlg) {
		File oFile = new File(m_oShots, String.format("screen-%03d.png", ++m_iShot));
		Bitmap oBmp = Bitmap.createBitmap(Math.max(oScreen.getWidth(), 1), Math.max(oScreen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas oCanvas = new Canvas(oBmp);

		oCanvas.drawColor(Color.BLACK);
		oScreen.draw(oCanvas);
		if (oDlg != null) {
			View oDecor = oDlg.getWindow().getDecorView();
			oCanvas.translate((oBmp.getWidth() - oDecor.getWidth()) / 2f, (oBmp.getHeight() - oDecor.getHeight()) / 2f);
			oDecor.draw(oCanvas);
		}
		try (FileOutputStream oOut = new FileOutputStream(oFile)) {
			oBmp.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		} catch (IOException e) {
			return "(no picture: " + e + ")\n";
		}
		return "(" + oFile + ")\n";
	}
}
