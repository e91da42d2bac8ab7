/*
 * An Android list screen that shows the voice-settings menu and opens the matching page when a row
 * is clicked. On create it loads a shared ProfileMgr, builds the row titles and page IDs from two
 * conditions (a configured digit-dial command and music-service availability), creates a lexicon
 * and 8k/16k recognizer handles, and then publishes itself in m_oLastInst. The static helpers read
 * and write ini values through m_oProfileMgr and reach the engine handles through m_oLastInst.
 * Both statics are cleared in onDestroy, so before the first onCreate or after a destroy the
 * helpers log and return 0, "", null or false.
 */
package com.prilaren.VocabSetting;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.prilaren.cvc.R;
import com.prilaren.cvc.VoiceCommanderActivity;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.Lexicon;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Log;
import com.prilaren.utility.TextEnabledAdapter;

public class VocabSetting extends ListActivity {
    /**
     * Callback contract that reports whether a piece of text is readable, returning true when it
     * is.
     */
    public interface OnDetermineTextReadable {
        boolean OnCheckTxtReadable(String szTxt);
    }
    
    /**
     * Engine handles, where 0 means not created; initRecognizer fills them and releaseRecognizer
     * destroys them and resets them to 0.
     */
    private int m_hLexMgr = 0;
    private int m_hVsr8k = 0;
    private int m_hVsr16k = 0;
    
    private static final String VCSETTING = "VCSetting";

    /**
     * Live instance, assigned at the end of onCreate and cleared in onDestroy; static helpers use
     * it for the engine handles and as the Context when starting the digit service.
     */
    public static VocabSetting m_oLastInst = null;
    /**
     * Shared across instances; created only when null in onCreate and set to null in onDestroy,
     * after which every ini helper falls back to its default result.
     */
    private static ProfileMgr m_oProfileMgr = null;
    
    /**
     * Supported language codes, loaded in onCreate; the language page is usable only when this
     * holds more than one entry.
     */
    private short[] mLangsCode;
    
    protected static int getIntFromDynamicIni(String szSect, String szKey) {
    	return getIntFromDynamicIni(szSect, szKey, 0);
    }
    
    /**
     * Without a ProfileMgr the result is 0 whatever iDefVal is, because iDefVal is passed only to
     * the ProfileMgr lookup.
     */
    protected static int getIntFromDynamicIni(String szSect, String szKey, int iDefVal) {
    	int iVal = 0;
    	
    	if (m_oProfileMgr != null) {
    		iVal = m_oProfileMgr.getDynamicIniInt(szSect, szKey, iDefVal);
    	}
    	else {
    		Log.w("ProfileMgr is null");
    	}
    	return iVal;
    }
    
    /**
     * For non-TTS, returns Main/LanguageCode from the static ini, or "" without a ProfileMgr. For
     * TTS, asks the lexicon how many languages it has: a count of 2 gives "0409", a count of 1
     * logs and gives null, and a negative count such as -3 logs the error and gives null.
     */
    protected static String getLangCode(boolean bTTS) {
    	String szLanguageCode = null;
    	if (false == bTTS) {
    		szLanguageCode = getStringFromStaticIni("Main", "LanguageCode");
    	}
    	else {
    		if (m_oLastInst != null && m_oLastInst.m_hLexMgr != 0) {
        		int iLangCount;
            	// Room for up to four language IDs; only the returned count is used here, not the
            	// IDs.
            	int iLangIDBuff[] = new int[]{0, 0, 0, 0};
            	iLangCount = Lexicon.GetAvailableLanguage(m_oLastInst.m_hLexMgr, iLangIDBuff, iLangIDBuff.length);
            	
            	if (iLangCount > 1) {
            		szLanguageCode = "0409";		//English
            	}
            	else if (iLangCount < 0){
            		Log.e("[getLangCode] GetAvailableLanguage fail: %d", iLangCount);
            	}
            	else {
            		Log.e("[getLangCode] Support one language only");
            	}
            }
            else {
            	Log.e("[getLangCode] Error: %s not existed", (m_oLastInst == null ? "VocabSettingRoid2" : "Lexicon engine"));
            }
    	}
    	return szLanguageCode;
    }
    
