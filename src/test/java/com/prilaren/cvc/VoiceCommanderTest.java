/*
 * Drives the whole voice dialog. Each test scripts the phrases the microphone will hear, starts
 * VoiceCommanderActivity through AppHost, and pumps until a condition holds or WAIT_MS passes. The
 * conditions read broadcasts counted by Broadcasts, the activities started on the application, and
 * the dialog's message text. Phrases are used one per listening round in the order given, so a
 * command and its answer are passed together.
 */
package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.prilaren.cvc.enums.VCAction;
import com.prilaren.stubs.AppHost;
import com.prilaren.stubs.Microphone;
import com.prilaren.stubs.MusicPlayer;
import com.prilaren.stubs.PhoneData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.Predicate;

// The voice dialog as the app joins it: the activity, the service, the engine and the phone's stand-ins
@RunWith(RobolectricTestRunner.class)
public class VoiceCommanderTest
{
	/**
	 * Upper bound for each await. await fails the test when runUntil returns false.
	 */
	private static final long WAIT_MS = 30000;
	private final Application m_oApp = RuntimeEnvironment.getApplication();
	private final AppHost m_oHost = new AppHost();
	private final ArrayList<Intent> m_aoStarted = new ArrayList<Intent>();
	/**
	 * Built when the test object is created, so it counts from before the activity starts.
	 */
	private final Broadcasts m_oHeard = new Broadcasts(m_oApp);
	private VoiceCommanderActivity m_oAct;

	@Before
	public void setUp() throws Exception
	{
		PhoneData.install();
	}

	@After
	public void tearDown()
	{
		// Runs after each test whether it passed or failed.
		m_oHost.close();
	}

	/**
	 * Phrases are queued before the activity starts because the first listening round begins
	 * without any click, as opensListensRestartsLeavesAndComesBack shows.
	 */
	private void start(String... asPhrase)
	{
		Microphone.say(asPhrase);
		m_oAct = m_oHost.start(VoiceCommanderActivity.class);
	}

	// Rounds of listening: the recognizer sets up its progress bar for each
	private int listens()
	{
		return m_oHeard.count(VCAction.ACTION_SET_PROGRESS_MAX, 0);
	}

	private void await(java.util.function.BooleanSupplier oCond)
	{
		assertTrue(m_oHost.runUntil(oCond, WAIT_MS));
	}

