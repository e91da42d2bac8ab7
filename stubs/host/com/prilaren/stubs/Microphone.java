/*
 * Stand-in for the phone's microphone: what the user says, as the speech engine's stand-in
 * (stubs/vcutil) hears it. A phrase becomes "text PCM": 0x02, its UTF-8 bytes and 0x03, byte k a run
 * of equal samples (k even ? + : -)(8192 + 64 * byte), then silence (zeros). Installed as Robolectric's
 * AudioRecord source, it hands out the phrases said, each followed by silence, and then only silence.
 */
package com.prilaren.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class Microphone implements ShadowAudioRecord.AudioRecordSource
{
	private static final int BASE = 8192;
	private static final int STEP = 64;
	// Samples a byte lasts: 5 ms at 16 kHz, 10 ms at 8 kHz
	private static final int RUN = 80;
	// Silence after a phrase: longer than the engine's 300 ms end of an utterance at 16 kHz
	private static final int PAUSE = 8000;

	private final ArrayDeque<short[]> m_oPhrases = new ArrayDeque<short[]>();
	private short[] m_sNow = null;
	private int m_iPos = 0;

	private Microphone(String[] phrases)
	{
		for (String phrase : phrases)
			m_oPhrases.add(speech(phrase));
	}

	/**
	 * From now on the microphone hears these phrases, one after another, each followed by
	 * silence, and then only silence.
	 */
	public static void say(String... phrases)
	{
		ShadowAudioRecord.setSource(new Microphone(phrases));
	}

	/**
	 * A phrase as stand-in speech, followed by silence.
	 */
	private static short[] speech(String phrase)
	{
		byte[] b = phrase.getBytes(StandardCharsets.UTF_8);
		short[] s = new short[(b.length + 2) * RUN + PAUSE];
		for (int k = 0; k < b.length + 2; k++) {
			int v = (k == 0) ? 2 : (k == b.length + 1) ? 3 : (b[k - 1] & 0xFF);
			Arrays.fill(s, k * RUN, (k + 1) * RUN, (short) ((k % 2 == 0 ? 1 : -1) * (BASE + STEP * v)));
		}
		return s;
	}

	@Override
	public synchronized int readInShortArray(short[] data, int off, int size, boolean blocking)
	{
		for (int i = 0; i < size; i++) {
			if (m_sNow == null || m_iPos == m_sNow.length) {
				m_sNow = m_oPhrases.poll();
				m_iPos = 0;
			}
			data[off + i] = (m_sNow != null) ? m_sNow[m_iPos++] : 0;
		}
		return size;
	}
}