    /**
     * Returns "" both when the key is missing (the default passed on) and when no ProfileMgr
     * exists.
     */
    protected static String getStringFromDynamicIni(String szSect, String szKey) {
    	String szVal = "";
    	
    	if (m_oProfileMgr != null) {
    		szVal = m_oProfileMgr.getDynamicIniString(szSect, szKey, "");
    	}
    	else {
    		Log.w("ProfileMgr is null");
    	}
    	return szVal;
    }

    /**
     * Shorthand that reads from the VCSetting section.
     */
    public static String getStringFromStaticIni(String szKey) {

        return getStringFromStaticIni(VCSETTING, szKey);
    }

    public static String getStringFromStaticIni(String szSect, String szKey) {
    	String szVal = "";
		
    	if (m_oProfileMgr != null) {
    		szVal = m_oProfileMgr.getStaticIniString(szSect, szKey, "");
    	}
    	else {
    		Log.w("ProfileMgr is null");
    	}
    	return szVal;
    }
	
	/**
	 * Returns the 8k recognizer handle, or 0 when no instance is live.
	 */
	protected static int getVSR() {
        return (m_oLastInst == null) ? 0 : m_oLastInst.m_hVsr8k;
	}
	
	/**
	 * Chooses between the 16k and 8k handle; either can be 0 if that recognizer was not created.
	 */
	protected static int getVSR(boolean bIs16k) {
		if (m_oLastInst != null) {
			return (bIs16k ? m_oLastInst.m_hVsr16k : m_oLastInst.m_hVsr8k);
		}
		return 0;
	}
    
    /**
     * Creates the lexicon, then one recognizer per model, and reports success only when the 8k
     * handle exists and, on devices supporting 16k, the 16k handle exists too. On failure, any
     * handles already created stay set; releaseRecognizer later destroys each non-zero one.
     */
    private boolean initRecognizer() {
    	boolean bOk = true;
    	
    	m_hLexMgr = Lexicon.Create(this, null);
        if (m_hLexMgr == 0) {
        	Log.w("[initRecognizer] Create lexicon fail");
        	bOk = false;
        }
        else {
        	//create recognizer function 8k / 16k
        	Vsr.SetVsrUse16kModel(false);
			m_hVsr8k = Vsr.CreateRecognizer(m_hLexMgr, null, 0, null, 0, null, 0, 500);
			
			m_hVsr16k = 0;
			if (Utility.isSupport16KSampleRate()) {
				Vsr.SetVsrUse16kModel(true);
				m_hVsr16k = Vsr.CreateRecognizer(m_hLexMgr, null, 0, null, 0, null, 0, 500);
			}
			
			// Example: the 8k handle is created but the device supports 16k and the 16k creation
			// returns 0, so this test is false and the method returns false.
			if (m_hVsr8k != 0 && (!Utility.isSupport16KSampleRate() || m_hVsr16k != 0)) {
				// The flag is switched back before each SetTimeout so every handle is configured
				// under the model mode it was created with.
				Vsr.SetVsrUse16kModel(false);
				// 32767 is the largest value the short parameter can hold.
				Vsr.SetTimeout(m_hVsr8k, (short)32767);
				
				if (Utility.isSupport16KSampleRate()) {
				Vsr.SetVsrUse16kModel(true);
				Vsr.SetTimeout(m_hVsr16k, (short)32767);
				}
			}
			else {
				Log.w("[initRecognizer] CreateRecognizer fail");
	        	bOk = false;
			}
        }
        return bOk;
    }
    
    protected static boolean isStringReadable(String szTxt) {
    	return isStringReadable(szTxt, true);
    }

    /**
     * Asks the lexicon for a pronunciation with language -1 and no output buffers, using only the
     * returned length. A length above 0 means readable, 0 means not readable with no log, and a
     * negative length logs the failure. Without a live instance or lexicon the result is false.
     */
    protected static boolean isStringReadable(String szTxt, boolean bForName) {
    	boolean bOk = false;
    	
    	if (m_oLastInst != null && m_oLastInst.m_hLexMgr != 0) {
    		int iPrnLen = Lexicon.GetPron(m_oLastInst.m_hLexMgr, (short)-1, szTxt, null, null, null, bForName, false);
    		if (iPrnLen < 0) {
    			Log.w("[isStringReadable] GetPron fail: \"%s\" %s, %d", szTxt, (bForName ? "for name" : "not name"), iPrnLen);
    		}
    		bOk = iPrnLen > 0;
    	}
    	return bOk;
    }
    
