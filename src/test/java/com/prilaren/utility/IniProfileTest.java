/*
 * Round-trips awkward values through IniProfile files. A value holding backslashes and a line
 * break is written by one instance and read by a second. A stored value that ends in a backslash
 * must not swallow the key on the next line. Each file is made by ini() in the test's own
 * temporary folder.
 */
package com.prilaren.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The settings' INI file (VCDynamic.ini), written by the settings pages and read back by the dialog
@RunWith(RobolectricTestRunner.class)
public class IniProfileTest {
	@Rule
	public TemporaryFolder m_oDir = new TemporaryFolder();

	private File ini(String sText) throws Exception {
		File oFile = m_oDir.newFile("VCDynamic.0409.ini");
		FileOutputStream os = new FileOutputStream(oFile);
		// Java's "UTF-16" charset writes a big-endian byte order mark before the text.
		os.write(sText.getBytes(Charset.forName("UTF-16")));
		os.close();
		return oFile;
	}

	@Test
	public void aValueWithBackslashesAndANewLineReadsBackAsWritten() throws Exception {
		File oFile = ini("[DigitDial]\nUseAdaptedModel=0\n");
		String sValue = "D:\\backup\\tags\nsecond line";
		new IniProfile(oFile.getPath()).writeString("DigitDial", "AdaptModelFile", sValue);

		// A new instance reads the file afresh, so the value must survive on disk. UseAdaptedModel
		// checks that the rest of the section is left intact.
		IniProfile oIni = new IniProfile(oFile.getPath());
		assertEquals(sValue, oIni.getString("DigitDial", "AdaptModelFile", "", false));
		assertEquals(0, oIni.getInt("DigitDial", "UseAdaptedModel", -1, false));
	}

	@Test
	public void aValueEndingInABackslashLoadsWithTheRestOfTheFile() throws Exception {
		// As file text this is AdaptModelFile=D:\ with the backslash as the last character before
		// the line break.
		File oFile = ini("[DigitDial]\nAdaptModelFile=D:\\\nUseAdaptedModel=1\n");
		IniProfile oIni = new IniProfile();
		assertTrue(oIni.setIniFile(oFile.getPath()));
		assertEquals("D:\\", oIni.getString("DigitDial", "AdaptModelFile", "", false));
		assertEquals(1, oIni.getInt("DigitDial", "UseAdaptedModel", -1, false));
	}
}
