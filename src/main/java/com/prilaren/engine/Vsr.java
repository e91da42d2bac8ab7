/*
 * Exposes a native speech recognition library to Java as static methods on one class, together
 * with the integer result codes and option values those calls use. The library named VCUtil is
 * loaded once, when the class is first initialized, so every native method here depends on that
 * load having succeeded. Almost every method takes an int handle as its first argument, and most
 * return an int that callers can compare with the VSR_ERR constants, while the work itself happens
 * in native code. Several operations come as an older short[] form marked deprecated plus a
 * ByteBuffer form ending in _Nio that returns an int[]. Several lookups come as a keyed call plus
 * Curr and Next calls that take no key.
 */
package com.prilaren.engine;

import java.nio.ByteBuffer;

public class Vsr
{
	static
	{
		// This runs during class initialization. If the library cannot be found,
		// UnsatisfiedLinkError escapes the initializer, the class stays unusable, and later uses
		// of Vsr throw NoClassDefFoundError.
		System.loadLibrary("VCUtil");		
	}		
	
	/**
	 * Each native declaration has no Java body; the JVM binds it to a function in the loaded
	 * library, matched by class, name and signature, so renaming a method, changing its parameters
	 * or moving the package breaks that link unless the native side changes too.
	 */
	native static public int AbortAdaptUttr(int vsrHandle);

	native static public int AbortRecognition(int vsrHandle);
	
	native static public int AbortSyncTrainer(int vsrHandle);
	
	/**
	 * This form passes a short[] plus an explicit dataLen, whereas AddAdaptSample_Nio takes only
	 * the ByteBuffer and no length.
	 */
	@Deprecated
	native static public int AddAdaptSample(int vsrHandle, short[] dataBuf, int dataLen);
	
	/**
	 * Returns an int[] rather than one int, so a single call can report more than one value; what
	 * each slot holds is decided natively.
	 */
	native static public int[] AddAdaptSample_Nio(int vsrHandle, ByteBuffer dataBuf);
	
	native static public int AddCommandEx(int vsrHandle, String cmdName, boolean bAdaptable, int cmdID, int cmdType);
	
	native static public int AddSDCommand(int vsrHandle, String name, int[] data, int data_size, int stroke_size, int VSR_Lang);
				
	@Deprecated
	native static public int AddSample(int vsrHandle, short[] dataBuf, int dataLen);
	
	native static public int[] AddSample_Nio(int vsrHandle, ByteBuffer dataBuf);
	
	@Deprecated
	native static public int AddSyncTrainSample(int vsrHandle, short[] dataBuf, int dataLen, short trainingID);
	
	native static public int[] AddSyncTrainSample_Nio(int vsrHandle, ByteBuffer dataBuf, short trainingID);
	
	native static public boolean CheckVoiceStart(int vsrHandle);
	
	native static public int CloseAdapt(int vsrHandle);
	
	/**
	 * type, code, ext and size are arrays, so unlike the plain int arguments elsewhere, the native
	 * side can write values into them that the caller reads after the call returns.
	 */
	native static public int CloseSyncTrainer(int vsrHandle, int[] type, int[] code, int[] ext, int[] size);

	/**
	 * The three callbacks are passed as Object[] rather than typed interfaces, so nothing on the
	 * Java side checks what they contain before the native call.
	 */
	native static public int CreateRecognizer(int vsrHandle, Object[] eventCallback, int eventMask, Object[] inputAudioCallback, int micID, Object[] outputAudioCallback, int speakerID, int modelFrameNum);
		
	native static public int DelCommandByIDEx(int vsrHandle, int index, int cmdType);	
	
	native static public int DelCommandByNameEx(int vsrHandle, String cmdName, int cmdType);
	
	native static public int DelCommandEx(int vsrHandle, String cmdName, int cmdType, int groupID);
		
	native static public int DestroyRecognizer(int vsrHandle);
	
	native static public int EndAdaptUttr(int vsrHandle);
	
	native static public int GetAdaptModelSize(int vsrHandle, int index);
	
	native static public int GetAvailableLanguage(int vsrHandle, int[] lang, int maxNum);
	
	/**
	 * commandIndex is a short, so indexes above 32767 cannot be passed. returnCmdName is a
	 * caller-supplied buffer, and name_size and cmdType are arrays so that values can come back
	 * beside the name.
	 */
	native static public int GetCommandByIndex(int vsrHandle, short commandIndex, char[] returnCmdName, int[] name_size, int[] cmdType, int groupID);
	
