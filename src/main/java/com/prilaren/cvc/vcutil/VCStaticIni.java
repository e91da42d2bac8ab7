/*
 * Lazily created singleton that finds the language-specific VCStatic.ini, first in the data
 * directory and then in the lib directory. It serves int and string lookups that fall back to the
 * caller's default. The IniProfile is static, so it outlives any instance and is reused by later
 * ones.
 */
package com.prilaren.cvc.vcutil;

import android.content.Context;

import com.prilaren.utility.IniProfile;
import com.prilaren.utility.Log;

import java.io.File;

public class VCStaticIni {

	private static VCStaticIni m_oInst = null;
	private boolean m_bInit = false;
	private static IniProfile m_oIniProfile = null;
	
	private VCStaticIni(Context context) {
		init(context);
	}
	
	public static VCStaticIni getInstance(Context context) {
		// Initialisation is retried while the last attempt found no file; a null context returns
		// the current instance, which may be null or uninitialised.
		if (m_oInst == null || !m_oInst.m_bInit) {
			if (context != null) {
				m_oInst = new VCStaticIni(context);
			}
		}
		return m_oInst;
	}

	private void init(Context context) {
		String iniFile = Utility.getLangFileName(context, "VCStatic.ini", '.', true);

		// Check data folder
		String fullPath = Utility.CVC_DATA_DIRECTORY + "/" + iniFile;
		File iniF = new File(fullPath);
		if (!iniF.exists()) {
			// Check lib path
			fullPath = Utility.CVC_LIB_DIRECTORY + "/" + iniFile;
			iniF = new File(fullPath);
			if (!iniF.exists()) {
				// With no file found, the old profile is dropped so that the getters return the
				// defaults.
				if (m_oIniProfile != null) {
					m_oIniProfile.release();
					m_oIniProfile = null;
				}

				Log.w("File not found: %s", fullPath);
				m_bInit = false;
				return;
			}
		}
		// An existing profile is kept across instances and reloaded only when the resolved path
		// differs.
		if (m_oIniProfile == null) {
			m_oIniProfile = new IniProfile(fullPath);
		}
		else if (fullPath.compareTo(m_oIniProfile.getFileName()) != 0) {	// Only reload when the path changed
			m_oIniProfile.setIniFile(fullPath);
		}
		m_bInit = true;
	}

	public static void releaseCurrentInstance() {
		// Only the instance is cleared; the next getInstance with a context re-runs init on the
		// retained profile.
		m_oInst = null;
	}

	public int getInt(String section, String key, int defaultValue) {
		if (m_oIniProfile != null) {
			return m_oIniProfile.getInt(section, key, defaultValue, false);
		}
		// Reached when no ini file was found.
		return defaultValue;
	}

	public String getString(String section, String key, String defaultValue) {
		if (m_oIniProfile != null) {
			return m_oIniProfile.getString(section, key, defaultValue, false);
		}
		return defaultValue;
	}
}
