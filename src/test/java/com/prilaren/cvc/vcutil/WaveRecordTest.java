/*
 * Feeds WaveRecord a shadowed microphone and checks the frames it hands out. It covers their size,
 * that samples run on across reads smaller than a frame, the ByteBuffer form, and that frames come
 * at the microphone's pace. A microphone that gives nothing must still yield a silent frame after
 * a wait.
 */
package com.prilaren.cvc.vcutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import android.media.MediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class WaveRecordTest {
	// AudioRecorder's 16 kHz frame: 80 ms
	private static final int SAMPLES = 16000 * 80 / 1000;

	@Test
	public void handsFramesOfTheAskedSizeAtTheMicrophonesPace() {
		// A microphone counting up, in pieces smaller than a frame
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private short m_sNext = 0;

			@Override
			public int readInShortArray(short[] data, int off, int size, boolean blocking) {
				// Returns at most 500 samples per read, so one 1280-sample frame takes three
				// reads: 500, 500 and 280.
				int n = Math.min(size, 500);
				for (int i = 0; i < n; i++)
					data[off + i] = m_sNext++;
				return n;
			}
		});
		WaveRecord rec = new WaveRecord();
		// The buffer size is one frame in bytes: 1280 × 2 = 2560.
		rec.initialize(MediaRecorder.AudioSource.MIC, 16, 16000, SAMPLES * 2, 50, 10000);
		long t0 = System.nanoTime();
		assertTrue(rec.start());

		short[] first = rec.getShortWave();
		short[] second = rec.getShortWave();
		ByteBuffer third = rec.getByteBufferWave();
		long ms = (System.nanoTime() - t0) / 1000000;
		rec.stop();
		rec.release();

		assertEquals(SAMPLES, first.length);
		// Samples count from 0, so the first frame ends at 1279 and the second starts at 1280,
		// with no sample lost or repeated.
		assertEquals(SAMPLES - 1, first[SAMPLES - 1]);
		assertEquals(SAMPLES, second[0]);
		assertEquals(0, third.position());
		assertEquals(SAMPLES * 2, third.limit());
		// The third frame starts at 2560. Byte offset 2 is its second sample, 2561.
		assertEquals(2 * SAMPLES + 1, third.getShort(2));
		// Three 80 ms frames need at least 240 ms, less 5 ms of slack, so frames are not handed
		// out faster than the microphone would give them.
		assertTrue("3 frames in " + ms + " ms", ms >= 3 * 80 - 5);
	}

	@Test
	public void aSilentMicrophoneGivesASilentFrameAfterTheTimeout() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int off, int size, boolean blocking) {
				return 0;
			}
		});
		WaveRecord rec = new WaveRecord();
		// 640 samples at 8 kHz are one 80 ms frame. With 200 as the last argument, the frame is
		// expected after at least 195 ms and well under two seconds.
		rec.initialize(MediaRecorder.AudioSource.MIC, 16, 8000, 640 * 2, 50, 200);
		rec.start();
		long t0 = System.nanoTime();
		short[] frame = rec.getShortWave();
		long ms = (System.nanoTime() - t0) / 1000000;
		rec.release();

		assertEquals(640, frame.length);
		assertEquals(0, frame[639]);
		assertTrue("waited " + ms + " ms", ms >= 195 && ms < 2000);
	}
}
