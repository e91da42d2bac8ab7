/*
 * Reads the language data after the shipped resource files have been copied before each test. It
 * covers which languages are supported, prompts, commands and settings from the static ini, the
 * file a sub-language falls back to, and values kept by the dynamic ini.
 */
package com.prilaren.cvc.vcutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import android.content.Context;

import com.prilaren.engine.VCUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageDataTest {
	private final Context m_oCtx = RuntimeEnvironment.getApplication();

	@Before
	public void copyShippedData() {
		Utility.copyCVCResourceFiles(m_oCtx);
	}

	@Test
	public void shippedStaticIniGivesTheLanguagesPromptsAndCommandWords() {
		short[] langs = Utility.getAllSupportLang(Utility.CVC_DATA_DIRECTORY);
		// Sorted so the check does not depend on the order the languages are found in; 0x0409 and
		// 0x0809 are 1033 and 2057 in decimal.
		Arrays.sort(langs);
		assertArrayEquals(new short[] {0x0409, 0x0809}, langs);

		// Drops any cached instance so the ini is read from the files copied for this test.
		VCStaticIni.releaseCurrentInstance();
		VCStaticIni ini = VCStaticIni.getInstance(m_oCtx);
		assertEquals("at home?", ini.getString("VCStaticPrompt", "IDS_CALL_HOME_B", ""));
		assertEquals("cancel@no", ini.getString("VCStaticCommand", "IDS_CMD_CANCEL", ""));
		assertEquals(10000, ini.getInt("VCEngineSetting", "Timeout", 0));
	}

	@Test
	public void aSubLanguageWithNoEngineTakesTheFileOfASupportedOneOfTheSameLanguage() throws Exception {
		short[] langs = Utility.getAllSupportLang();
		// For example, a second language of 0x0809 gives "Help.0809.htm". An empty file of that
		// name is created so that a match can be found.
		String other = String.format("Help.%04X.htm", langs[1]);
		new File(Utility.CVC_DATA_DIRECTORY, other).createNewFile();
		// The language is restored in finally, so a failed assertion does not leave 0x0C09 set for
		// later tests.
		short old = VCUtil.getSpecifiedLanguage();
		VCUtil.specifyLanguage((short) 0x0C09); // English (Australia): no engine library
		try {
			assertEquals(other, Utility.getLangFileName(m_oCtx, "Help.htm", '.', false));
		} finally {
			VCUtil.specifyLanguage(old);
		}
	}

	@Test
	public void dynamicIniKeepsAWrittenDigitDialValueAndTheOtherSettings() {
		// Written by one instance and read by a new one, so the value must have been saved and not
		// just held in memory.
		new VCDynamicIni(m_oCtx).writeInt("DigitDial", "CmdRejectionLevel", 15);

		VCDynamicIni ini = new VCDynamicIni(m_oCtx);
		assertEquals(15, ini.getInt("DigitDial", "CmdRejectionLevel", 0));
		// Keys that were never written are expected to keep their existing values.
		assertEquals(6, ini.getInt("DigitDial", "LegalDigitLength2", 0));
		assertEquals("NULL", ini.getString("DigitDial", "AdaptModelFile", ""));
	}
}
