/*
 * Each test builds a recognizer through Vocabulary, loads the microphone with a phrase, and runs
 * listen until the engine gives a final code. It then checks how normalize or normalizeDigit
 * classifies the result and which command IDs Vocabulary reports. The setup runs in a fixed order:
 * shipped files, then the language setting, then Vocabulary and the lexicon handle that every main
 * recognizer is created with.
 */
package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.WaveRecord;
import com.prilaren.engine.Digit;
import com.prilaren.engine.Lexicon;
import com.prilaren.engine.Vsr;
import com.prilaren.stubs.Microphone;

/*
 * The recognizers Vocabulary builds from the shipped commands, hearing the microphone as
 * RecognizerEx feeds them: 80 ms frames from WaveRecord until the engine stops listening.
 */
@RunWith(RobolectricTestRunner.class)
public class VocabularyTest {
	private final Context m_oCtx = RuntimeEnvironment.getApplication();
	private Vocabulary m_oVoc;
	private int m_hLex;

	/**
	 * Runs before every test, so each test starts from the shipped files and the language setting
	 * they give.
	 */
	@Before
	public void shippedLanguage() {
		Utility.copyCVCResourceFiles(m_oCtx);
		Utility.InitLangSetting(m_oCtx);
		m_oVoc = new Vocabulary(m_oCtx);
		m_hLex = Lexicon.Create(m_oCtx, null);
	}

	/**
	 * Returns the first code from AddSample_Nio other than -3. The tests expect 0 for a heard
	 * command, -2 for silence past a timeout and -4 for a digit string.
	 */
	private static int listen(int hRecog, boolean bDig) {
		boolean b16k = Utility.getCurrUse16kFlag();
		int rate = b16k ? 16000 : 8000;
		WaveRecord rec = new WaveRecord();
		// The buffer size is one 80 ms frame of 16-bit samples in bytes. At 16 kHz that is 16000 *
		// 80 / 1000 = 1280 samples, or 2560 bytes. At 8 kHz it is 1280 bytes.
		rec.initialize(1, 16, rate, rate * 80 / 1000 * 2, 100, -1);
		rec.start();
		if (bDig) {
			// The engine's model rate is set to match the recorder's rate before recognition
			// starts.
			Digit.SetDigitUse16kModel(b16k);
			Digit.StartRecognition(hRecog);
		} else {
			Vsr.SetVsrUse16kModel(b16k);
			Vsr.StartRecognition(hRecog);
		}
		int[] ret;
		// The do-while feeds at least one frame. The loop has no frame limit, so an engine that
		// keeps returning -3 keeps the test running.
		do {
			ByteBuffer buf = rec.getByteBufferWave();
			ret = bDig ? Digit.AddSample_Nio(hRecog, buf) : Vsr.AddSample_Nio(hRecog, buf);
		} while (ret[0] == -3);
		// Each listen opens and releases its own recorder for a single recognition.
		rec.stop();
		rec.release();
		return ret[0];
	}

	@Test
	public void aSpokenCommandGivesItsSingleCommandID() {
		int h = m_oVoc.createMainRecognizer(m_hLex, Utility.getCurrUse16kFlag());
		Microphone.say("What time is it");

		assertEquals(0, listen(h, false));
		assertEquals(Vocabulary.RES_SINGLE_COMMAND, m_oVoc.normalize(h));
		assertEquals(21, m_oVoc.getSingleCommandID());
	}

	@Test
	public void aNameAddedAsCentralCommandGivesPreCentralPostPathsForAlikeNames() {
		int h = m_oVoc.createMainRecognizer(m_hLex, Utility.getCurrUse16kFlag());
		// Two near-identical names make the n-best list hold both. The spoken one is expected as
		// the central command and the other at n-best index 1, while the third name stays out of
		// the list.
		Vsr.AddCommandEx(h, "John Smith", false, 0x10000001, 8);
		Vsr.AddCommandEx(h, "Jon Smith", false, 0x10000002, 8);
		Vsr.AddCommandEx(h, "Mary Jones", false, 0x10000003, 8);
		Microphone.say("look for Jon Smith at home");

		assertEquals(0, listen(h, false));
		assertEquals(Vocabulary.RES_GRAMMAR_COMMAND, m_oVoc.normalize(h));
		assertEquals(2, m_oVoc.getPreCommandID());
		assertEquals(0x10000002, m_oVoc.getCentralCommandID());
		assertEquals(1, m_oVoc.getPostCommandID());
		assertEquals(2, m_oVoc.getNBestCommandCount());
		assertEquals(0x10000001, m_oVoc.getNBestCommandID(1));
	}

	@Test
	public void aCallToANameThatIsNoContactOnAPhoneWithoutContactsSaysSo() {
		int h = m_oVoc.createMainRecognizer(m_hLex, Utility.getCurrUse16kFlag());
		Vsr.AddCommandEx(h, "Blue", false, 0x30000001, 8);
		Microphone.say("call Blue");

		assertEquals(0, listen(h, false));
		assertEquals(Vocabulary.RES_CALL_BUT_NO_CONTACT, m_oVoc.normalize(h));
	}

	@Test
	public void onlySilenceTimesOutWithoutResult() {
		int h = m_oVoc.createMainRecognizer(m_hLex, Utility.getCurrUse16kFlag());
		// With only silence on the microphone, this timeout turns the result into -2 instead of a
		// recognition.
		Vsr.SetTimeout(h, (short) 400);
		Microphone.say();

		assertEquals(-2, listen(h, false));
		assertEquals(Vocabulary.RES_NO_RESULT, m_oVoc.normalize(h));
	}

	@Test
	public void spokenDigitsComeBackAsTheNumberToDial() {
		int h = m_oVoc.createDigitRecognizer();
		// Spoken words and digits are mixed in one phrase; "plus one five five five 0 1 2 3" is
		// expected to come back as "+15550123".
		Microphone.say("plus one five five five 0 1 2 3");

		assertEquals(-4, listen(h, true));
		assertEquals(Vocabulary.RES_DIGIT, m_oVoc.normalizeDigit(h));
		assertEquals("+15550123", m_oVoc.getDigit(0));
	}
}
