/*
 * Checks that the prompt player ends a prompt as failed when its audio track cannot open. The
 * shadow makes every AudioTrack report an uninitialized state. The test gives the player a handler
 * that records each message it is sent, queues a silence item of 100 and plays it. It then waits
 * up to ten seconds for the first message and checks its what and arg1.
 */
package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The prompt player on a device whose audio output cannot be opened
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayStreamAudioTest.TrackWithoutOutput.class)
public class PlayStreamAudioTest
{
	// Every audio track is created but fails to initialize
	@Implements(AudioTrack.class)
	public static class TrackWithoutOutput extends ShadowAudioTrack
	{
		@Implementation
		protected int getState()
		{
			return AudioTrack.STATE_UNINITIALIZED;
		}
	}

	@Test
	public void aTrackThatCannotOpenEndsThePromptAsFailed() throws Exception
	{
		final LinkedBlockingQueue<Message> oSent = new LinkedBlockingQueue<Message>();
		// Handler's send and post methods all end in sendMessageAtTime, so overriding it catches
		// each message before it reaches the main looper. The test thread can therefore block in
		// poll without idling that looper, whichever thread the player sends from. A copy is kept
		// so the assertions do not depend on what the sender later does with its own message.
		Handler oHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public boolean sendMessageAtTime(Message oMsg, long lUptime)
			{
				return oSent.add(Message.obtain(oMsg));
			}
		};
		PlayStreamAudio oPsa = new PlayStreamAudio(RuntimeEnvironment.getApplication(), oHandler);

		oPsa.init();
		oPsa.addSilenceAudioItem(100);
		oPsa.play();
		// poll gives null after ten seconds, so a player that never reports fails the test at
		// assertNotNull instead of hanging.
		Message oEnd = oSent.poll(10, TimeUnit.SECONDS);
		assertNotNull(oEnd);
		assertEquals(5, oEnd.what);
		assertEquals(1, oEnd.arg1);
		oPsa.release();
	}
}
