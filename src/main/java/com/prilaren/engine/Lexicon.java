/*
 * Wraps a native lexicon manager in the VCUtil library that turns a word into phonemes, tone ids
 * and word categories. Create hands back a handle through an int array, LoadConvertFile loads an
 * xml file against it, GetAvailableLanguage and GetPron query it, and Destroy releases it. The
 * constants name the return codes, language ids and accent ids that callers compare against or
 * pass in.
 */
package com.prilaren.engine;

import android.content.Context;

public class Lexicon {

	static {
		System.loadLibrary("VCUtil");
	}

	/**
	 * Success is 0 and every error is negative. The error values are not contiguous and are listed
	 * out of numeric order (-11 comes before -7, -6 and -9), so compare against the named
	 * constants rather than a range.
	 */
	public static final int LEXMGR_SUCCESS = 0;

	// Errors
	public static final int LEXMGR_ERR_KERNEL_NOT_INIT = -1;
	public static final int LEXMGR_ERR_COMMAND_IS_EMPTY = -11;
	public static final int LEXMGR_ERR_IllegalHandle = -7;
	public static final int LEXMGR_ERR_IllegalLexID = -6;
	public static final int LEXMGR_ERR_LanguageNotFound = -9;
	public static final int LEXMGR_ERR_OPT_FAIL = -9000;
	public static final int LEXMGR_ERR_INVALID_MOD = -9001;
	public static final int LEXMGR_ERR_INVALID_DATE = -9002;
	public static final int LEXMGR_ERR_FILE_ERROR = -16;
	public static final int LEXMGR_ERR_IllegalChar = -40;

	
	
	/**
	 * Language ids here start at 1, with 0 meaning undefined, and they do not match Digit's ids.
	 * English is 2 here but 1 in Digit, so values must be mapped, not passed across.
	 */
	public static final int LEXMGR_LANG_UNDEFINED = 0;
	public static final int LEXMGR_LANG_MANDARIN = 1;
	public static final int LEXMGR_LANG_ENGLISH = 2;
	public static final int LEXMGR_LANG_GERMAN = 3;
	public static final int LEXMGR_LANG_SPANISH = 4;
	public static final int LEXMGR_LANG_FRENCH = 5;
	public static final int LEXMGR_LANG_ITALIAN = 6;
	public static final int LEXMGR_LANG_KOREAN = 7;
	public static final int LEXMGR_LANG_CANTONESE = 8;
	public static final int LEXMGR_LANG_RUSSIAN = 9;
	public static final int LEXMGR_LANG_PORTUGUESE = 10;
	public static final int LEXMGR_LANG_THAI = 11;
	public static final int LEXMGR_LANG_ARABIC = 12;
	public static final int LEXMGR_LANG_JAPANESE = 13;
	public static final int LEXMGR_LANG_DUTCH = 14;
	public static final int LEXMGR_LANG_POLISH = 15;
	public static final int LEXMGR_LANG_CZECH = 16;
	public static final int LEXMGR_LANG_TURKISH = 17;
	public static final int LEXMGR_LANG_DANISH = 18;
	public static final int LEXMGR_LANG_SWEDISH = 19;
	public static final int LEXMGR_LANG_NORWEGIAN = 20;
	public static final int LEXMGR_LANG_FINNISH = 21;
	public static final int LEXMGR_LANG_GREEK = 22;

	/**
	 * Each accent id encodes its language as language * 100 + n. For example, NORTH_AMERICA 201 is
	 * English (2), accent 1, and BRITISH 202 is accent 2, so dividing an accent id by 100 gives
	 * its LEXMGR_LANG_* value; 0 means undefined.
	 */
	public static final int LEXMGR_ACCENT_UNDEFINED = 0;

	public static final int LEXMGR_ACCENT_TAIWAN = 101;
	public static final int LEXMGR_ACCENT_CHINA = 102;
	public static final int LEXMGR_ACCENT_MIXED_MANDARIN = 103;

	public static final int LEXMGR_ACCENT_NORTH_AMERICA = 201;
	public static final int LEXMGR_ACCENT_BRITISH = 202;
	public static final int LEXMGR_ACCENT_MIXED_ENGLISH = 203;
	
	/**
	 * Both Spanish accents, 401 and 402, divide to LEXMGR_LANG_SPANISH, which is 4.
	 */
	public static final int LexMgr_ACCENT_SPANISH = 401;
	public static final int LexMgr_ACCENT_SOUTH_AMERICA = 402;
	
