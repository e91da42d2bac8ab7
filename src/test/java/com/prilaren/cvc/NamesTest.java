package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.daemon.Daemon;
import com.prilaren.engine.Lexicon;
import com.prilaren.engine.Vsr;
import com.prilaren.providers.cvcdb.CVCDB;
import com.prilaren.stubs.AppHost;
import com.prilaren.stubs.Microphone;
import com.prilaren.stubs.MusicPlayer;
import com.prilaren.stubs.PhoneData;
import com.prilaren.utility.ContactMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

// Calling, looking for, opening and playing by name: the dialog on the sample phone, hearing the stand-in microphone
@RunWith(RobolectricTestRunner.class)
public class NamesTest
{
	private final Application m_oApp = RuntimeEnvironment.getApplication();
	private final AppHost m_oHost = new AppHost();
	private final ArrayList<Intent> m_aoHeard = new ArrayList<Intent>();
	private final ArrayList<Intent> m_aoStarted = new ArrayList<Intent>();
	private VoiceCommanderActivity m_oAct;

	@Before
	public void setUp() throws Exception
	{
		IntentFilter oFilter = new IntentFilter(VCAction.ACTION_CHANGE_STATE);

		oFilter.addAction(VCAction.ACTION_ADD_ALLCOMMANDS);
		oFilter.addAction(VCAction.ACTION_SET_PROGRESS_MAX);
		m_oApp.registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context oCtx, Intent oIntent)
			{
				m_aoHeard.add(oIntent);
			}
		}, oFilter);
		PhoneData.install();
		PhoneData.load(m_oApp, "stubs/phone-sample.txt");
	}

	@After
	public void tearDown()
	{
		m_oHost.close();
	}

	private void await(BooleanSupplier oCond)
	{
		assertTrue(m_oHost.runUntil(oCond, 30000));
	}

	private boolean heard(String sAct)
	{
		return m_aoHeard.stream().anyMatch(i -> sAct.equals(i.getAction()));
	}

	private int count(int iState)
	{
		return (int) m_aoHeard.stream().filter(i -> i.getIntExtra(VCAction.ExtraName.EXTRA_NAME_STATE, 0) == iState).count();
	}

	// Opens the dialog and, once the Daemon has given it the phone's names, restarts it and says the phrases
	private void say(String... asPhrase)
	{
		m_oAct = m_oHost.start(VoiceCommanderActivity.class);
		await(() -> heard(VCAction.ACTION_ADD_ALLCOMMANDS) && heard(VCAction.ACTION_SET_PROGRESS_MAX));
		m_oAct.findViewById(R.id.BTN_RESTART).performClick();
		await(() -> count(3) == 2);
		Microphone.say(asPhrase);
	}

	private void tap(int iList, int iRow)
	{
		ListView oList = (ListView) m_oAct.findViewById(iList);

		oList.performItemClick(oList.getAdapter().getView(iRow, null, oList), iRow, iRow);
	}

	private boolean started(Predicate<Intent> oWhich)
	{
		for (Intent oIntent; (oIntent = Shadows.shadowOf(m_oApp).getNextStartedActivity()) != null; )
		{
			m_aoStarted.add(oIntent);
		}
		return m_aoStarted.stream().anyMatch(oWhich);
	}

	private boolean dialed(String sTel)
	{
		return started(i -> Intent.ACTION_CALL.equals(i.getAction()) && Uri.parse(sTel).equals(i.getData()));
	}

	private boolean launched(String sClass)
	{
		return started(i -> i.getComponent() != null && sClass.equals(i.getComponent().getClassName()));
	}

	private String message()
	{
		return ((TextView) m_oAct.findViewById(R.id.TEXT_MESSAGE)).getText().toString();
	}

	@Test
	public void callAsksThePlaceOfThreeNumbersAndDialsTheOneSaid()
	{
		say("call Anna Lee", "mobile");
		await(() -> count(7) == 1);
		assertTrue(message(), message().startsWith("Call Anna Lee - home, work or mobile?"));
		await(() -> dialed("tel:0912345678"));
	}

	@Test
	public void alikeNamesGiveTheListAndATapOnTheSecondCallsIt()
	{
		say("call John Smith");
		await(() -> count(6) == 1);
		assertEquals(2, ((ListView) m_oAct.findViewById(R.id.NBEST_LIST)).getAdapter().getCount());
		tap(R.id.NBEST_LIST, 1);
		await(() -> count(6) == 2);
		assertTrue(message(), message().startsWith("Call Jon Smyth on mobile?"));
		Microphone.say("yes");
		await(() -> dialed("tel:0966654321"));
	}

	@Test
	public void noNumberAtTheAskedPlaceAsksAgainAndASecondCustomLabelDials()
	{
		PhoneData.addContact(m_oApp, 9, "Zed", "", "Park", "Boat:0911000111", "Cabin:0922000222");
		say("call Zed Park at mobile", "Cabin");
		await(() -> count(7) == 1);
		assertEquals("No mobile number for Zed Park ", message());
		await(() -> dialed("tel:0922000222"));
	}

	@Test
	public void lookForOpensTheTappedContact()
	{
		say("look for Anna Lee");
		await(() -> count(25) == 1);
		tap(R.id.LIST, 0);
		await(() -> started(i -> Intent.ACTION_VIEW.equals(i.getAction())
				&& ContentUris.withAppendedId(ContactMgr.getPeopleContentUri(), 1).equals(i.getData())));
	}

	@Test
	public void executeLaunchesTheApp()
	{
		say("execute Camera");
		await(() -> launched("com.example.camera.CameraActivity"));
	}

	@Test
	public void alikeAppsGiveTheListAndATapLaunchesOne()
	{
		PhoneData.addApp(m_oApp, "com.example.note", "com.example.note.NoteActivity", "Note");
		say("execute Notes");
		await(() -> count(50) == 1);
		assertTrue(message(), message().startsWith("Open Notes"));
		tap(R.id.NBEST_LIST, 1);
		await(() -> launched("com.example.note.NoteActivity"));
	}

	@Test
	public void playAnAlbumQueuesItsSongs()
	{
		MusicPlayer oPlayer = MusicPlayer.bind(m_oApp);

		say("play Blue Sky");
		await(oPlayer::isPlaying);
		assertEquals(Arrays.asList(1L, 2L), oPlayer.getQueue());
	}

	@Test
	public void aVoiceTagIsRecognisedAndItsRecordingSaysTheName()
	{
		// The tag trained as the settings page trains it: the same words said twice
		int hVsr = Vsr.CreateRecognizer(Lexicon.Create(m_oApp, null), null, 0, null, 0, null, 0, 500);
		AudioRecord oMic = new AudioRecord(1, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 32000);
		short[] asPcm = new short[640];
		int[] aiLen = new int[1];
		ContentValues oRow = new ContentValues();
		StringBuffer sSaid = new StringBuffer();
		// The player's text PCM read back: a run of +-(8192 + 64 * c) says the character c
		ShadowAudioTrack.OnAudioDataWrittenListener oEar = (oTrack, abData, oFmt) -> {
			for (int i = 0, iLast = 0, v; i + 1 < abData.length; i += 2, iLast = v)
			{
				v = Math.abs((short) ((abData[i] & 0xFF) | (abData[i + 1] << 8))) - 8192;
				sSaid.append(v != iLast && v >= 0 && v % 64 == 0 ? String.valueOf((char) (v / 64)) : "");
			}
		};

		Microphone.say("skipper", "skipper");
		oMic.startRecording();
		Vsr.InitSyncTrainerEx(hVsr, "Mark Chen", 0, 1);
		for (short i = 0; i < 2; i++)
		{
			while (oMic.read(asPcm, 0, asPcm.length) > 0 && Vsr.AddSyncTrainSample(hVsr, asPcm, asPcm.length, i) == -3);
		}
		assertEquals(0, Vsr.CloseSyncTrainer(hVsr, new int[1], new int[1], new int[1], new int[1]));
		Vsr.GetSDCommandByID(hVsr, 0, null, (int[]) null, null, aiLen, 1);
		int[] aiTag = new int[aiLen[0]];
		int[] aiModel = new int[2 + 2 * aiLen[0]];

		// Stored as [8k count, 16k count, 8k model, 16k model]
		Vsr.GetSDCommandByID(hVsr, 0, null, (int[]) null, aiTag, null, 1);
		aiModel[0] = aiModel[1] = aiLen[0];
		System.arraycopy(aiTag, 0, aiModel, 2, aiLen[0]);
		System.arraycopy(aiTag, 0, aiModel, 2 + aiLen[0], aiLen[0]);
		oRow.put("object_type", 1);
		oRow.put("object_id", Daemon.OID_CONTACT_BASE + 2);
		oRow.put("model_data", Utility.convertInt2ByteArray(aiModel, aiModel.length));
		oRow.put("voice_data", new byte[33 * 25]);
		m_oApp.getContentResolver().insert(CVCDB.TRAINED_CONTENT_URI, oRow);

		say("call skipper", "yes");
		ShadowAudioTrack.addAudioDataListener(oEar);
		await(() -> dialed("tel:0933222111"));
		ShadowAudioTrack.removeAudioDataListener(oEar);
		assertTrue(message(), message().startsWith("Call Mark Chen now?"));
		assertTrue(sSaid.toString(), sSaid.indexOf("#") >= 0);
		assertFalse(sSaid.toString(), sSaid.indexOf("Mark Chen") >= 0);
	}
}
