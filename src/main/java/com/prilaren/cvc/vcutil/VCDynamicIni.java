package com.prilaren.cvc.vcutil;

import android.content.Context;

import com.prilaren.utility.IniProfile;

import java.io.File;

public class VCDynamicIni extends IniProfile {
	
	/**
	 * Constructor
	 * 
	 * @param	context (Context)	The context
	 * 
	 */
	public VCDynamicIni(Context context) {
		String iniFile = Utility.getLangFileName(context, "VCDynamic.ini", '.', true);

		// Get the root directory from data
		File filesPath = context.getFilesDir();
		String path = filesPath.getAbsolutePath();
		// Cut "files" at the end of the path and use "res" instead.
		int pos = path.lastIndexOf('/');
		if (pos >= 0) {
			path = path.substring(0, pos + 1) + "res";
		}

		String fullPath =  path + "/" + iniFile;
		File iniF = new File(fullPath);
		if (!iniF.exists()) {
			fullPath =  "/data/anr/prilaren/" + iniFile;
			iniF = new File(fullPath);
			if (!iniF.exists()) {
				return;
			}
		}

		setIniFile(fullPath);
	}

	public int getInt(String section, String key, int defaultValue) {
		return super.getInt(section, key, defaultValue, true);
	}
	
	public String getString(String section, String key, String defaultValue) {
		return super.getString(section, key, defaultValue, true);
	}
}