    /**
     * A true bUserStop is logged as "Failed", anything else as "Succeeded".
     */
    public static void onAccentTrainingStopped(boolean bUserStop) {
    	Log.i("[onAccentTrainingStopped] Accent training finish: %s", (bUserStop ?  "Failed" : "Succeeded"));
    }

    public static void onDigitTrainingStopped(boolean bUserStop) {
    	Log.i("[onDigitTrainingStopped] Digit training finish: %s", (bUserStop ?  "Failed" : "Succeeded"));
    }
    
    /**
     * Each recognizer is destroyed with the model flag set as it was at creation, and the lexicon
     * is destroyed last because both recognizers were created from it. Resetting each handle to 0
     * makes a repeated call do nothing.
     */
    private void releaseRecognizer() {
    	//release all create recognizer
    	if (m_hVsr8k != 0) {
    		Vsr.SetVsrUse16kModel(false);
	    	Vsr.DestroyRecognizer(m_hVsr8k);
	    	m_hVsr8k = 0;
    	}
    	
    	if (m_hVsr16k != 0) {
    		Vsr.SetVsrUse16kModel(true);
	    	Vsr.DestroyRecognizer(m_hVsr16k);
	    	m_hVsr16k = 0;
    	}
    	
    	if (m_hLexMgr != 0) {
    		Lexicon.Destroy(m_hLexMgr);
    		m_hLexMgr = 0;
    	}
    }
    
    /**
     * Returns false only when no ProfileMgr exists; the write itself reports nothing back.
     */
    protected static boolean setIntToDynamicIni(String szSect, String szKey, int iVal) {
    	boolean bOk = true;
    	
    	if (m_oProfileMgr != null) {
    		m_oProfileMgr.setDynamicIniInt(szSect, szKey, iVal);
    	}
    	else {
    		Log.w("ProfileMgr is null");
    		bOk = false;
    	}
    	return bOk;
    }
    
    protected static boolean setStringToDynamicIni(String szSect, String szKey, String szVal) {
    	boolean bOk = true;
    	
    	if (m_oProfileMgr != null) {
    		m_oProfileMgr.setDynamicIniString(szSect, szKey, szVal);
    	}
    	else {
    		Log.w("ProfileMgr is null");
    		bOk = false;
    	}
    	return bOk;
    }
    
    /**
     * For each non-zero language ID, the index and text arrays must be non-null, the total script
     * count must be at least the index count, and the text count must be at least the index count.
     * Any violation logs the sizes and returns false, and the main language is checked before the
     * sub-language. With both IDs 0 no arrays are inspected and the result is true.
     */
    protected static boolean startAccentTraining(int iMainLangID, int iSubLangID, int iMainLangTotalTS, int iSubLangTotalTS,
    		int[] piMainLangTSIdx, int piSubLangTSIdx[], String[] pszMainLangTS, String[] pszSubLangTS) {
    	
    	boolean bOk = true;
    	
        if (iMainLangID != 0 && (piMainLangTSIdx == null || pszMainLangTS == null || 
        	iMainLangTotalTS < piMainLangTSIdx.length || pszMainLangTS.length < piMainLangTSIdx.length)) {
        	Log.w("[startAccentTraining] Error: Main language (%d) with invalid data, total %d scripts, %s/%s trained scripts",
        		iMainLangID, iMainLangTotalTS, (piMainLangTSIdx != null ? Integer.toString(piMainLangTSIdx.length) : "null"), 
        		(pszMainLangTS != null ? Integer.toString(pszMainLangTS.length) : "null") + "");
        	bOk = false;
        }
        else{
        	if (iSubLangID != 0 && (piSubLangTSIdx == null || pszSubLangTS == null || 
                	iSubLangTotalTS < piSubLangTSIdx.length || pszSubLangTS.length < piSubLangTSIdx.length)) {
                	Log.w("[startAccentTraining] Error: Sub-language (%d) with invalid data, total %d scripts, %s/%s trained scripts",
                		iSubLangID, iSubLangTotalTS, (piSubLangTSIdx != null ? Integer.toString(piSubLangTSIdx.length) : "null"), 
                		(pszSubLangTS != null ? Integer.toString(pszSubLangTS.length) : "null"));
                	bOk = false;
            }
        	else {
        		bOk = (iMainLangID == 0) && (iSubLangID == 0);
        	}
        }
        
        return bOk;
    }
    