	native static public int GetCommandIDByName(int vsrHandle, String cmdName, int[] cmdID, int pos);
	
	/**
	 * Takes no name, so whatever it returns can depend only on the handle and on what the native
	 * side kept from an earlier call such as GetCommandIDByName; the other Curr and Next methods
	 * have the same shape.
	 */
	native static public int GetCommandIDByNameNext(int vsrHandle, int[] cmdID);
	
	native static public int GetCommandNameByID(int vsrHandle, int cmdID, char[] cmdName, int[] len, int pos);
	
	native static public int GetCommandNameByIDCurr(int vsrHandle, char[] cmdName, int[] len);
	
	native static public int GetCommandNameByIDNext(int vsrHandle, char[] cmdName, int[] len);
	
	native static public int GetModelID(int vsrHandle, int fromTrainID, int[] modelID);

	native static public int GetModelType(int vsrHandle, int modelID);
	
	native static public int GetNBest(int vsrHandle, int rank, char[] nBestName, int[] nBestNameLen, int[] FirstPron, int maxNum);		
	
	native static public int GetNBestPath(int vsrHandle, int rank, short[] pathNum, char[] lang, char[] tpp, char[] score, int[] name_size, int[] path_len);
	
	native static public int GetNumCommandEx(int vsrHandle, int command_type);	
	
	native static public int GetNumCompleteUttr(int vsrHandle);	
	
	native static public int GetResultEx(int vsrHandle, char[] hypID, char[] hypCmd, char[] score, int[] hypCmdLen, int[] lexresult);
	
	native static public int GetResultHomonym(int vsrHandle, char[] HyID, int[] HyLen, int[] AbsScoreScale, int[] RelScoreScale, char[] HomoID, int[] HomoLen, int[] HomoAbsScoreScale, int[] HomoRelScoreScale, char[] CompareResult, int[] CompareResultLenMax, int[] CompareResultLen, int[] HomoLexResult);		
	
	native static public int GetSDCommandByID(int vsrHandle, int ID, char[] SDName, int[] Name_len, int[] type, int[] VSR_Lang, int maxLength);
	
	native static public int GetSDCommandByIDCurr(int vsrHandle, char[] SDName, int[] Name_len, int[] type, int[] VSR_Lang);
	
	native static public int GetSDCommandByIDNext(int vsrHandle, char[] SDName, int[] Name_len, int[] type, int[] VSR_Lang);
	
	native static public int GetSDCommandByName(int vsrHandle, String SDName, int[] len, int[] type, int[] VSR_Lang, int nflag);
	
	native static public int GetSDCommandByNameCurr(int vsrHandle, int[] len, int[] type, int[] VSR_Lang);
	
	native static public int GetSDCommandByNameNext(int vsrHandle, int[] len, int[] type, int[] VSR_Lang);

	native static public int GetUttrAdaptFea(int vsrHandle, char[] dataBuf, short maxUttrNum);
	
	native static public int InitAdapt(int vsrHandle, int modelType, int level, int modelCategory, int[] rejectCount);
				
	native static public int InitSyncTrainerEx(int vsrHandle, String filePath, int language, int modelFrameNum);	
	
	native static public int LoadCommandEx(int vsrHandle, String path, int language);
	
	native static public int LoadCommandEx2(int vsrHandle, String path, int language);
	
	native static public int RemoveAllCommandEx(int vsrHandle, int commandType);
	
	native static public int ResetAdaptUttr(int vsrHandle, short modelCategory);
	
	native static public int SaveCommandEx(int vsrHandle, String path, int language);
	
	native static public int SaveCommandEx2(int vsrHandle, String path, int language);
	
	native static public int SetAccuracyLevel(int vsrHandle, int accuracyLevel);
			
	native static public int SetActiveLanguage(int vsrHandle, int language, int clearCommandList);
	
	native static public int SetAdaptRejectLevel(int vsrHandle, int level);
	       	
	native static public int SetGrammar(int vsrHandle, int group);
	
	/**
	 * Unlike its neighbours, this names its handle sprHandle rather than vsrHandle.
	 */
	native static public int SetLexMgr(int sprHandle, int lang);
	
