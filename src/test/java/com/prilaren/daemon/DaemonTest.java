/*
 * Boots Daemon the way the phone does and checks what it maintains: the vocabulary files built
 * from the phone's data, the trained-tag provider, and the language switch. boot sends the boot
 * broadcast, idles the main looper so the receiver runs, and builds and starts the service from
 * the intent it asked for. awaitReload treats the RELOAD broadcast as the end of the Daemon's
 * work. tearDown destroys the service and resets the language and the cached static ini, which the
 * language test changes.
 */
package com.prilaren.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.prilaren.VocabSetting.DigitSettingPage;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.engine.VCUtil;
import com.prilaren.providers.cvcdb.CVCDB;
import com.prilaren.stubs.PhoneData;

import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DaemonTest {
	private static final String RELOAD = "com.prilaren.cvc.ADD_ALLCOMMANDS";
	private Application m_oApp;
	private ServiceController<Daemon> m_oDaemon;

	@Before
	public void setUp() throws Exception {
		m_oApp = RuntimeEnvironment.getApplication();
		PhoneData.install();
	}

	@After
	public void tearDown() {
		if (m_oDaemon != null)
			m_oDaemon.destroy();
		// The language switch test leaves 0x0809 set, so 0x0409 is restored for the next test.
		VCUtil.specifyLanguage((short) 0x0409);
		VCStaticIni.releaseCurrentInstance();
	}

	/** Boots the phone: BootReceiver asks for the Daemon, which the phone then starts. */
	private void boot() {
		m_oApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService removes the intent it returns, and the check makes sure it targets
		// Daemon.
		Intent oStart = shadowOf(m_oApp).getNextStartedService();
		assertEquals(Daemon.class.getName(), oStart.getComponent().getClassName());
		m_oDaemon = Robolectric.buildService(Daemon.class, oStart).create().startCommand(0, 1);
	}

	/** Runs the clock and the main looper until the Daemon tells the dialog to reload. */
	private void awaitReload() throws InterruptedException {
		// Up to 400 rounds. Each sleeps 10 ms of real time, so background work can run, and
		// advances the looper clock 500 ms. A copy of the recorded broadcasts is scanned instead
		// of the live list.
		for (int i = 0; i < 400; i++) {
			for (Intent oSent : new ArrayList<Intent>(shadowOf(m_oApp).getBroadcastIntents()))
				if (RELOAD.equals(oSent.getAction()))
					return;
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		throw new AssertionError("no " + RELOAD);
	}

	private static ArrayList<String> commands(ArrayList<DBObjectInfo> oObjs) {
		ArrayList<String> oNames = new ArrayList<String>();
		for (DBObjectInfo oObj : oObjs)
			oNames.add(oObj.command + (oObj.trained ? "*" : ""));
		return oNames;
	}

	private static ContentValues trained(int iType, int iObject) {
		ContentValues oRow = new ContentValues();
		oRow.put("object_type", iType);
		oRow.put("object_id", iObject);
		oRow.put("model_data", new byte[] { 1, 2, 3, 4 });
		oRow.put("voice_data", new byte[] { 5 });
		return oRow;
	}

	@Test
	public void bootScanFillsTheVocabularyFilesAndKeepsTrainedTagsInStep() throws Exception {
		PhoneData.load(m_oApp, "stubs/phone-sample.txt");
		ContentResolver oResolver = m_oApp.getContentResolver();
		// One tag is for contact 1 and one for contact 99. After the scan one row remains and Anna
		// Lee is marked trained, so the second tag is expected to be removed.
		oResolver.insert(CVCDB.TRAINED_CONTENT_URI, trained(1, Daemon.OID_CONTACT_BASE + 1));
		oResolver.insert(CVCDB.TRAINED_CONTENT_URI, trained(1, Daemon.OID_CONTACT_BASE + 99));
		boot();
		awaitReload();

		DatabaseMgr oDb = new DatabaseMgr(m_oApp);
		assertEquals("[Anna Lee*, Mark Chen, John Smith, Jon Smyth, Carol Ann White]", commands(oDb.getAllObject(1, false)).toString());
		assertEquals("[Camera, Mail, Notes]", commands(oDb.getAllObject(2, false)).toString());
		assertEquals("[Morning Light, Evening Rain, City Lights, Open Road]", commands(oDb.getAllObject(4, false)).toString());
		assertEquals("[Blue Sky, Night Drive]", commands(oDb.getAllObject(8, false)).toString());
		assertEquals("[The Clouds, Sam Rivers]", commands(oDb.getAllObject(16, false)).toString());
		assertEquals("[Road Trip]", commands(oDb.getAllObject(32, false)).toString());
		Cursor oRows = oResolver.query(CVCDB.TRAINED_CONTENT_URI, null, null, null, null);
		assertEquals(1, oRows.getCount());
		oRows.close();
		// Once the reload is sent the Daemon must no longer be busy.
		assertFalse(IDaemonService.Stub.asInterface(m_oDaemon.get().onBind(new Intent())).isBusy());
	}

	@Test
	public void aContactAddedReachesTheNamesAndTheDialogIsToldToReload() throws Exception {
		boot();
		awaitReload();
		// The boot's RELOAD is cleared so the next awaitReload waits for a new one.
		shadowOf(m_oApp).clearBroadcastIntents();

		// With an empty middle name, "Zoe" and "Park" are expected to join as "Zoe Park" with a
		// single space.
		PhoneData.addContact(m_oApp, 7, "Zoe", "", "Park", "mobile:0911000111");
		awaitReload();

		DBObjectInfo oZoe = new DatabaseMgr(m_oApp).getObject(1, Daemon.OID_CONTACT_BASE + 7, false);
		assertEquals("Zoe Park", oZoe.command);
	}

	@Test
	public void trainedTagIsInsertedReadAndDeletedThroughTheProvider() {
		ContentResolver oResolver = m_oApp.getContentResolver();
		Uri oRow = oResolver.insert(CVCDB.TRAINED_CONTENT_URI, trained(2, Daemon.OID_APP_BASE + 3));

		// Queried through the row's own address, with only two columns.
		Cursor oCursor = oResolver.query(oRow, new String[] { "object_id", "voice_data" }, null, null, null);
		assertTrue(oCursor.moveToFirst());
		assertEquals(Daemon.OID_APP_BASE + 3, oCursor.getInt(0));
		assertEquals(5, oCursor.getBlob(1)[0]);
		oCursor.close();
		// Deleting through the row address removes exactly that row, leaving the table empty.
		assertEquals(1, oResolver.delete(oRow, null, null));
		oCursor = oResolver.query(CVCDB.TRAINED_CONTENT_URI, null, null, null, null);
		assertEquals(0, oCursor.getCount());
		oCursor.close();
		try {
			// An object ID of 0 must be rejected with IllegalArgumentException; the AssertionError
			// is only reached if the insert returns.
			oResolver.insert(CVCDB.TRAINED_CONTENT_URI, trained(2, 0));
			throw new AssertionError("a tag without an object was stored");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void aTagsRowAddressUpdatesThatRowAndAnAddressOfNoPatternDeletesNothing() {
		ContentResolver oResolver = m_oApp.getContentResolver();
		Uri oRow = oResolver.insert(CVCDB.TRAINED_CONTENT_URI, trained(2, Daemon.OID_APP_BASE + 3));
		ContentValues oVoice = new ContentValues();
		oVoice.put("voice_data", new byte[] { 9 });

		assertEquals(1, oResolver.update(oRow, oVoice, null, null));
		try {
			// A segment added after the row ID matches no address pattern. The provider must throw
			// and leave the updated row in place.
			oResolver.delete(Uri.withAppendedPath(oRow, "voice_data"), null, null);
			throw new AssertionError("an address of no pattern was taken");
		} catch (IllegalArgumentException e) {
		}
		Cursor oCursor = oResolver.query(CVCDB.TRAINED_CONTENT_URI, new String[] { "voice_data" }, null, null, null);
		assertTrue(oCursor.moveToFirst());
		assertEquals(9, oCursor.getBlob(0)[0]);
		oCursor.close();
	}

	@Test
	public void languageSwitchSavesTheChoiceClosesTheSettingsAndReadsTheNewLanguage() throws Exception {
		boot();
		awaitReload();
		short[] oLangs = Utility.getAllSupportLang();
		Arrays.sort(oLangs);
		assertEquals("[1033, 2057]", Arrays.toString(oLangs));
		VCStaticIni oOld = VCStaticIni.getInstance(m_oApp);
		// The prompt is spelled differently in the two languages' files, so a changed string shows
		// the new language was read.
		assertEquals("Initializing...", oOld.getString("VCStaticPrompt", "IDS_INITIALIZING", ""));
		// A settings page is open so the test can check that the switch closes it.
		DigitSettingPage oPage = Robolectric.buildActivity(DigitSettingPage.class).setup().get();
		// Cleared so awaitReload and getNextStartedService see only what the switch causes.
		shadowOf(m_oApp).clearBroadcastIntents();
		shadowOf(m_oApp).clearStartedServices();

		m_oApp.sendBroadcast(new Intent("com.prilaren.cvc.CHANGE_LANGUAGE").putExtra("com.prilaren.cvc.LanguageCode", 0x0809));
		awaitReload();

		assertEquals(0x0809, VCUtil.getSpecifiedLanguage());
		// The choice is read back as the first short of an object stream.
		ObjectInputStream oSaved = new ObjectInputStream(m_oApp.openFileInput("CVC.bin"));
		assertEquals(0x0809, oSaved.readShort());
		oSaved.close();
		assertEquals("Initialising...", VCStaticIni.getInstance(m_oApp).getString("VCStaticPrompt", "IDS_INITIALIZING", ""));
		assertTrue(oPage.isFinishing());
		assertEquals("com.prilaren.cvc.VoiceCommander", shadowOf(m_oApp).getNextStartedService().getComponent().getClassName());
	}
}