	public static final int LEXMGR_ACCENT_FRANCE = 501;
	
	public static final int LEXMGR_ACCENT_ITALY = 601;
	
	public static final int LEXMGR_ACCENT_KOREA = 701;
	
	/**
	 * 801 / 100 = 8, which is LEXMGR_LANG_CANTONESE, not Mandarin.
	 */
	public static final int LEXMGR_ACCENT_HONGKONG = 801;
	
	public static final int LEXMGR_ACCENT_RUSSIA = 901;
	
	public static final int LEXMGR_ACCENT_BRAZIL = 1001;
	/**
	 * Portuguese has two accents, 1001 and 1002, and both divide to LEXMGR_LANG_PORTUGUESE, which
	 * is 10.
	 */
	public static final int LexMGR_ACCENT_PORTUGAL = 1002;
	
	public static final int LEXMGR_ACCENT_THAILAND = 1101;
	
	/**
	 * 1201 / 100 = 12, which is LEXMGR_LANG_ARABIC.
	 */
	public static final int LEXMGR_ACCENT_MIDDLEEAST = 1201;
	
	public static final int LEXMGR_ACCENT_JAPAN = 1301;
	
	public static final int LEXMGR_ACCENT_NETHERLANDS = 1401;
	
	public static final int LEXMGR_ACCENT_POLAND = 1501;
	
	/**
	 * Listed out of order, but it still follows the rule: 301 / 100 = 3, LEXMGR_LANG_GERMAN.
	 */
	public static final int LEXMGR_ACCENT_GERMANY = 301;
	
	public static final int LEXMGR_ACCENT_CZECH = 1601;
	
	public static final int LEXMGR_ACCENT_TURKEY = 1701;
	
	public static final int LEXMGR_ACCENT_DENMARK = 1801;
	
	public static final int LEXMGR_ACCENT_SWEDEN = 1901;
	
	public static final int LEXMGR_ACCENT_NORWAY = 2001;
	
	public static final int LEXMGR_ACCENT_FINLAND = 2101;
	
	/**
	 * The last accent, 2201, maps to LEXMGR_LANG_GREEK, which is 22. GetPron takes its language as
	 * a short, so these int constants need an explicit cast there.
	 */
	public static final int LEXMGR_ACCENT_GREECE = 2201;


	/**
	 * LxMgr_Create() create a lexicon handle
	 * 
	 * @param context
	 *            the context represent of current context.
	 * @param handle
	 *            the return represent of lexicon handle.
	 */
	public native static int Create(Context context, int[] handle);

	/**
	 * LxMgr_Destroy() destroy a lexicon handle
	 * 
	 * @param handle
	 *            the parameter represent of lexicon handle.
	 */
	public native static int Destroy(int handle);

	/**
	 * LxMgr_LoadConvertFile() load the xml of lexicon for creating lexicon.
	 * 
	 * @param LxMgr_handle
	 *            the context represent of lexicon handle.
	 * @param pFileName
	 *            the parameter represent of file path.
	 */
	public native static int LoadConvertFile(int LxMgr_handle, String pFileName);

	/**
	 * LxMgr_GetAvailableLanguage()
	 * 
	 * @param LxMgr_handle
	 *            the context represent of lexicon handle.
	 * @param array
	 *            the parameter represent of language array.
	 * @param array_size
	 *            the parameter represent of array size.
	 */
	public native static int GetAvailableLanguage(int LxMgr_handle, int[] array,
			int array_size);

	/**
	 * LxMgr_GetPron()
	 * 
	 * @param LxMgr_handle
	 *            the parameter represent of lexicon handle.
	 * @param Lang
	 *            the parameter represent of language ID.
	 * @param Word
	 *            the parameter represent of word.
	 * @param Phoneme
	 *            the destination for phoneme.
	 * @param ToneID
	 *            the destination for toneid.
	 * @param WordCategory
	 *            the destination for word category.
	 * @param ToneSupport
	 *            if language is Chinese, this value represent whether to use
	 *            entone.
	 * @param StressSupport
	 *            if language is English, this value represent whether to use
	 *            word stress.
	 */
	public native static int GetPron(int LxMgr_handle, short Lang, String Word,
			byte[] Phoneme, byte[] ToneID, byte[] WordCategory,
			boolean ToneSupport, boolean StressSupport);

}