	native static public int SetModel(int vsrHandle, int modelType, String modelFile);
	
	native static public int SetRejectionLevel(int vsrHandle, int level);
	
	/**
	 * timeout is a short, so the largest value that can be passed is 32767.
	 */
	native static public int SetTimeout(int vsrHandle, short timeout);		
	
	native static public int SetUttrAdaptFea(int vsrHandle, char[] dataBuf, int dataLen, short modelCategory);
	
	/**
	 * Takes no handle, so it cannot name a particular recognizer, and it returns a boolean rather
	 * than one of the codes below.
	 */
	native static public boolean SetVsrUse16kModel(boolean is16kEngineUsed);
	
	native static public int StartAdaptUttr(int vsrHandle, short modelCategory, String uttrPath);
	
	native static public int StartBargeIn(int vsrHandle);
	
	native static public int StartRecognition(int vsrHandle);
	
	native static public int StopBargeIn(int vsrHandle);
	
	native static public int TrainAdapt(int vsrHandle, boolean doTargetMODEL, int modelCategory, String adaptModelPath);	
	

	/**
	 * Zero means success and every failure code listed here is negative, so a result below zero
	 * can then be matched against a specific constant.
	 */
	public static final int VSR_SUCCESS = 0;
	public static final int VSR_ERR_KERNEL_NOT_INIT = -1;
	public static final int VSR_ERR_TIMEOUT = -2;
	public static final int VSR_ERR_NEED_MORE_SAMPLE = -3;
	public static final int VSR_ERR_NO_RESULT = -4;			
	public static final int VSR_ERR_COMMAND_EMPTY = -5;			
	public static final int VSR_ERR_ILLEGAL_HANDLE = -7;			
	public static final int VSR_ERR_NO_HOMONYM = -8;			
	public static final int VSR_ERR_NULL_COMMAND = -10;			
	public static final int VSR_ERR_COMMAND_ALREADY_EXIST = -12;			
	public static final int VSR_ERR_COMMAND_NOT_EXIST = -13;			
	public static final int VSR_ERR_NBEST_OUT_RANGE = -14;			
	public static final int VSR_ERR_UNKNOWN_CHAR = -15;			
	public static final int VSR_ERR_FILE_ERROR = -16;			
	public static final int VSR_ERR_FILE_INCOMPLETE = -17;			
	public static final int VSR_ERR_NO_LEXMGR = -18;			
	public static final int VSR_ERR_TRAINER_NOT_INIT = -20;			
	public static final int VSR_ERR_ILLEGAL_TEMPLATE_ID = -21;			
	public static final int VSR_ERR_NO_AVAILABLE_DATA = -22;			
	public static final int VSR_ERR_VOICE_TOO_SHORT = -23;			
	public static final int VSR_ERR_TRAINING_FAILED = -24;			
	public static final int VSR_ERR_MEM_INCOMPLETE = -25;			
	public static final int VSR_ERR_FEA_BUF_INSUFFICIENT = -30;			
	public static final int VSR_ERR_FEA_BUF_EMPTY = -31;			
	public static final int VSR_ERR_ADAPT_NOT_ALLOWED = -201;			
	public static final int VSR_ERR_ADAPT_INIT_FAILED = -202;			
	public static final int VSR_ERR_ADAPT_UTTR_NOT_ENOUGH = -203;			
	public static final int VSR_ERR_ADAPT_ILLEGAL_INDEX = -204;			
	public static final int VSR_ERR_ADAPT_RESULT_NOT_GOOD = -205;			
	public static final int VSR_ERR_ADAPT_FIND_EPD = -206;			
	public static final int VSR_ERR_ADAPT_DUMP_MODEL_FAILED = -207;			
	public static final int VSR_ERR_ADAPT_HAD_BEEN_LOADED = -208;			
	public static final int VSR_ERR_ADAPT_NOT_FIND_PRON = -209;			
	/**
	 * These follow the -2xx block in the listing although they are closer to zero, so the listed
	 * order is not numeric; match on the named constants rather than on ranges.
	 */
	public static final int VSR_ERR_ILLEGAL_SIZE = -113;			
	public static final int VSR_ERR_ILLEGAL_ATTRIBUTE = -119;			
	public static final int VSR_ERR_COMMAND_FULL = -120;			
	public static final int VSR_ERR_MODEL_NOT_FOUND = -121;			
	public static final int VSR_ERR_MEM_INSUFFICIENT = -122;			
	public static final int VSR_ERR_MODEL_NOT_MATCH    = -300;


