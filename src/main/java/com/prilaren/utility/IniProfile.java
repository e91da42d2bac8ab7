package com.prilaren.utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;

public class IniProfile
{
	private static final String LOG_TAG = "IniProfile";

	protected String m_sFileName = "";
	protected long m_lFileTime = 0;
	protected HashMap<String, HashMap<String, String>> m_mapSection = new HashMap<String, HashMap<String, String>>();
	
	/*
	 * Resolves \\uxxxx, \\\\, \\t, \\n and \\f escapes in a value.
	 */
	protected static String unescape(String s)
	{
		int slashu = 4;
		int length = s.length();
		StringBuilder result = new StringBuilder(length);
		for (int i = 0; i < length;) {
			char ch = s.charAt(i++);
			if (ch == '\\' && i < length) {	// a backslash at the end stays as it is
				ch = s.charAt(i++);
				if (ch == 'u') {
					try {
						ch = (char) Integer.parseInt(s.substring(i, i + slashu), 16);
						i += slashu;
					} catch (RuntimeException e) {
						throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
					}
				} else {
					int index = "\\tnf".indexOf(ch);
					if (index >= 0) {
						ch = "\\\t\n\f".charAt(index);
					}
				}
			}
			result.append(ch);
		}
		
		return result.toString();
	}
	