	/**
	 * getNextStartedActivity removes each intent it returns, so the intents are moved into
	 * m_aoStarted. Later checks can then still match an activity that an earlier poll already
	 * drained, as in helpByVoiceAndAboutFromTheMenu and the repeated calls made by await.
	 */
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
		// Uri.equals compares the full string form, so the number must match exactly, with no
		// spaces or dashes.
		return started(i -> Intent.ACTION_CALL.equals(i.getAction()) && Uri.parse(sTel).equals(i.getData()));
	}

	private String message()
	{
		return ((TextView) m_oAct.findViewById(R.id.TEXT_MESSAGE)).getText().toString();
	}

	@Test
	public void opensListensRestartsLeavesAndComesBack()
	{
		start();
		// By the first listening round the progress dialog has been created but is no longer
		// showing.
		await(() -> m_oHeard.count(3) == 1 && listens() == 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The restart button starts a second round, which raises both counts to 2.
		m_oAct.findViewById(R.id.BTN_RESTART).performClick();
		await(() -> m_oHeard.count(3) == 2 && listens() == 2);

		// Sending the activity to the background must make the service see it as off before it is
		// brought back, which gives the third round.
		m_oHost.activity().pause().stop();
		await(() -> !m_oHost.service(VoiceCommander.class).isActivityOn());
		m_oHost.activity().restart().start().resume();
		await(() -> m_oHeard.count(3) == 3 && listens() == 3);
	}

	@Test
	public void busyPhoneShowsItsMessageAndDoesNotListen()
	{
		// The call state is set before the activity starts, so a call is already in progress when
		// the dialog opens.
		Shadows.shadowOf(m_oApp.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		start();
		// The condition is never true, so this simply pumps for one second; the false result is
		// ignored.
		m_oHost.runUntil(() -> false, 1000);
		assertEquals("Voice commands are off during a call.", ShadowToast.getTextOfLatestToast());
		assertTrue(m_oAct.isFinishing());
		assertTrue(VoiceCommander.isRunning());
		assertEquals(0, m_oHeard.count(3));
	}

	@Test
	public void silenceGivesTheSayAgainPrompt()
	{
		start();
		await(() -> m_oHeard.count(36) == 1 && listens() == 2);
	}

	@Test
	public void tellsTheTime()
	{
		start("what time is it");
		await(() -> m_oHeard.count(29) == 1);
		// The message is passed as the assertion text so a failure shows it. The pattern takes
		// hours, a colon and two minute digits, then any suffix before " now.".
		assertTrue(message(), message().matches("It is \\d+:\\d\\d.* now\\."));
	}

	@Test
	public void helpByVoiceAndAboutFromTheMenu()
	{
		start("help");
		await(() -> started(i -> CVCHelp.class.getName().equals(i.getComponent().getClassName())));
		Shadows.shadowOf(m_oAct).clickMenuItem(3);
		assertTrue(started(i -> About.class.getName().equals(i.getComponent().getClassName())));
	}

	@Test
	public void goodbyeClosesTheDialog()
	{
		start("goodbye");
		await(() -> m_oAct.isFinishing());
	}

	@Test
	public void callHistoryOpensTheCallLog()
	{
		start("call history");
		await(() -> started(i -> CallLog.Calls.CONTENT_URI.equals(i.getData())));
		assertEquals("Opening the call history.", message());
	}

	@Test
	public void redialCallsTheLastNumberCalledOnYes()
	{
		// The outgoing call is added first and an incoming call after it. Redial must still dial
		// the outgoing number, so the later incoming call is skipped.
		PhoneData.addCall(m_oApp, "outgoing", "0223456789", "Ann Lee", "home");
		PhoneData.addCall(m_oApp, "incoming", "0911222333", "Bob Wu", "mobile");
		// "yes" answers the confirmation prompt that the message shows before dialing.
		start("redial", "yes");
		await(() -> dialed("tel:0223456789"));
		assertTrue(message(), message().startsWith("Call Ann Lee now?"));
	}

	@Test
	public void callbackWithoutHistorySaysSo()
	{
		start("callback");
		await(() -> m_oHeard.count(32) == 1 && m_oHeard.count(21) == 1);
		assertEquals("No phone number", message());
	}

	@Test
	public void digitDialCallsTheSpokenNumberOnYes()
	{
		// Three rounds: the command, the digits and the confirmation. Digits spoken apart are
		// dialed as one number, and the message puts the number on its own first line.
		start("digit dial", "0 2 1 2 3 4 5 6 7", "yes");
		await(() -> dialed("tel:021234567"));
		assertTrue(message(), message().startsWith("021234567\n"));
	}

	@Test
	public void musicCommandsReachThePlayer()
	{
		MusicPlayer oPlayer = MusicPlayer.bind(m_oApp);

		PhoneData.addSong(m_oApp, "Blue", "Sea", "Ann", 1);
		PhoneData.addSong(m_oApp, "Green", "Sea", "Ann", 2);
		start("play music");
		await(oPlayer::isPlaying);
		assertEquals("Playing music.", message());

		// The next phrase is queued before the restart click, so the new round hears "next". Queue
		// position 1 is the second song.
		Microphone.say("next");
		m_oAct.findViewById(R.id.BTN_RESTART).performClick();
		await(() -> oPlayer.getQueuePosition() == 1);
	}

	// Released before the player's service has connected, the music agent still lets it go
	@Test
	public void musicAgentUnbindsThePlayerBeforeItConnects()
	{
		MusicPlayer.bind(m_oApp);
		MscAgent.setMscFuncSup(true);
		// The agent is released right after creation, before the player's connection can be
		// delivered. No bound service connection may remain afterwards.
		MscAgent.releaseInst(MscAgent.createInst(m_oApp));
		assertTrue(Shadows.shadowOf(m_oApp).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void playMusicWithoutMusicSaysSo()
	{
		MusicPlayer.bind(m_oApp);
		start("play music");
		await(() -> m_oHeard.count(37) == 1);
		assertEquals("There is no music on the phone.", message());
	}

	@Test
	public void musicCommandsNeedAPlayer()
	{
		// Binding to the player component now fails, so "play music" must not give the no-music
		// result.
		Shadows.shadowOf(m_oApp).declareComponentUnbindable(MusicPlayer.COMPONENT);
		start("play music");
		await(() -> m_oHeard.count(36) == 1);
		assertEquals(0, m_oHeard.count(37));
	}

	@Test
	public void remoteClientStopsStartsAndSelects() throws Exception
	{
		start();
		await(() -> listens() == 1);
		// In the same process asInterface returns the service's own Stub, so the calls below run
		// directly on the service.
		IVoiceCommanderService oSvc = IVoiceCommanderService.Stub.asInterface(
				m_oHost.service(VoiceCommander.class).onBind(new Intent()));

		oSvc.stop(false);
		// The phrases are queued while stopped, so the rounds after start hear them.
		Microphone.say("digit dial", "0 2 1 2 3 4 5 6 7");
		oSvc.start(true);
		// The listen count is cumulative over the test, so 4 includes the round from before stop.
		await(() -> m_oHeard.count(12) == 1 && listens() == 4);
		assertTrue(oSvc.getActivityState());
		// Picks the first number offered, which is then dialed.
		oSvc.selectPhoneNumber(0);
		await(() -> dialed("tel:021234567"));
	}
}