	/**
	 * 0x7FFFFFFF equals Integer.MAX_VALUE, 2147483647; compare a command ID with this constant
	 * rather than with a literal.
	 */
	public static final int VSR_NoResult_CommandID = 0x7FFFFFFF;
	public static final int GA_DEFAULT = 0;
	public static final int VSR_MAX_SD_BUFFER_SIZE = 36;
	/**
	 * GA_NEED_POSTCMD is 1<<0 = 1 and GA_OPTIONAL_PRECMD is 1<<4 = 16. They are separate bits, so
	 * OR-ing both gives 17 and each can be tested with &, while GA_DEFAULT is 0 with no bits set.
	 */
	public static final int GA_NEED_POSTCMD = 1<<0;
	public static final int GA_OPTIONAL_PRECMD = 1<<4;
	/**
	 * 0 and 1 are plain values rather than bit flags.
	 */
	public static final int MODEL_TYPE_DEFAULT = 0;
	public static final int MODEL_TYPE_ADAPTED = 1;
	/**
	 * The four CMD_TYPE values are 1, 2, 4 and 8, one bit each. For a mask of
	 * CMD_TYPE_PRE|CMD_TYPE_POST = 6, (6 & CMD_TYPE_POST) != 0 holds and (6 & CMD_TYPE_SINGLE) is
	 * 0.
	 */
	public static final int CMD_TYPE_SINGLE   = 0x00000001;  
	public static final int CMD_TYPE_PRE  	  = 0x00000002;  
	public static final int CMD_TYPE_POST     = 0x00000004;  
	public static final int CMD_TYPE_CENTRAL  = 0x00000008;  
	/**
	 * Language codes run from 0 to 32 with no gaps, so OR-ing two of them yields another
	 * language's code (4|1 = 5); they are single values, not flags, and 0 marks the undefined
	 * language.
	 */
	public static final int VSR_LANG_UNDEFINED = 0;
	public static final int VSR_LANG_MANDARIN_TWN = 1;
	public static final int VSR_LANG_MANDARIN_CHN = 2;
	public static final int VSR_LANG_CANTONESE_HK = 3;
	public static final int VSR_LANG_ENGLISH_USA = 4;
	public static final int VSR_LANG_ENGLISH_UK = 5;
	public static final int VSR_LANG_GERMAN_GER = 6;
	public static final int VSR_LANG_SPANISH_SAM = 7;
	public static final int VSR_LANG_FRENCH_FRA = 8;
	public static final int VSR_LANG_ITALIAN_ITA = 9;
	public static final int VSR_LANG_KOREAN_KOR = 10;	
	public static final int VSR_LANG_RUSSIAN_RUS = 11;	
	public static final int VSR_LANG_PORTUGUESE_BRA = 12;	
	public static final int VSR_LANG_ENGLISH_CHN = 13;	
	public static final int VSR_LANG_THAI_THA = 14;	
	public static final int VSR_LANG_ARABIC_ARB = 15;	
	public static final int VSR_LANG_DUTCH_NL = 16;	
	public static final int VSR_LANG_JAPANESE_JP = 17;	
	public static final int VSR_LANG_HINDI_IND = 18;	
	public static final int VSR_LANG_POLISH_PL = 19;	
	public static final int VSR_LANG_CZECH_CZ = 20;	
	public static final int VSR_LANG_TURKISH_TUR = 21;	
	public static final int VSR_LANG_DANISH_DEN = 22;	
	public static final int VSR_LANG_SWEDISH_SWE = 23;	
	public static final int VSR_LANG_NORWEGIAN_NOR = 24;	
	public static final int VSR_LANG_FINNISH_FIN = 25;	
	public static final int VSR_LANG_GREEK_GRE = 26;	
	public static final int VSR_LANG_PORTUGUESE_POR = 27;	
	public static final int VSR_LANG_SLOVAK_SLO = 28;	
	public static final int VSR_LANG_HUNGARIAN_HUN = 29;	
	public static final int VSR_LANG_UKRAINIAN_UKR = 30;	
	public static final int VSR_LANG_ENGLISH_AU = 31;	
	public static final int VSR_LANG_ENGLISH_WW = 32;		
};
