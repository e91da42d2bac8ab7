/*
 * Declares native GSM encode and decode over a handle returned by create(); a 33-byte GSM frame
 * pairs with 160 wave samples.
 */
package com.prilaren.engine;

public class GSMCodec {
	static {
		System.loadLibrary("VCUtil");
	}

	public static final int GSM_FRAME_SIZE=33;
	public static final int WAVE_FRAME_SIZE=160;
	
	public native static int create();
	public native static byte[] encodeBuffer(int handle, short [] wavebuffer, int start, int len);
	public native static short[] decodeBuffer(int handle, byte [] gsmbuffer, int start, int len);
	public native static void destroy(int handle);
}
