/*
 * Prepares and queries speech-recognition resources on Android: it copies bundled assets into the
 * app's res folder, picks the library and data folders from the files found there, and reads
 * language codes out of libVSR8k.XXXX.so file names. Those two folder paths are shared static
 * fields; until copyCVCResourceFiles runs they hold fixed defaults, and isLanguageSupport,
 * isFileExist, getLangFileName and InitLangSetting all look files up in them. Language selection
 * weighs a saved choice, the device locale and the installed files, then hands the result to
 * VCUtil.specifyLanguage. The class also holds hex and byte-array converters, string trimming
 * helpers, a string encryption helper and a cached probe of 16 kHz recording support.
 */
package com.prilaren.cvc.vcutil;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.prilaren.cvc.PlayStreamAudio;
import com.prilaren.engine.VCUtil;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utility {
	/**
	 * Process-wide holder for one PlayStreamAudio, set and read only through setPlayStreamAudio
	 * and getPlayStreamAudio.
	 */
	private static PlayStreamAudio mPlayStreamAudio = null;
    /**
     * Three-state cache for isSupport16KSampleRate: UNDEFINED means the device has not been probed
     * yet, and after one probe the value is TRUE or FALSE for the rest of the process.
     */
    private static final int FLAG_SUPPORT_16K_UNDEFINED = 0;
    private static final int FLAG_SUPPORT_16K_TRUE      = 1;
    private static final int FLAG_SUPPORT_16K_FALSE     = 2;
    private static int mSupport16KFlag = FLAG_SUPPORT_16K_UNDEFINED;
    /**
     * Starts true so that getCurrUse16kFlag probes the device lazily; setUseBluetoothFlag
     * overwrites it.
     */
    private static boolean mCurrUse16kFlag = true;
    
    /**
     * Folder searched first for libVSR8k language libraries; copyCVCResourceFiles may replace it
     * with the res folder, a sibling lib folder or /system/lib.
     */
    public static String CVC_LIB_DIRECTORY = "/data/data/com.prilaren.cvc/lib";
    /**
     * Second folder searched for language files and data; copyCVCResourceFiles may replace it with
     * the folder that holds the files.
     */
    public static String CVC_DATA_DIRECTORY = "/data/data/com.prilaren.cvc/res";
    private static final String ASSET_COPY_SUBDIR_NAME = "copy";

	/**
	 * Reads the string as packed groups of 8 hex digits, each giving one int with the first digit
	 * most significant; case is ignored, trailing characters beyond a multiple of 8 are dropped,
	 * and any other character throws NumberFormatException.
	 */
	public static int[] convString2IntArray(String strA)
			throws NumberFormatException {
		int i, j;

		// Integer division: a 20-character string gives 2 ints and its last 4 characters are never
		// read.
		int[] intA = new int[strA.length() / 8];
	
		for (i = 0; i < intA.length; i++) {
			int value = 0;
			for (j = 0; j < 8; j++) {
				int byteHi;
				char c = strA.charAt(i * 8 + j);
				if (c >= '0' && c <= '9') {
					byteHi = c - '0';
				}
				else if (c >= 'a' && c <= 'f') {
					byteHi = c - 'a' + 10;
				}
				else if (c >= 'A' && c <= 'F') {
					byteHi = c - 'A' + 10;
				}
				else {
					throw new NumberFormatException (
		    				"convString2IntArray(): Character [" + c + "] format!");
				}
		
				// turn the next byte into the LSB of the value variable
				value <<= 4;
				value |= byteHi;
			}
		
			intA[i] = value;
		}
	
		return intA;
	}

	/**
	 * Inverse of convString2IntArray: writes length ints from offset as 8 uppercase hex digits
	 * each, zero-padded, e.g. 26 becomes "0000001A".
	 */
	public static String convIntArray2String(int[] intA, int offset, int length) {
		// Buffer is pre-sized to length * 8 characters so each digit can be placed by index with
		// setCharAt.
		StringBuffer strBuf = new StringBuffer(new String(
				new char[length * 8]));

		for (int i = 0; i < length; i++) {
			int value = intA[offset + i];
			for (int j = 0; j < 8; j++) {
				byte hexDigit = (byte) (value & 0xf);
				// separate the left 4 bits

				char hexChar;
				if (hexDigit > 9) {
					hexChar = (char) (hexDigit - 10 + 'A');
				}
				else {
					hexChar = (char) (hexDigit + '0');
				}
				// Digits are produced lowest first, so each one is written from the right end of
				// its 8-character group.
				strBuf.setCharAt(i * 8 + 8 - 1 - j, hexChar);
				// Unsigned shift keeps negative values exact: -1 yields "FFFFFFFF" rather than
				// looping on sign bits.
				value >>>= 4;
			}
		}

		return strBuf.toString();
	}
    
	/**
	 * Halves the sample rate by keeping every even-index sample and dropping the odd ones, with no
	 * filtering; input of 5 samples gives 2.
	 */
	public static short[] convert16kAudioTo8k(short[] pcm16k) {
        // Null or a single sample gives null rather than an empty array.
        if ((pcm16k == null) || (pcm16k.length < 2)) {
            return null;
        }
        
		short[] pcm8k = new short[pcm16k.length / 2];
        
		for (int i = 0; i < pcm8k.length; i++) {
			pcm8k[i] = pcm16k[i * 2];
		}

		return pcm8k;
	}
    
    /**
     * Packs the first length bytes into big-endian ints, padding the last int with zero bytes;
     * bytes {1,2,3,4,5} with length 5 give div 2, len 8 and ints {0x01020304, 0x05000000}.
     */
    public static int[] convertByte2IntArray(byte[] bytes, int length) {
		int[] aInt = null;
		int len = length;
		int div = (len + 4 - 1) / 4;
		len = div * 4;

		byte[] byteA = new byte[len];

		aInt = new int[len / 4];

		for (int i = 0; i < length; i++) {
			byteA[i] = bytes[i];
		}
		for (int i = length; i < len; i++) {
			byteA[i] = 0;
		}
		for (int i = 0, j = 0; i < len;) {
			// Each byte is masked with 0xFF before shifting so a negative byte does not spread
			// sign bits over the higher bytes.
			int temp = ((((byteA[i++] & 0xFF) << 24) | ((byteA[i++] & 0xFF) << 16))
					| ((byteA[i++] & 0xFF) << 8) | (byteA[i++] & 0xFF));
			aInt[j++] = temp;
		}

		return aInt;
	}

    /**
     * Inverse of convertByte2IntArray: writes the first length ints as 4 bytes each, most
     * significant first, so 0x01020304 becomes {1,2,3,4}.
     */
    public static byte[] convertInt2ByteArray(int[] aInt, int length) {
		byte[] byteA = new byte[4 * length];

		for (int i = 0; i < length; i++) {
			int value = aInt[i];

			for (int j = 0; j < 4; j++)
				byteA[i * 4 + j] = (byte) (value >> (4 - 1 - j) * 8);
		}

		return byteA;
	}

    /**
     * Copies the assets under "copy" into the res folder beside the app's files folder, then
     * chooses CVC_DATA_DIRECTORY and CVC_LIB_DIRECTORY from where the language files are found;
     * returns false only if listing or copying throws.
     */
    public static boolean copyCVCResourceFiles(Context ctxContext) {
        AssetManager mgrAsset = ctxContext.getAssets();
        Log.i("into copyCVCResourceFiles()");
        
        // A files folder of /data/data/pkg/files gives /data/data/pkg/res here.
        String strDataPath = ctxContext.getFilesDir().getAbsolutePath();
        int index = strDataPath.lastIndexOf('/');
        if (index >= 0) {
            strDataPath = strDataPath.substring(0, index);  // remove /files
        }
        strDataPath += "/res";
        
        File dirTemp = new File(strDataPath);
        if (!dirTemp.isDirectory()) {
            // mkdir creates only the last folder level, so this works only when the parent already
            // exists.
            dirTemp.mkdir();
        }
        
        boolean bCopied = true;
        try {
            String[] assets = mgrAsset.list("copy");
            if ((assets != null) && (assets.length > 0)) {
                final int BUF_SIZE = 1024;
                int iReadBytes;
                byte[] abBuf = new byte[BUF_SIZE];
                
                for (int i = 0; i < assets.length; i++) {
                    String strFileName = strDataPath + "/" + assets[i];
                    File fTemp = new File(strFileName);
                    // Files already present are kept as they are, so an earlier copy is never
                    // overwritten by a newer asset.
                    if (fTemp.exists() == false) {
                        try (InputStream isAssetStream = mgrAsset.open("copy/" + assets[i]);
                                FileOutputStream fosRawStream = new FileOutputStream(strFileName)) {
                            // A read that returns 0 or -1 ends the copy.
                            while ((iReadBytes = isAssetStream.read(abBuf)) > 0) {
                                fosRawStream.write(abBuf, 0, iReadBytes);
                            }
                            fosRawStream.flush();
                        }
                    }
                }
                CVC_DATA_DIRECTORY = strDataPath;
                String dirLib = strDataPath.substring(0, strDataPath.lastIndexOf('/')) + "/lib";
                // Lib folder search order is res, then the sibling lib folder, then /system/lib,
                // judged by whether any libVSR8k*.so file is there; if none has one,
                // CVC_LIB_DIRECTORY keeps its previous value.
                if (Utility.getAllSupportLang(CVC_DATA_DIRECTORY).length > 0) {
                    CVC_LIB_DIRECTORY = CVC_DATA_DIRECTORY;
                }
                else if (Utility.getAllSupportLang(dirLib).length > 0) {
                    CVC_LIB_DIRECTORY = dirLib;
                }
                else if (Utility.getAllSupportLang("/system/lib").length > 0) {
                    CVC_LIB_DIRECTORY = "/system/lib";
                }
            }
            else {
                // With no assets to copy, the data folder is not forced to res; it is chosen below
                // by where a VCStatic*.ini file is found, in the same folder order as the lib
                // search.
                String dirLib = strDataPath.substring(0, strDataPath.lastIndexOf('/')) + "/lib";
                if (Utility.getAllSupportLang(strDataPath).length > 0) {
                    CVC_LIB_DIRECTORY = strDataPath;
                }
                else if (Utility.getAllSupportLang(dirLib).length > 0) {
                    CVC_LIB_DIRECTORY = dirLib;
                }
                else if (Utility.getAllSupportLang("/system/lib").length > 0) {
                    CVC_LIB_DIRECTORY = "/system/lib";
                }
                
                // Only the array length is used here, so just the presence of a matching file
                // matters.
                if (Utility.getAllSupportLang(strDataPath, "VCStatic*.ini").length > 0) {
                    CVC_DATA_DIRECTORY = strDataPath;
                }
                else {
                    if (Utility.getAllSupportLang(dirLib, "VCStatic*.ini").length > 0) {
                        CVC_DATA_DIRECTORY = dirLib;
                    }
                    else {
                        if (Utility.getAllSupportLang("/system/lib", "VCStatic*.ini").length > 0) {
                            CVC_DATA_DIRECTORY = "/system/lib";
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("", e);
            bCopied = false;
        }
        
        // Runs even after an exception, so VCDynamic ini files are copied from whichever folders
        // are set at this point.
        CopyVCDynamic(ctxContext, CVC_DATA_DIRECTORY);
        CopyVCDynamic(ctxContext, CVC_LIB_DIRECTORY);
        
        return bCopied;
    }
    
    /**
     * Filters file names by a pattern with one '*': the name must start with the text before it
     * and end with the text after it.
     */
    static class VCFilenameFilter implements FilenameFilter {
        private int mStarIndex = -1;
        private String mFilterString = "";
        private String mStartWith = "";
        private String mEndWith = "";

        public void setFilterString(String filterString) {
            mFilterString = filterString;

            // Only filter file name so remove file path from filter string.
            int i = mFilterString.lastIndexOf('/');
            if (i != -1) {
            	mFilterString = mFilterString.substring(i + 1);
            }

            // Only the first '*' is a wildcard; e.g. "libVSR8k*.so" gives start "libVSR8k" and end
            // ".so".
            mStarIndex = mFilterString.indexOf('*');
            if (mStarIndex != -1) {
            	mStartWith = mFilterString.substring(0, mStarIndex);
            	mEndWith = mFilterString.substring(mStarIndex + 1);
            }
        }

        @Override
        public boolean accept(File dir, String filename) {
            // A pattern with no '*' accepts every file rather than only an exact name.
            if (mStarIndex == -1) { // Don't have wildcard in filter string.
                return (true);
            }
            else {
                return ((filename.startsWith(mStartWith)) && (filename.endsWith(mEndWith)));
            }
        }
    }

    /**
     * Lists language codes of the libVSR8k*.so files in resDir.
     */
    public static short[] getAllSupportLang(String resDir) {
        return getAllSupportLang(resDir, "libVSR8k*.so");
    }
    
    /**
     * Returns one code per file matching strFilter, read from the text between the first and last
     * dots of its name; an empty array means the folder is missing, unreadable or has no match.
     */
    public static short[] getAllSupportLang(String dir, String strFilter){
        short[] langCodes = null;
        
        langCodes = new short[0];
        
        VCFilenameFilter filter = new VCFilenameFilter();
        File[] subFile = null;
        File dirFile = null;
        
        dirFile = new File(dir);
        filter.setFilterString(strFilter);     
        subFile = dirFile.listFiles(filter);
        if ((subFile == null) || (subFile.length == 0)) {
            Log.d("[getAllSupportLang] no file match in path %s", dir);
            return langCodes;
        }
        
        langCodes = new short[subFile.length];
        
        for (int i = 0; i < subFile.length; i++) {
            String fileName = subFile[i].getName();
            // For "libVSR8k.0409.so" this gives "0409".
            String tempLang = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
            if (tempLang.length() != 4) {
                // Stops at the first name whose middle part is not 4 characters, returning the
                // array with that entry and any later ones left 0.
                return langCodes;
            }
            else {
                // The first hex pair is the high byte and the second the low byte: "0409" gives 4
                // and 9, combined to 0x0409; a pair above 7F makes Byte.parseByte throw
                // NumberFormatException, which is not caught here.
                byte subLang = Byte.parseByte(tempLang.substring(0, 2), 16);
                byte primaryLang = Byte.parseByte(tempLang.substring(2, 4), 16);
                langCodes[i] = (short) (subLang << 8 | primaryLang);
            }
        }
        
        return langCodes;
    }
    
    /**
     * Inserts the separator and a 4-digit hex language code before the extension, e.g. "cmd.txt",
     * '_' and 0x0409 give "cmd_0409.txt"; with always true that name is returned at once,
     * otherwise a plain name that already exists is returned unchanged.
     */
    public static String getLangFileName(Context context, String fileName, char seperator, boolean always) {
    	String result = "";
        short langCode = 0;
        short candidateLangCode, englishUkLangCode;
        
        // When always is false and the plain name exists in the lib or data folder, result stays
        // empty and the original name is returned at the end.
        if (always || isFileExist(context, fileName)==false) {	        
	        // A language chosen through VCUtil wins over the device UI language.
	        if (VCUtil.getSpecifiedLanguage() > 0)
	        {
                langCode = VCUtil.getSpecifiedLanguage();
	        }
	        else
	        {
		        langCode = getDefaultUILanguageCode(context);
	        }
	        
            byte primaryLang = Utility.getPrimaryLangID(langCode);
            Utility.getSubLangID(langCode);
            
            // A name without a dot gets the code appended at its end, e.g. "cmd" becomes
            // "cmd_0409".
            int index = fileName.lastIndexOf('.');
            String prefix = null;
            String suffix = null;
            if (index != -1) {
            	prefix = fileName.substring(0, index);
            	suffix = fileName.substring(index);
            }
            else {
            	prefix = fileName;
            	suffix = "";
            }
            
    		result = String.format("%s%s%04X%s", prefix,
            		String.valueOf(seperator), langCode, suffix);
	        
            // Fallback order when the first name has no installed library or file: the same
            // primary id with each sub-language id from 0 up to 20, then English USA, then English
            // UK, then the first installed language.
            if (always == false
                    && (Utility.isLanguageSupport(langCode) == false || isFileExist(context, result) == false)) {
	            boolean isMatch = false;
	            for (byte i = 0; i < 21; i++)
	            {
                    candidateLangCode = Utility.makeLangCode(primaryLang, i);
                    result = String.format("%s%s%04X%s", prefix,
                    		String.valueOf(seperator), candidateLangCode, suffix);
                    
                    // always is false on this path, so a candidate needs both its libVSR8k library
                    // and the composed file.
                    if (always || (Utility.isLanguageSupport(candidateLangCode) && isFileExist(context, result)))
                    {
                    	isMatch = true;
                    	break;
                    }
	            }
	            
			    if (isMatch==false) {
				    candidateLangCode = (short) VCUtil.convertLangVSR2OS(Vsr.VSR_LANG_ENGLISH_USA);
				    result = String.format("%s%s%04X%s", prefix,
						    String.valueOf(seperator), candidateLangCode, suffix);
	
				    if (always==false
						    && (Utility.isLanguageSupport(candidateLangCode) == false || isFileExist(
								    context, result) == false)) {
					    englishUkLangCode = (short) VCUtil.convertLangVSR2OS(Vsr.VSR_LANG_ENGLISH_UK);
					    result = String.format("%s%s%04X%s", prefix,
							    String.valueOf(seperator), englishUkLangCode, suffix);
	
					    if (always == false
							    && (Utility.isLanguageSupport(englishUkLangCode) == false || isFileExist(
									    context, result) == false)) {
						    short[] supportLangA = getAllSupportLang();
	
						    // With no installed language at all, result is emptied so the original
						    // fileName is returned.
						    if (null == supportLangA || supportLangA.length == 0) {
							    result = "";
						    } else {
							    result = String.format("%s%s%04X%s", prefix,
									    String.valueOf(seperator), supportLangA[0],
									    suffix);
						    }
					    }
				    }
			    }
            }
		}
    	
        if (result.length()==0) {
        	result = fileName.toString();
        }

		return result;
    }
    
    /**
     * Maps the device locale string, e.g. "en_US", to a VSR language and then to an OS-style code;
     * returns 0 when anything throws, after logging the exception and the current call stack.
     */
    public static short getDefaultUILanguageCode(Context context) {
        short langCode = 0;
        
        try {
            String lang = context.getResources().getConfiguration().locale.toString();

            int vsrLang = ConvertLangUI2VSR(lang);
            langCode = (short) VCUtil.convertLangVSR2OS(vsrLang);
            Log.d("[getDefaultUILang] lang=%s, lang code=%d code=%04X", lang, langCode, langCode);
        }
        catch (Exception ex) {
            Log.e("[getDefaultLang]", ex);
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if (stack != null) {
                for (int i = 0; i < stack.length; i++) {
                    Log.e("\t%d. %s", i, stack[i]);
                }
            }
        }
        
        return langCode;
    }
    
    public static byte getPrimaryLangID(short langCode)
    {
        // Only the low 10 bits are kept and the byte cast then keeps the low 8, so 0x0409 gives
        // 0x09.
        byte primaryLang = (byte) (langCode & 0x3FF);
        return primaryLang;
    }
    
    public static byte getSubLangID(short langCode)
    {
        // Arithmetic shift by 10: 0x0409 gives 1.
        byte subLang = (byte) (langCode >> 10);
        return subLang;
    }
    
    /**
     * Inverse of getPrimaryLangID and getSubLangID: makeLangCode(9, 1) gives 1 << 10 | 9 = 0x0409.
     */
    public static short makeLangCode(byte primaryLangID, byte subLangID)
    {
        short langCode = (short) ( (subLangID << 10 | primaryLangID) );
        return langCode;
    }
    
    /**
     * A language counts as supported when libVSR8k.XXXX.so, XXXX being its 4 uppercase hex digits,
     * exists in the lib folder or else in the data folder.
     */
    public static boolean isLanguageSupport(short langCode)
    {
        String name = String.format("libVSR8k.%04X.so", langCode);
        
        File lib = new File(Utility.CVC_LIB_DIRECTORY + "/" + name);
        if (lib.exists())
        {
            return true;
        }
        else
        {
            File data = new File(Utility.CVC_DATA_DIRECTORY + "/" + name);
            if (data.exists())
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Looks for fileName in CVC_LIB_DIRECTORY first and then CVC_DATA_DIRECTORY; context is not
     * used.
     */
    public static boolean isFileExist(Context context, String fileName) {
    	File lib = new File(Utility.CVC_LIB_DIRECTORY + "/" + fileName);

    	if (lib.exists()) {
            return true;
        }
        else
        {
            File data = new File(Utility.CVC_DATA_DIRECTORY + "/" + fileName);
            if (data.exists())
            {
                return true;
            }
        }

    	return false;
    }
    
    /**
     * Joins the codes found in the data folder with those in the lib folder, data first; the lib
     * folder is skipped when both paths are equal so the same files are not counted twice.
     */
    public static short[] getAllSupportLang() {
        short[] langCodes = null;
        short[] dataLangCodes = getAllSupportLang(Utility.CVC_DATA_DIRECTORY);
        short[] libLangCodes = Utility.CVC_LIB_DIRECTORY.equals(Utility.CVC_DATA_DIRECTORY) ? new short[0]
                : getAllSupportLang(Utility.CVC_LIB_DIRECTORY);
        
        langCodes = new short[dataLangCodes.length + libLangCodes.length];
        System.arraycopy(dataLangCodes, 0, langCodes, 0, dataLangCodes.length);
        System.arraycopy(libLangCodes, 0, langCodes, dataLangCodes.length, libLangCodes.length);
        
        return langCodes;
    }
    
    /**
     * Copies each VCDynamic*.ini file from resDir into the app's res folder, skipping names
     * already there; a missing or empty resDir copies nothing.
     */
    public static void CopyVCDynamic(Context context, String resDir) {
        VCFilenameFilter filter = new VCFilenameFilter();
        String strDataPath = resDir;
        File[] subFile = null;
        File resDirFile = null;
        
        resDirFile = new File(strDataPath);
        filter.setFilterString(String.format("VCDynamic*.ini"));
        subFile = resDirFile.listFiles(filter);
        
        if ((subFile != null) && (subFile.length > 0)) {
            // Same derivation as in copyCVCResourceFiles: the parent of the files folder plus
            // "/res".
            strDataPath = context.getFilesDir().getAbsolutePath();
            int index2 = strDataPath.lastIndexOf('/');
            if (index2 >= 0) {
                strDataPath = strDataPath.substring(0, index2);  // remove /files
            }
            
            for (int i = 0; i < subFile.length; i++) {
                String strFileName = strDataPath + "/res/" + subFile[i].getName();
                File fileDst = new File(strFileName);
                // When resDir is that res folder itself, every file already exists, so nothing is
                // copied onto itself.
                if (fileDst.exists() == false) {
                    ToolKit.CopyFile(subFile[i], fileDst);
                }
            }
        }
    }
    
    /**
     * Opens a DatabaseMgr only for this count and releases it before returning.
     */
    public static int getNumOfContact(Context context)
    {
        DatabaseMgr dbManager = new DatabaseMgr(context);
        int count = dbManager.getObjectCount(DatabaseMgr.DB_OBJ_PERSON);
        dbManager.release();
        return count;
    }
    
    /**
     * Same pattern as getNumOfContact, for music objects.
     */
    public static int getNumOfMusic(Context context)
    {
        DatabaseMgr dbManager = new DatabaseMgr(context);
        int count = dbManager.getObjectCount(DatabaseMgr.DB_OBJ_MUSIC);
        dbManager.release();
        return count;
    }
    
    public static void setPlayStreamAudio(PlayStreamAudio playStreamAudio) {
    	Utility.mPlayStreamAudio = playStreamAudio;
    }
    
    public static PlayStreamAudio getPlayStreamAudio() {
    	return Utility.mPlayStreamAudio;
    }

    /**
     * Deletes every occurrence of ch, e.g. "a-b-c" with '-' gives "abc"; null input throws
     * IllegalArgumentException.
     */
    public static String removeAllCharInString(String srcString, char ch) throws IllegalArgumentException {
        int index;
        StringBuffer strBuffer;
                        
        if (srcString == null) {
            throw new IllegalArgumentException();
        }
        
        strBuffer = new StringBuffer(srcString);
        
        // Each pass searches from the start again, so the cost grows with the number of matches
        // times the length.
        while ((index = strBuffer.indexOf(String.valueOf(ch))) != -1) {
            strBuffer.deleteCharAt(index);
        }

        return strBuffer.toString();
    }
    
    /**
     * Strips ch from the start: "//x" with '/' gives "/x" when removeOne is true and "x" when
     * false; null throws IllegalArgumentException.
     */
    public static String removeLeadingChar(String srcString, char ch, boolean removeOne) throws IllegalArgumentException {
        StringBuffer strBuffer;
                        
        if (srcString == null) {
            throw new IllegalArgumentException();
        }
        
        strBuffer = new StringBuffer(srcString);
        
        // The length check stops the loop on an empty string or once every character has been
        // removed.
        while (strBuffer.length() > 0 && strBuffer.charAt(0) == ch) {
            strBuffer.deleteCharAt(0);
            if (removeOne) {
                break;
            }
        }

        return strBuffer.toString();
    }
    
    /**
     * Mirror of removeLeadingChar working from the end: "x//" with '/' gives "x/" or "x".
     */
    public static String removeEndingChar(String srcString, char ch, boolean removeOne) throws IllegalArgumentException {
        StringBuffer strBuffer;
                        
        if (srcString == null) {
            throw new IllegalArgumentException();
        }
        
        strBuffer = new StringBuffer(srcString);
        
        while (strBuffer.length() > 0 && strBuffer.charAt(strBuffer.length() - 1) == ch) {
            strBuffer.deleteCharAt(strBuffer.length() - 1);
            if (removeOne) {
                break;
            }
        }

        return strBuffer.toString();
    }
    
    /**
     * Null path throws IllegalArgumentException; a path that does not exist gives null rather than
     * a Date.
     */
    public static Date getFileLastModifyTime(String path) throws IllegalArgumentException {
        if (path == null) {
            throw new IllegalArgumentException();
        }
        else {
            File file = new File(path);
            if (file.exists() == false) {
                return null;
            }
            else {
                return new Date(file.lastModified());
            }
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the string and returns the cipher bytes; an empty string, or any
     * failure in building or running the cipher, gives null.
     */
    public static byte[] getStringEncodeId(String origStringID) {
        int encodeKey = 1951296944;  // its hex digits form the key bytes

        if (origStringID.length() < 1) {
            return null;
        }
        
        // The key bytes are the ASCII characters of the first eight hex digits of encodeKey.
        byte[] flag = Integer.toHexString(encodeKey).substring(0,8).getBytes();
        StringBuffer encrypAlgo = new StringBuffer();
        
        // The algorithm name is built one character at a time by adding a fixed offset to '0' in
        // each of three slots.
        encrypAlgo.append('0');
        encrypAlgo.append('0');
        encrypAlgo.append('0');
        encrypAlgo.setCharAt(0, (char)(0x14 + encrypAlgo.charAt(0)));
        encrypAlgo.setCharAt(1, (char)(0x15 + encrypAlgo.charAt(1)));
        encrypAlgo.setCharAt(2, (char)(0x23 + encrypAlgo.charAt(2)));
        
        SecretKeySpec key = new SecretKeySpec(flag, encrypAlgo.toString());
      
        try {
            // Only the algorithm name is given, so the provider's default mode and padding apply.
            Cipher cipher = Cipher.getInstance(encrypAlgo.toString());
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(origStringID.getBytes("UTF8"));
        }
        catch (Exception ex) {
            Log.e("", ex);
            return null;
        }
    }

    /**
     * 16 kHz capture is used only without Bluetooth and when isSupport16KSampleRate reports
     * support; this call probes the device if it has not been probed yet.
     */
    public static void setUseBluetoothFlag(boolean useBluetooth) {
		if (useBluetooth || (isSupport16KSampleRate() == false)) {
			mCurrUse16kFlag = false; // 使用 藍芽 或 不支援16K audio device
		}
        else {
            mCurrUse16kFlag = true;
        }
    }
    
    /**
     * Probes once and caches the answer: support needs an AudioRecord at 16000 Hz, mono, 16-bit
     * PCM with a 320000-byte buffer to reach STATE_INITIALIZED, and VCUtil must report 16 kHz
     * engine support.
     */
    public static boolean isSupport16KSampleRate()
    {
        if (mSupport16KFlag == FLAG_SUPPORT_16K_UNDEFINED) {
            AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    320000);
            int state = r.getState();
            // The recorder is built only to test its state and is released at once.
            r.release();
            
            boolean bSupport = VCUtil.get16kEngineSupported();
            
            mSupport16KFlag = (state == AudioRecord.STATE_INITIALIZED) && bSupport
                                ? FLAG_SUPPORT_16K_TRUE
                                : FLAG_SUPPORT_16K_FALSE;
        }
        
        return (mSupport16KFlag == FLAG_SUPPORT_16K_TRUE);
    }
    
    /**
     * If nothing has probed the device yet and the flag is still true, the probe result replaces
     * it; after a probe or a setUseBluetoothFlag call the stored value is returned as is.
     */
    public static boolean getCurrUse16kFlag() {
    	if ((mSupport16KFlag == FLAG_SUPPORT_16K_UNDEFINED) && mCurrUse16kFlag) {
            mCurrUse16kFlag = isSupport16KSampleRate();
    	}
    	return mCurrUse16kFlag;
    }
    
    // convert primary & sub language identifier from UI to VR.
    private static int ConvertLangUI2VSR(String locale)
    {
        // if it is chinese....
        if (locale.compareTo("zh_CN") == 0) {
            // Exact locale matches come before prefix matches, so zh_CN and zh_HK are taken before
            // the broader "zh" test sends every other Chinese locale to Taiwanese Mandarin.
            return Vsr.VSR_LANG_MANDARIN_CHN;
        }
        else if (locale.compareTo("zh_HK") == 0) {
            return Vsr.VSR_LANG_CANTONESE_HK;
        }
        else if ((locale.compareTo("zh_TW") == 0) || (locale.startsWith("zh"))) {
            return Vsr.VSR_LANG_MANDARIN_TWN;
        }
        else if (locale.compareTo("en_US") == 0) {
            // en_US and en_GB are tested before the "en" prefix, which maps every other English
            // locale to the worldwide variant.
            return Vsr.VSR_LANG_ENGLISH_USA;
        }
        else if (locale.compareTo("en_GB") == 0) {
            return Vsr.VSR_LANG_ENGLISH_UK;
        }
        else if (locale.startsWith("en")) {
            return Vsr.VSR_LANG_ENGLISH_WW;
        }
        else if (locale.startsWith("de")) {
            return Vsr.VSR_LANG_GERMAN_GER;
        }
        else if (locale.startsWith("es")) {
            return Vsr.VSR_LANG_SPANISH_SAM;
        }
        else if (locale.startsWith("fr")) {
            return Vsr.VSR_LANG_FRENCH_FRA;
        }
        else if (locale.startsWith("it")) {
            return Vsr.VSR_LANG_ITALIAN_ITA;
        }
        else if (locale.startsWith("ko")) {
            return Vsr.VSR_LANG_KOREAN_KOR;
        }
        else if (locale.startsWith("ru")) {
            return Vsr.VSR_LANG_RUSSIAN_RUS;
        }
        else if (locale.compareTo("pt_PT") == 0) {
            // pt_PT must stay before the "pt" test, which maps every other Portuguese locale to
            // Brazilian.
            return Vsr.VSR_LANG_PORTUGUESE_POR;
        }
        else if ( (locale.compareTo("pt_BR") == 0) || (locale.startsWith("pt")) ) {
            return Vsr.VSR_LANG_PORTUGUESE_BRA;
        }
        else if (locale.startsWith("th")) {
            return Vsr.VSR_LANG_THAI_THA;
        }
        else if (locale.startsWith("nl")) {
            // Dutch 荷蘭
            return Vsr.VSR_LANG_DUTCH_NL;
        }
        else if (locale.startsWith("ja")) {
            // Japanese 日文
            return Vsr.VSR_LANG_JAPANESE_JP;
        }        
        else if (locale.startsWith("pl")) {
            // Polish 波蘭
            return Vsr.VSR_LANG_POLISH_PL;
        }
        else if ( (locale.compareTo("cs_CZ") == 0) || (locale.startsWith("cs")) ) {
            // Czech Republic 捷克
            return Vsr.VSR_LANG_CZECH_CZ;
        }
        else if ( (locale.compareTo("tr_TR") == 0) || (locale.startsWith("tr")) ) {
            // Turkish 土耳其
            return Vsr.VSR_LANG_TURKISH_TUR;
        }
        else if (locale.startsWith("da")) {
            // Danish 丹麥
            return Vsr.VSR_LANG_DANISH_DEN;
        }
        else if (locale.startsWith("sv")) {
            // Swedish 瑞典
            return Vsr.VSR_LANG_SWEDISH_SWE;
        }
        else if (locale.startsWith("no")) {
            // Norwegian 挪威
            return Vsr.VSR_LANG_NORWEGIAN_NOR;
        }
        else if (locale.startsWith("fi")) {
            // Finnish 芬蘭
            return Vsr.VSR_LANG_FINNISH_FIN;
        }
        else if (locale.startsWith("hu")) {
            // Hungarian 匈牙利
            return Vsr.VSR_LANG_HUNGARIAN_HUN;
        }
        else if (locale.startsWith("iw")) {
            // Hebrew 希伯來
            return 26;
        }
        else if (locale.startsWith("ar")) {
            // Arabic 阿拉伯語
            return Vsr.VSR_LANG_ARABIC_ARB;
        }
         
        
        // otherwise, as English.
        Log.d("[ConvertLangUI2VSR] unknown language, set to WWE");
        return Vsr.VSR_LANG_ENGLISH_WW;
    }    

	/**
	 * Chooses the recognition language at startup and returns false only when no language library
	 * is installed; the order is the saved choice, the exact UI language, any installed language
	 * with the same primary id, English, English UK, then the first installed language.
	 */
	static public boolean InitLangSetting(Context context) {
		ObjectInputStream ois;
		FileInputStream fis = null;
		short cvcLang = 0;
		boolean langSetupSuccess = false;

		ois = null;
		try {
			// A missing CVC.bin is logged and leaves cvcLang at 0, which skips the saved-choice
			// step below.
			fis = context.openFileInput("CVC.bin");

			if (fis != null) {
				ois = new ObjectInputStream(fis);
				if (ois != null) {
					// Language selection
					cvcLang = ois.readShort();
				}
			}
		} catch (FileNotFoundException fe) {
			Log.d("", fe);
		} catch (IOException ie) {
			Log.d("", ie);
		} finally {
			// Closing the ObjectInputStream also closes the FileInputStream under it, so fis is
			// closed directly only when the wrapper was never created.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ie) {
					Log.d("", ie);
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException ie) {
					Log.d("", ie);
				}
			}
		}

		short[] supportLangs = Utility.getAllSupportLang();
		if ((null != supportLangs) && (0 != supportLangs.length)) {
			if ((0 != cvcLang) && (true != langSetupSuccess)) {
				langSetupSuccess = SetLangIfSupported(supportLangs, cvcLang);
			}

			// Get default ui language from system
			if (!langSetupSuccess) {
				short sysLang = Utility.getDefaultUILanguageCode(context);
				langSetupSuccess = SetLangIfSupported(supportLangs, sysLang);
				if (!langSetupSuccess) {
					// Try to match with primary language
					byte tLang = Utility.getPrimaryLangID(sysLang);
					// Matches on primary id alone, so a UI locale with no exact library falls back
					// to another variant of the same language.
					for (int inx = 0; inx < supportLangs.length; inx++) {
						byte iLang = Utility.getPrimaryLangID(supportLangs[inx]);
						if (tLang == iLang) {
							VCUtil.specifyLanguage(supportLangs[inx]);
							langSetupSuccess = true;
							break;
						}
					}
				}
			}

			// English
			if (!langSetupSuccess) {
				final short ENGLISH = 0x0409;
				langSetupSuccess = SetLangIfSupported(supportLangs, ENGLISH);
			}

			// English - UK
			if (!langSetupSuccess) {
				final short ENGLISH_UK = 0x0809;
				langSetupSuccess = SetLangIfSupported(supportLangs, ENGLISH_UK);
			}

			// Set to 1st supported language
			if (!langSetupSuccess) {
				// Any installed language is better than none, so this last step always succeeds
				// when the list is not empty.
				VCUtil.specifyLanguage(supportLangs[0]);
				langSetupSuccess = true;
			}
		} else {
			langSetupSuccess = false;
		}
		return langSetupSuccess;
	}

	/**
	 * Specifies lang only when it appears in supportLangs, and then releases the current
	 * VCStaticIni instance; returns whether a match was found.
	 */
	static private boolean SetLangIfSupported(short[] supportLangs, short lang) {
		boolean bUsed = false;
		for (int i = 0; i < supportLangs.length; i++) {
			if (lang == supportLangs[i]) {
				VCUtil.specifyLanguage(lang);
				VCStaticIni.releaseCurrentInstance();
				bUsed = true;
				break;
			}
		}
		return bUsed;
	}
}
