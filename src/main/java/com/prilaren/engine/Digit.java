/*
 * Binds a digit-recognition engine in the VCUtil native library through static methods that keep
 * no state on the Java side. CreateRecognizer and OpenAdaptation take a language id plus a model
 * given as a file path or as bytes, and both return an int. Nearly every other call takes an int
 * Handle. Audio goes in through AddSample_Nio for recognition or SetAdaptData_Nio for adaptation,
 * between matching Start and Stop calls. Results come back through arrays the caller supplies.
 */
package com.prilaren.engine;

import java.nio.ByteBuffer;

public class Digit {
	
	static {
		// Runs once, when the class is first used, so the native methods are linked before any
		// call. A missing library throws UnsatisfiedLinkError and leaves the class unusable.
		System.loadLibrary("VCUtil");
	}
	
	/**
	 * Only success is 0; every other code, from -1 to -15, is negative, including progress reports
	 * such as needing more samples.
	 */
	public static final int DigitRecog_Msg_OK = 0;
	
	public static final int DigitRecog_Msg_Language_Not_Found = -1;
	public static final int DigitRecog_Msg_Model_Init_Failed = -2;
	public static final int DigitRecog_Msg_Viterbi_Need_More_Samples = -3;
	public static final int DigitRecog_Msg_Viterbi_Finished = -4;
	public static final int DigitRecog_Msg_Viterbi_Timeout = -5;
	public static final int DigitRecog_Msg_Illegal_Handle = -6;
	public static final int DigitRecog_Msg_No_Result = -7;
	public static final int DigitRecog_Msg_Adapt_Index_Out_Of_Range = -8;	
	public static final int DigitRecog_Msg_Dump_Model_Failed = -9;	
	public static final int DigitRecog_Msg_Fuction_Not_Allowed = -10;
	public static final int DigitRecog_Msg_Model_ID_Illegal = -11;
	public static final int DigitRecog_Msg_Created_Failed = -12;
	public static final int DigitRecog_Msg_FeaBuf_Insufficient = -13;
	public static final int DigitRecog_Msg_FeaBuf_Empty = -14;
	public static final int DigitRecog_Msg_Adaption_Model_Not_Match = -15;
	
	
	/**
	 * Language ids run from 0 to 22 with no gaps. They do not match Lexicon's numbering, where
	 * Mandarin is 1 rather than 0.
	 */
	public static final short DigitRecog_LangMandarin = 0;
	public static final short DigitRecog_LangEnglish  = 1;
	public static final short DigitRecog_LangChina    = 2;
	public static final short DigitRecog_LangGerman   = 3;
	public static final short DigitRecog_LangItalian = 4;
	public static final short DigitRecog_LangSpanish = 5;
	public static final short DigitRecog_LangFrench  = 6;
	public static final short DigitRecog_LangCanton  = 7;
	public static final short DigitRecog_LangThai     = 8;
	public static final short DigitRecog_LangRussian  = 9;
	public static final short DigitRecog_LangPortuguese	= 10;
	public static final short DigitRecog_LangDutch    = 11;
	public static final short DigitRecog_LangJapanese = 12;
	public static final short DigitRecog_LangKorea = 13;
	public static final short DigitRecog_LangCzech = 14;
	public static final short DigitRecog_LangPolish = 15;
	public static final short DigitRecog_LangTurkish = 16;
	public static final short DigitRecog_LangDanish = 17;
	public static final short DigitRecog_LangSwedish = 18;
	public static final short DigitRecog_LangEurope_Portuguese = 19;
	public static final short DigitRecog_LangFinnish = 20;
	public static final short DigitRecog_LangNorway = 21;
	public static final short DigitRecog_LangGreece = 22;
	/**
	 * Equals the Greek id, so it is an inclusive upper bound: a valid id satisfies 0 <= id <=
	 * DigitRecog_LangMax.
	 */
	public static final short DigitRecog_LangMax = 22;

	/* set 16k model or not */
	public native static boolean SetDigitUse16kModel(boolean isUse16kModel);
	
	public native static int GetScript(int Handle,short lang,char [] script);
	
	public native static int CreateRecognizer(short langid, String modelfile, byte [] modeldata);
	public native static int DestroyRecognizer(int Handle);
	public native static int GetSupportLang(short [] langs);

	/**
	 * The short[] form is superseded by AddSample_Nio, which takes a ByteBuffer and returns an int
	 * array instead of a single int.
	 */
	@Deprecated
	public native static int AddSample(int Handle, short [] sample,int buffer_size);
	
	public native static int [] AddSample_Nio(int Handle, ByteBuffer buffer); 
	
	
	public native static int StartRecognition(int Handle);
	public native static int StopRecognition(int Handle, short [] ret_result);	
	public native static int SetNBestOption(int Handle, byte number, byte [] option);

	public native static int StartSetAdaptDataAuto(int Handle, String sep);
	public native static int StartSetAdaptData(int Handle, short dummy);
	
	/**
	 * Superseded in the same way as AddSample, by the ByteBuffer form SetAdaptData_Nio.
	 */
	@Deprecated
	public native static int SetAdaptData(int Handle, short [] sample, int buffer_size);
	public native static int [] SetAdaptData_Nio(int Handle, ByteBuffer buffer);
	
	public native static int StopSetAdaptData(int Handle, boolean save_adapt_param);
	public native static int SaveSAModel(int Handle, String sa_path, byte [] sa_model);
	
	public native static int AdaptTrain(int Handle);
	
	public native static int GetAdaptFeature(int Handle, int index, byte [] model);	
	public native static int SetAdaptFeature(int Handle, int index, int length,byte [] model);	
	
	public native static int OpenAdaptation(short langid,String sa_model_file, byte [] sa_model);
	public native static int CloseAdaptation(int Handle);
	public native static int DelAdaptFeature(int Handle, int index);	
	/**
	 * The checksum comes back through the c_sum array, just as other outputs come back through
	 * ret_result, script and langs.
	 */
	public native static int GetModelCheckSum(int Handle,boolean is_adapt_model,short langid,String modelfile, int [] c_sum);
}
