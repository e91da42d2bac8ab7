/*
 * Each level method passes its level to println. println formats the message, adds any stack
 * trace, sends it to logcat, and, while the file flag is on, appends it to cvc.log through
 * writeFile. Both flags are static and guarded by the class lock. writeFile holds the same lock,
 * so lines from different threads reach the file one at a time.
 */
package com.prilaren.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

import com.prilaren.cvc.vcutil.Utility;

/**
 * Log wraps android.util.Log with printf-style messages under one tag. A message whose format
 * does not fit its arguments is logged as it stands. When the log file is enabled every line is
 * also appended to cvc.log in the app's files folder; the wave flag tells the recognizer to dump
 * the recognised audio.
 */
public final class Log {
	private static final String LOG_TAG = "CVC";
	private static final String LOG_FILE_NAME = "cvc.log";
	private static boolean m_bLogFile = false;
	private static boolean m_bWavFile = false;

	private Log() {
	}

	public static void d(String fmt, Object... args) {
		println(android.util.Log.DEBUG, fmt, null, args);
	}

	public static void d(String fmt, Throwable tr, Object... args) {
		println(android.util.Log.DEBUG, fmt, tr, args);
	}

	public static void i(String fmt, Object... args) {
		println(android.util.Log.INFO, fmt, null, args);
	}

	public static void i(String fmt, Throwable tr, Object... args) {
		println(android.util.Log.INFO, fmt, tr, args);
	}

	public static void w(String fmt, Object... args) {
		println(android.util.Log.WARN, fmt, null, args);
	}

	public static void w(String fmt, Throwable tr, Object... args) {
		println(android.util.Log.WARN, fmt, tr, args);
	}

	public static void e(String fmt, Object... args) {
		println(android.util.Log.ERROR, fmt, null, args);
	}

	public static void e(String fmt, Throwable tr, Object... args) {
		println(android.util.Log.ERROR, fmt, tr, args);
	}

	public static synchronized boolean isLogFileEnabled() {
		return m_bLogFile;
	}

	public static synchronized void setLogFileEnabled(boolean enabled) {
		m_bLogFile = enabled;
	}

	public static synchronized boolean isWavFileEnabled() {
		return m_bWavFile;
	}

	public static synchronized void setWavFileEnabled(boolean enabled) {
		m_bWavFile = enabled;
	}

	private static String format(String fmt, Object... args) {
		if (fmt == null)
			return "";
		// Without arguments the format is never parsed, so a literal "%" passes through unchanged.
		if (args == null || args.length == 0)
			return fmt;
		try {
			// Locale.US keeps decimal points and digits the same on every device locale.
			return String.format(Locale.US, fmt, args);
		} catch (IllegalFormatException e) {
			// A mismatch such as %d given a String lands here, and the raw format is logged
			// instead of the message being lost.
			return fmt;
		}
	}

	private static void println(int priority, String fmt, Throwable tr, Object... args) {
		String msg = format(fmt, args);
		if (tr != null)
			msg = msg + '\n' + android.util.Log.getStackTraceString(tr);
		android.util.Log.println(priority, LOG_TAG, msg);
		if (isLogFileEnabled())
			writeFile(priority, msg);
	}

	private static synchronized void writeFile(int priority, String msg) {
		// The file goes into a folder named files beside Utility.CVC_DATA_DIRECTORY.
		File dir = new File(new File(Utility.CVC_DATA_DIRECTORY).getParentFile(), "files");
		try {
			// The writer appends and is closed after each line, so every line is on disk once the
			// call returns.
			FileWriter w = new FileWriter(new File(dir, LOG_FILE_NAME), true);
			// The level letter comes from priority minus 2, clamped to 0..4: DEBUG (3) gives index
			// 1, "D", and ASSERT (7) clamps to 4, "E".
			w.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
					+ " " + "VDIWE".charAt(Math.max(0, Math.min(4, priority - 2))) + "/" + LOG_TAG + ": " + msg + "\n");
			w.close();
		} catch (IOException e) {
			// The failure goes straight to android.util.Log, not through println, so it cannot
			// call writeFile again.
			android.util.Log.w(LOG_TAG, "Write log file failed", e);
		}
	}
}