	/*
	 * Writes \\, tab, newline and form feed as the escapes unescape() resolves, a carriage return as \\u000d.
	 */
	protected static String escape(String s)
	{
		StringBuilder result = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			int index = "\\\t\n\f".indexOf(ch);
			if (index >= 0)
				result.append('\\').append("\\tnf".charAt(index));
			else if (ch == '\r')
				result.append("\\u000d");
			else
				result.append(ch);
		}
		return result.toString();
	}
	
	//////////////////////////////////////////////
	// Public member functions
	//////////////////////////////////////////////
	public IniProfile ()
	{
	}
	public IniProfile (String sIniFile)
	{
		setIniFile(sIniFile);
	}

	public String getFileName ()
	{
		return m_sFileName;
	}
	
	public int getInt (String sSection, String sKey, int iDefaultValue, boolean isReadSync)
	{
		String sDefaultValue = String.valueOf(iDefaultValue),
			   sReturnValue = getString(sSection, sKey, sDefaultValue, isReadSync);
		
		try {
			iDefaultValue = Integer.valueOf(sReturnValue);
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		
		return iDefaultValue;
	}
	
	public String getString (String sSection,
							 String sKey,
							 String sDefault,
							 boolean isReadSync)
	{
		if (isReadSync)
			syncFileData();
		
		synchronized(this) {
			sSection = (sSection != null) ? sSection : "";
			
			HashMap<String, String>
				valueMap = null;
			String sValue = null;
			
			if (m_mapSection.isEmpty())
				Log.w("Section pool is empty");
			
			valueMap = m_mapSection.get(sSection);
			if (valueMap == null) {
				Log.d("Section not found: \"%s\", %d section in list",
						sSection, m_mapSection.size());
				sValue = sDefault;
			} else {
				if (valueMap.isEmpty())
					Log.d("Key pool is empty: \"%s\"", sSection);
				
				sValue = valueMap.get(sKey);
				if (sValue == null) {
					Log.d("Key not found: \"%s\", %d keys in section",
							sKey, valueMap.size());
			    	sValue = sDefault;
				} else
					Log.d("Get [%s]/%s: %s", sSection, sKey, sValue);
			}
				
			return sValue;
		}
	}

	public void release()
	{
		synchronized (this)
		{
	    	for (String section : m_mapSection.keySet()) {
	    		m_mapSection.get(section).clear();
	    	}
	    	m_mapSection.clear();
	    	m_sFileName = "";
	    	m_lFileTime = 0;
		}
    }

	public boolean setIniFile (String sIniFile)
	{
		release();
		
		synchronized (this)
		{

			BufferedReader brIniFile = null;
			boolean isSuccess = true;
			
			try
			{
				// test file
				File newFile = new File(sIniFile);
				if (newFile.exists() == false) {
					Log.e("File not existed: %s", sIniFile);
					isSuccess = false;
					return isSuccess;
				}
				m_lFileTime = newFile.lastModified();
				
				// INI file uses UTF-16
				brIniFile = new BufferedReader(new InputStreamReader(new FileInputStream(newFile), Charset.forName("UTF-16")), 8 * 1024);
				HashMap<String, String> mapCurrentSection = new HashMap<String, String>();
				
				m_mapSection.put("", mapCurrentSection);
				
				if (true){
					String sLine = null,
						   sCurrentSection = null;
					
					while ((sLine = brIniFile.readLine()) != null)
					{
						// skip empty lines
						if (sLine.length() != 0) {
							final int chCommentMark = ';';
							int iPos;
							
							// check comment
							if (sLine.charAt(0) == chCommentMark)
								continue;
							// section?
							else if (sLine.charAt(0) == '[' && sLine.charAt(sLine.length() - 1) == ']') {
								if (mapCurrentSection.isEmpty())
									Log.i("\"%s\" section without key", sCurrentSection);
								sCurrentSection = sLine.substring(1, sLine.length() - 1);
								mapCurrentSection = new HashMap<String, String>();
								m_mapSection.put(sCurrentSection, mapCurrentSection);
							} else if ((iPos = sLine.indexOf('=')) > 0)
								mapCurrentSection.put(sLine.substring(0, iPos), unescape(sLine.substring(iPos + 1, sLine.length())));
						}
					}
					if (mapCurrentSection.isEmpty())
						Log.i("\"%s\" section without key", sCurrentSection);
				}
				
			} catch (Exception e) {
				Log.e("Load file fail: %s", e, sIniFile);
				isSuccess = false;
			} finally {
				if (brIniFile != null) {
					try {
						brIniFile.close();
					} catch (IOException e) {
						Log.e("SetIniFile() failed during close ", e);
					}
				}
			}

			if (isSuccess == true) {
				m_sFileName = sIniFile.toString();
				
				if (m_mapSection.isEmpty())
					Log.w("Section list is empty");
			}
				
			return isSuccess;
		}
    }

	protected void syncFileData ()
	{
		File ini = new File(m_sFileName);

		if (ini.exists()) {
			if (m_lFileTime != ini.lastModified()) {
				setIniFile(m_sFileName);
			}
		} else {
			Log.w("File not found: \"%s\"", m_sFileName);
			String sFileName = m_sFileName;
			release();
			m_sFileName = sFileName;	// keep the path: a write creates the file anew
		}
	}
	
	public void writeInt (String sSection, String sKey, int iValue)
	{
		writeString(sSection, sKey, String.valueOf(iValue));
	}
	
	public void writeString (String sSection, String sKey, String sValue)
	{
		BufferedWriter brOutputFile = null;
		
		syncFileData();

		synchronized(this)
		{			
			sSection = (sSection != null) ? sSection : "";
			
			HashMap<String, String>
				mapCurrentSection = m_mapSection.get(sSection);
			
			// add a new section?
			if (mapCurrentSection == null) {
				mapCurrentSection = new HashMap<String, String>();
				m_mapSection.put(sSection, mapCurrentSection);
			}
			
			if (mapCurrentSection.get(sKey) != null)	// key is already existed?
				mapCurrentSection.remove(sKey);			// remove old key
			mapCurrentSection.put(sKey, sValue);

			// output file
			try {
				if (true) {
					brOutputFile = new  BufferedWriter(new OutputStreamWriter(new  FileOutputStream(new File(m_sFileName)), Charset.forName("UTF-16")), 8 * 1024);
					
					if (true) {
						HashMap<String, String>
							mapDefaultSection = m_mapSection.get("");

						for (String sKeySection : mapDefaultSection.keySet()) {
							String sKeyValue = mapDefaultSection.get(sKeySection);
							
							if (sKeySection.length() > 0) {
								brOutputFile.write(sKeySection);
								brOutputFile.write("=");
								brOutputFile.write(escape(sKeyValue));
								brOutputFile.newLine();
							}
						}
						if (!mapDefaultSection.isEmpty())
							brOutputFile.newLine();
					}

					// write file
					for (String sKeySection : m_mapSection.keySet())
					{
						// save the INI file
						String sKeyValue;
						if (sKeySection.length() == 0)
							continue;
						brOutputFile.write("[");
						brOutputFile.write(sKeySection);
						brOutputFile.write("]");
						brOutputFile.newLine();
						mapCurrentSection = m_mapSection.get(sKeySection);

						for (String s : mapCurrentSection.keySet()) {
							sKeyValue = mapCurrentSection.get(s);
							if (s.length() > 0) {
								brOutputFile.write(s);
								brOutputFile.write("=");
								brOutputFile.write(escape(sKeyValue));
								brOutputFile.newLine();
							}
		
						}
						brOutputFile.newLine();
					}
				}
			} catch (java.io.IOException ioe) {
				Log.e(LOG_TAG, ioe.toString());
			} finally{
				if (brOutputFile != null) {
					try {
						brOutputFile.flush();
						brOutputFile.close();
					} catch (java.io.IOException e) {
						Log.e(LOG_TAG, "SetIniFile() failed during close " + e);
					}
				}
			}

			// update file time
			m_lFileTime = new File(m_sFileName).lastModified();
		}
	}
}
