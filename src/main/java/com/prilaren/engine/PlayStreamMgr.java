/*
 * Drives a native audio stream player in VCUtil through instance methods. Each instance holds an
 * optional audio callback and an optional info callback. The private forwarding methods pass audio
 * buffers and info strings on to those callbacks.
 */
package com.prilaren.engine;

import java.nio.MappedByteBuffer;

public class PlayStreamMgr {

	static {
		System.loadLibrary("VCUtil");
	}

	/**
	 * Stream type codes run from 0 to 5, with -1 kept for an error.
	 */
	public static final int STREAM_AUDIO_TYPE_SPEEX = 0;
	public static final int STREAM_AUDIO_TYPE_TTS = 1;
	public static final int STREAM_AUDIO_TYPE_GSM = 2;
	public static final int STREAM_AUDIO_TYPE_FILE = 3;
	public static final int STREAM_AUDIO_TYPE_BUFFER = 4;
	public static final int STREAM_AUDIO_TYPE_SIL = 5;
	public static final int STREAM_AUDIO_TYPE_ERROR = -1;

	/**
	 * TTS sub-types are numbered 0 to 10 with no gaps.
	 */
	public static final int TTS_TYPE_NORMAL = 0;
	public static final int TTS_TYPE_NAME = 1;
	public static final int TTS_TYPE_TIME = 2;
	public static final int TTS_TYPE_DATE = 3;
	public static final int TTS_TYPE_WEEKDAY = 4;
	public static final int TTS_TYPE_ORDINAL = 5;
	public static final int TTS_TYPE_WORD = 6;
	public static final int TTS_TYPE_PROMPT = 7;
	public static final int TTS_TYPE_NUMBER = 8;
	public static final int TTS_TYPE_DIGIT = 9;
	public static final int TTS_TYPE_DIGIT2 = 10;

	/**
	 * Both callbacks are set only by the constructor and may be null. The forwarders check for
	 * null and return 0 instead of calling.
	 */
	private AudioCallback mCallback = null;
	private DataInforCallback mDataCallback = null;

	/**
	 * Constructor of the object <b>PlayStreamMgr</b>.
	 * 
	 * @param audio_callback
	 *            an object represent of the object <b>AudioCallback</b>.
	 * @param info_callback
	 *            an object represent of the object <b>DataInforCallback</b>.
	 */
	public PlayStreamMgr(AudioCallback audio_callback,
			DataInforCallback info_callback) {
		mCallback = audio_callback;
		mDataCallback = info_callback;
	}

	/* Raw Buffer Mode */
	public native long getLinuxAddress(MappedByteBuffer buffer);

	/* Called from native code; forwards audio to the audio callback, 0 if none is set. */
	private int runCallbackMethod(int type, byte[] buff, int len) {
		// AudioCallback's parameter named OK_NG receives this method's type value. The callback's
		// int result goes straight back to the caller.
		if (mCallback != null)
			return mCallback.audioCallbackMethod(type, buff, len);
		else
			return 0;
	}

	/**
	 * runDataCallbackMethod forwards info to the data callback.
	 * 
	 * @param info
	 *            the parameter represent of the info passed to the callback.
	 * 
	 * @return the callback's result, or 0 if no callback is set.
	 */
	private long runDataCallbackMethod(String info) {
		if (mDataCallback != null) {
			return mDataCallback.dataCallbackMethod(info);
		} else
			return 0;
	}

	/**
	 * PlayStreamMgr_Init() load encoder locator for PlayStream Manager.
	 */
	public native boolean init();

	/**
	 * PlayStreamMgr_Release() Release encoder locator for PlayStream Manager.
	 */
	public native void release();

	/**
	 * PlayStreamMgr_Process() process audio data.
	 */
	public native boolean process(Object[] command);

	/**
	 * PlayStreamMgr_Stop() Stop play audio.
	 */
	public native void stop();

	/**
	 * PlayStreamMgr_IsProcessing() if play audio data, this method will get
	 * true, otherwise return false.
	 */
	public native boolean isProcessing();

	/**
	 * A callback that returns 0 looks, to the caller, exactly like having no callback, since
	 * runCallbackMethod also returns 0 in that case.
	 */
	public interface AudioCallback {
		public int audioCallbackMethod(int OK_NG, byte[] buffer, int buffer_size);
	}

	/**
	 * Likewise, a 0 from dataCallbackMethod cannot be told apart from having no DataInforCallback
	 * set.
	 */
	public interface DataInforCallback {
		public long dataCallbackMethod(String info);
	}
}
