/*
 * Runs full voice rounds on the phone data loaded before each test, hearing phrases given to the
 * microphone, and checks the state broadcasts, the message text and the activities started. say
 * opens VoiceCommanderActivity, waits for the command list and progress broadcasts, restarts the
 * round, waits for a second state-3 broadcast and only then gives the phrases. Tests then wait on
 * state counts from the Broadcasts receiver or on started intents. started drains Robolectric's
 * started-activity queue into m_aoStarted on each call, so repeated checks still see intents
 * drained earlier.
 */
package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.cvc.enums.VCAction;
import com.prilaren.daemon.Daemon;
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
	/**
	 * Registered when the test object is built, so it records broadcasts from the first round
	 * onward.
	 */
	private final Broadcasts m_oHeard = new Broadcasts(m_oApp);
	/**
	 * Keeps every drained intent, because getNextStartedActivity removes each one it returns.
	 */
	private final ArrayList<Intent> m_aoStarted = new ArrayList<Intent>();
	/**
	 * Set by say, so tap and message can only be used after say.
	 */
	private VoiceCommanderActivity m_oAct;

	@Before
	public void setUp() throws Exception
	{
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

	// Opens the dialog and, once the Daemon has given it the phone's names, restarts it and says the phrases
	private void say(String... asPhrase)
	{
		m_oAct = m_oHost.start(VoiceCommanderActivity.class);
		await(() -> m_oHeard.any(VCAction.ACTION_ADD_ALLCOMMANDS) && m_oHeard.any(VCAction.ACTION_SET_PROGRESS_MAX));
		m_oAct.findViewById(R.id.BTN_RESTART).performClick();
		// A count of 2 means the state-3 broadcast came for both the first round and the restarted
		// one; the phrases reach the microphone only then.
		await(() -> m_oHeard.count(3) == 2);
		Microphone.say(asPhrase);
	}

	private void tap(int iList, int iRow)
	{
		ListView oList = (ListView) m_oAct.findViewById(iList);

		// getView builds a fresh row view, and performItemClick passes it with the row number as
		// both position and id.
		oList.performItemClick(oList.getAdapter().getView(iRow, null, oList), iRow, iRow);
	}

	private boolean started(Predicate<Intent> oWhich)
	{
		// Draining first and then searching the kept list lets a later call still find an intent
		// drained by an earlier one.
		for (Intent oIntent; (oIntent = Shadows.shadowOf(m_oApp).getNextStartedActivity()) != null; )
		{
			m_aoStarted.add(oIntent);
		}
		return m_aoStarted.stream().anyMatch(oWhich);
	}

	private boolean dialed(String sTel)
	{
		// Parsed Uris are compared, so sTel must be in the exact form that was dialled, such as
		// tel:0912345678.
		return started(i -> Intent.ACTION_CALL.equals(i.getAction()) && Uri.parse(sTel).equals(i.getData()));
	}

	private boolean launched(String sClass)
	{
		// Intents with no component, such as the dial intents, are skipped before the class name
		// is read.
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
		// The message is read once the state-7 broadcast has come once; the second phrase, mobile,
		// then leads to the dial.
		await(() -> m_oHeard.count(7) == 1);
		assertTrue(message(), message().startsWith("Call Anna Lee - home, work or mobile?"));
		await(() -> dialed("tel:0912345678"));
	}

	@Test
	public void alikeNamesGiveTheListAndATapOnTheSecondCallsIt()
	{
		say("call John Smith");
		// The first state-6 broadcast comes with the two-entry list, and tapping row 1 brings a
		// second one with the new prompt.
		await(() -> m_oHeard.count(6) == 1);
		assertEquals(2, ((ListView) m_oAct.findViewById(R.id.NBEST_LIST)).getAdapter().getCount());
		tap(R.id.NBEST_LIST, 1);
		await(() -> m_oHeard.count(6) == 2);
		assertTrue(message(), message().startsWith("Call Jon Smyth on mobile?"));
		Microphone.say("yes");
		await(() -> dialed("tel:0966654321"));
	}

	@Test
	public void noNumberAtTheAskedPlaceAsksAgainAndASecondCustomLabelDials()
	{
		// The contact has only the custom labels Boat and Cabin, so asking for mobile fails and
		// the second phrase picks Cabin's number.
		PhoneData.addContact(m_oApp, 9, "Zed", "", "Park", "Boat:0911000111", "Cabin:0922000222");
		say("call Zed Park at mobile", "Cabin");
		await(() -> m_oHeard.count(7) == 1);
		assertEquals("No mobile number for Zed Park ", message());
		await(() -> dialed("tel:0922000222"));
	}

	@Test
	public void lookForOpensTheTappedContact()
	{
		say("look for Anna Lee");
		await(() -> m_oHeard.count(25) == 1);
		tap(R.id.LIST, 0);
		// The viewed Uri must be the people content Uri with id 1 appended.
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
		// An added app labelled Note gives the phrase more than one close match, so the list
		// appears and row 1 launches NoteActivity.
		PhoneData.addApp(m_oApp, "com.example.note", "com.example.note.NoteActivity", "Note");
		say("execute Notes");
		await(() -> m_oHeard.count(50) == 1);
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
		// The queue must hold song ids 1 and 2, in that order.
		assertEquals(Arrays.asList(1L, 2L), oPlayer.getQueue());
	}
}