    /**
     * Requires a live instance, because m_oLastInst is the Context for both the Intent and
     * startService. The handle and script extras are added only when they are non-zero or
     * non-null. Returns true when startService returns a component; a null component or a
     * SecurityException reports the training as stopped.
     */
    protected static boolean startDigitTraining(int iHandle, int[] piTrainingScript) {
    	boolean bOk = false;
    	
        Intent i = new Intent(m_oLastInst, DigitTrainServ.class);
        if (iHandle != 0) {
        	i.putExtra(INTENT_FIELD_HANDLE_DIG, iHandle);
        }
        if (piTrainingScript != null) {
        	i.putExtra(INTENT_FIELD_TSIDX_DIG, piTrainingScript);
        }
        
        try {
        	ComponentName oCN = m_oLastInst.startService(i);
            if (oCN != null) {
            	Log.i("[startDigitTraining] Digit training service start");
            	bOk = true;
            }
            else {
            	Log.e("[startDigitTraining] startService fail");
            	onDigitTrainingStopped(true);
            }
        }
        catch (SecurityException e) {
        	Log.e("[startDigitTraining] startService fail", e);
        	onDigitTrainingStopped(true);
        }
        return bOk;
    }
    
    /**
     * Extra keys for the digit-training service intent.
     */
    public static final String INTENT_FIELD_HANDLE_DIG = "com.prilaren.VocabSetting.HANDLE_DIG";
    public static final String INTENT_FIELD_TSIDX_DIG = "com.prilaren.VocabSetting.TSIDX_DIG";
    
    /**
     * Extra keys for accent-training script data, per main and sub-language.
     */
    public static final String INTENT_FIELD_SCRIPT_MAIN = "com.prilaren.VocabSetting.SCRIPT_MAIN";
    public static final String INTENT_FIELD_SCRIPT_SUB = "com.prilaren.VocabSetting.SCRIPT_SUB";
    public static final String INTENT_FIELD_TSIDX_MAIN = "com.prilaren.VocabSetting.TSIDX_MAIN";
    public static final String INTENT_FIELD_TSIDX_SUB = "com.prilaren.VocabSetting.TSIDX_SUB";
    public static final String INTENT_FIELD_SCRIPTTXT_MAIN = "com.prilaren.VocabSetting.SCRIPTTXT_MAIN";
    public static final String INTENT_FIELD_SCRIPTTXT_SUB = "com.prilaren.VocabSetting.SCRIPTTXT_SUB";
    public static final String INTENT_FIELD_LANGID_MAIN = "com.prilaren.VocabSetting.LANGID_MAIN";
    public static final String INTENT_FIELD_LANGID_SUB = "com.prilaren.VocabSetting.LANGID_SUB";
    
    
	/**
	 * Page IDs run contact 0, app 1, music 2, digit train 3, digit set 4, language 5, advanced 6.
	 * They identify rows, while title arrays are packed by list position.
	 */
	private static final int PAGE_VTAG_APP = 1;
	private static final int PAGE_VTAG_MUSIC = PAGE_VTAG_APP + 1;
	private static final int PAGE_VTAG_CONTACT = 0;
    private static final int PAGE_DIG_TRAIN = PAGE_VTAG_APP + 2;
    private static final int PAGE_DIG_SET = PAGE_VTAG_APP + 3;
    private static final int PAGE_LANG_SET = PAGE_VTAG_APP + 4;
    private static final int PAGE_ADV_SET = PAGE_VTAG_APP + 5;
	
	/**
	 * Row titles indexed by list position, not by page ID; built only when still null.
	 */
	private String[] m_szPageTit = null;
	
	public static final String INTENT_FIELD_TIT_TXTCOLOR = "com.prilaren.VocabSetting.TIT_TXTCOLO";
	public static final String INTENT_FIELD_MAIN_TIT = "com.prilaren.VocabSetting.TIT_MAIN";
	public static final String INTENT_FIELD_PAGE_TIT = "com.prilaren.VocabSetting.TIT_PAGE";
	private static final String EMPTYSTRING = "";
	public static final String INTENT_FIELD_VOICE_TAG = "com.prilaren.VocabSetting.VTAG_TYPE";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int[] aiPages = null;
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_main);
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        
        if (m_oProfileMgr == null) {
        	m_oProfileMgr = new ProfileMgr(this);
        }
        
    	setTitle(m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_APP_TITLE", ""));
		String szCW = m_oProfileMgr.getStaticIniString("VCStaticCommand", "IDS_CMD_DIGIT_DIAL", "");
		
		// A command made only of whitespace counts as not configured, because it is trimmed before
		// the length test.
		if (szCW != null && szCW.trim().length() > 0) {
			if (VoiceCommanderActivity.isMusicServAvailable()) {
		    	if (m_szPageTit == null) {
			    	m_szPageTit = new String[7];
			    	m_szPageTit[PAGE_VTAG_CONTACT] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_CONTACT", EMPTYSTRING);
			    	m_szPageTit[PAGE_VTAG_APP] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_APP", EMPTYSTRING);
			    	m_szPageTit[PAGE_VTAG_MUSIC] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_MUSIC", EMPTYSTRING);
			    	m_szPageTit[PAGE_DIG_TRAIN] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_DIGIT_TRAINER", EMPTYSTRING);
			    	m_szPageTit[PAGE_DIG_SET] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_DIGIT_SETTING", EMPTYSTRING);
			    	m_szPageTit[PAGE_LANG_SET] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_LANGUAGE_SETTING", EMPTYSTRING);
			    	m_szPageTit[PAGE_ADV_SET] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_ADVANCED_SETTING", EMPTYSTRING);
		    	}
			}
			else {
				if (m_szPageTit == null) {	//without music
			    	m_szPageTit = new String[6];
			    	m_szPageTit[PAGE_VTAG_CONTACT] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_CONTACT", EMPTYSTRING);
			    	m_szPageTit[PAGE_VTAG_APP] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_APP", EMPTYSTRING);
			    	// Without the music page, titles after the app page shift down one slot: digit
			    	// train, ID 3, is stored at index 2.
			    	m_szPageTit[PAGE_DIG_TRAIN - 1] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_DIGIT_TRAINER", EMPTYSTRING);
			    	m_szPageTit[PAGE_DIG_SET - 1] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_DIGIT_SETTING", EMPTYSTRING);
			    	m_szPageTit[PAGE_LANG_SET - 1] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_LANGUAGE_SETTING", EMPTYSTRING);
			    	m_szPageTit[PAGE_ADV_SET - 1] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_ADVANCED_SETTING", EMPTYSTRING);
		    	}
				aiPages = new int[] { PAGE_VTAG_CONTACT, PAGE_VTAG_APP, 
						PAGE_DIG_TRAIN, PAGE_DIG_SET, PAGE_LANG_SET, PAGE_ADV_SET};
			}
        }
        else {
        	if (VoiceCommanderActivity.isMusicServAvailable()) {
        		if (m_szPageTit == null) {
        			m_szPageTit = new String[5];
		        	m_szPageTit[PAGE_VTAG_CONTACT] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_CONTACT", EMPTYSTRING);
		        	m_szPageTit[PAGE_VTAG_APP] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_APP", EMPTYSTRING);
		        	m_szPageTit[PAGE_VTAG_MUSIC] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_MUSIC", EMPTYSTRING);
		        	// Without the two digit pages, language (ID 5) lands at index 3 and advanced
		        	// (ID 6) at index 4.
		        	m_szPageTit[PAGE_LANG_SET - 2] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_LANGUAGE_SETTING", EMPTYSTRING);
		        	m_szPageTit[PAGE_ADV_SET - 2] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_ADVANCED_SETTING", EMPTYSTRING);
        		}
		    	aiPages = new int[] { PAGE_VTAG_CONTACT, PAGE_VTAG_APP, PAGE_VTAG_MUSIC, 
		    			PAGE_LANG_SET, PAGE_ADV_SET };
        	}
        	else {
        		if (m_szPageTit == null) {	
			    	m_szPageTit = new String[4];
			    	m_szPageTit[PAGE_VTAG_CONTACT] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_CONTACT", EMPTYSTRING);
			    	m_szPageTit[PAGE_VTAG_APP] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_APP", EMPTYSTRING);
			    	// Without music or digit pages, the shift is three slots: language goes to
			    	// index 2 and advanced to index 3.
			    	m_szPageTit[PAGE_LANG_SET - 3] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_LANGUAGE_SETTING", EMPTYSTRING);
			    	m_szPageTit[PAGE_ADV_SET - 3] = m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_ADVANCED_SETTING", EMPTYSTRING);
		    	}
		    	aiPages = new int[] { PAGE_VTAG_CONTACT, PAGE_VTAG_APP, 
		    			PAGE_LANG_SET, PAGE_ADV_SET };
        	}
		}
        
        // Engine handles are created before m_oLastInst is published, so static helpers cannot
        // reach a partially built instance through it.
        initRecognizer();
        
        mLangsCode = Utility.getAllSupportLang();
        
        // The adapter receives the titles and page IDs, and the listener decides per row whether
        // it is enabled.
        TextEnabledAdapter oAdp = new TextEnabledAdapter(this, mSetListEnabledListener);
        oAdp.setListItems(m_szPageTit, aiPages);
        setListAdapter(oAdp);
        m_oLastInst = this;
        Log.w(EMPTYSTRING);
	}

    private TextEnabledAdapter.OnSetEnabledListener mSetListEnabledListener = 
			new TextEnabledAdapter.OnSetEnabledListener(){

		// Disables the language row when at most one language is supported; every other row is
		// enabled.
		public boolean onSetTextEnabledAdapterState(int i, int pageType) {
			if (pageType == PAGE_LANG_SET && mLangsCode.length <= 1)
				return false;
			
			return true;
		}

	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseRecognizer();
		m_oLastInst = null;
		m_oProfileMgr = null;
		Log.w(EMPTYSTRING);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		boolean bGoNext = true;
		
		Intent oIntent = null;
		switch((int) id) {
			case PAGE_VTAG_CONTACT:
				oIntent = new Intent(this, VoiceTagPage.class);
				oIntent.putExtra(INTENT_FIELD_VOICE_TAG, PAGE_VTAG_CONTACT);
				break;
			case PAGE_VTAG_APP:
				oIntent = new Intent(this, VoiceTagPage.class);
				oIntent.putExtra(INTENT_FIELD_VOICE_TAG, PAGE_VTAG_APP);
				break;
			case PAGE_VTAG_MUSIC:
				oIntent = new Intent(this, VoiceTagPage.class);
				oIntent.putExtra(INTENT_FIELD_VOICE_TAG, PAGE_VTAG_MUSIC);
				break;
			case PAGE_DIG_TRAIN:
				// Opening the trainer is refused with a toast while the digit service runs, so two
				// trainings cannot overlap.
				if (DigitTrainServ.isRunning()) { 
					Toast.makeText(this, VocabSetting.getStringFromStaticIni("IDS_VCSET_CURR_DIGIT"), Toast.LENGTH_LONG).show();
					bGoNext = false;
				}
				else {
					oIntent = new Intent(this, DigitTrainPage.class);
				}
				break;
			case PAGE_DIG_SET:
				oIntent = new Intent(this, DigitSettingPage.class);
				break;
			case PAGE_LANG_SET:
				// Repeats the adapter's enabled test, so a click on a single-language language row
				// opens nothing.
				if(mLangsCode.length > 1 )
					oIntent = new Intent(this, LangSettingPage.class);
				else
					bGoNext = false;
				break;
			case PAGE_ADV_SET:
				// Advanced settings are also blocked while digit training is running.
				if (DigitTrainServ.isRunning()) {
					Toast.makeText(this, VocabSetting.getStringFromStaticIni("IDS_VCSET_CURR_DIGIT"), Toast.LENGTH_LONG).show();
					bGoNext = false;
				}
				else {
					oIntent = new Intent(this, AdvSettingPage.class);
				}
				break;
			default:
				bGoNext = false;
				break;
		}
		// The started page receives this screen's title, the clicked row's title and the title
		// color.
		if (bGoNext && oIntent != null) {
			oIntent.putExtra(INTENT_FIELD_MAIN_TIT, getTitle());
			oIntent.putExtra(INTENT_FIELD_PAGE_TIT, m_szPageTit[position]);
			oIntent.putExtra(INTENT_FIELD_TIT_TXTCOLOR, getTitleColor());
			startActivity(oIntent);
		}
	}
}
