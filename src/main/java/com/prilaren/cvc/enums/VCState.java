/*
 * Numeric states of the voice-command flow, from start-up through recognition, confirmations,
 * dialing and music control to close, plus lookups on those values. getStateName builds a
 * value-to-name table by reflection on its first call and reuses it, while isVCState checks only
 * the numeric range. The values do not follow declaration order, and no constant has the value 5.
 */
package com.prilaren.cvc.enums;

import java.lang.reflect.Field;

public class VCState {
	public static final int VC_STATE_START					= 1;
	public static final int VC_STATE_INIT					= 2;
	public static final int VC_STATE_GREETING				= 3;
	public static final int VC_STATE_MAIN_ASR				= 4;
	public static final int VC_STATE_CONFIRM_CALL_SPEECH	= 6;
	public static final int VC_STATE_CONFIRM_CALL_ASR		= 8;
	public static final int VC_STATE_CONFIRM_CALL_PLACE_SPEECH= 7;
	public static final int VC_STATE_CONFIRM_CALL_PLACE_ASR= 9;
	public static final int VC_STATE_DIGIT_SPEECH			= 10;
	public static final int VC_STATE_DIGIT_ASR				= 11;
	public static final int VC_STATE_DIGIT_CONFIRM_SPEECH	= 12;
	public static final int VC_STATE_DIGIT_CONFIRM_ASR		= 13;
	public static final int VC_STATE_CALENDAR_SPEECH		= 14;
	public static final int VC_STATE_CALENDAR_NAVI_SPEECH	= 15;
	public static final int VC_STATE_CALENDAR_NAVI_ASR		= 16;
	public static final int VC_STATE_MAIL_SPEECH			= 17;
	public static final int VC_STATE_MAIL_NAVI_SPEECH		= 18;
	public static final int VC_STATE_MAIL_NAVI_ASR			= 19;
	public static final int VC_STATE_ENDING_SPEECH				= 20;
	
	public static final int VC_STATE_STAND_BY					= 21;
	public static final int VC_STATE_WAIT_FOR_AP				= 22;
	public static final int VC_STATE_SWITCH_PROFILE				= 23;
	
	public static final int VC_STATE_GOODBYE				= 24;
	public static final int VC_STATE_LOOK_FOR_SPEECH		= 25;
	public static final int VC_STATE_CALL_HOMONYM			= 26;
	public static final int VC_STATE_LOOK_FOR_HOMONYM		= 27;
	public static final int VC_STATE_EXECUTE_AP				= 28;
	public static final int VC_STATE_TIME					= 29;
	public static final int VC_STATE_CALL_HISTORY			= 30;
	public static final int VC_STATE_REDIAL					= 31;
	public static final int VC_STATE_CALLBACK				= 32;
	public static final int VC_STATE_CONFIRM_HISTORYCALL_ASR= 33;
	public static final int VC_STATE_HELP					= 34;
	public static final int VC_STATE_EXIT					= 35;
	public static final int VC_STATE_SAY_AGAIN				= 36;
	public static final int VC_STATE_PLAY_MUSIC				= 37;
	
	public static final int VC_STATE_MP3_PAUSE				= 38;
	public static final int VC_STATE_MP3_RESUME				= 39;
	public static final int VC_STATE_MP3_PREVIOUS			= 40;
	public static final int VC_STATE_MP3_NEXT				= 41;
	
	public static final int VC_STATE_PLAY					= 42;
	
	public static final int VC_STATE_2ND_CALL_CONTACT		= 43;
	public static final int VC_STATE_2ND_FIND_CONTACT		= 44;
	public static final int VC_STATE_2ND_START_AP			= 45;
	public static final int VC_STATE_2ND_PLAY_FILE			= 46;
	public static final int VC_STATE_2ND_PLAY_ALBUM			= 47;
	public static final int VC_STATE_2ND_PLAY_ARTIST		= 48;
	public static final int VC_STATE_2ND_PLAY_PLAYLIST		= 49;
	
	public static final int VC_STATE_CONFIRM_EXECUTE_AP_SPEECH	= 50;
	public static final int VC_STATE_CONFIRM_EXECUTE_AP_ASR	= 51;
	public static final int VC_STATE_CONFIRM_PLAY_SPEECH	= 52;
	public static final int VC_STATE_CONFIRM_PLAY_ASR		= 53;
	public static final int VC_STATE_DIAL					= 54;

	public static final int VC_STATE_CLOSE					= 55;
	
	/**
	 * Upper bound for both lookups: getStateName sizes its table as VC_STATE_MAX+1 and maps
	 * out-of-range input to this value, while isVCState rejects it.
	 */
	public static final int VC_STATE_MAX					= 56;
	/**
	 * Stays null until the first getStateName call fills it; the indexes are state values, so any
	 * index with no constant (0 and 5) holds null.
	 */
	private static String g_szState[] = null;
	
	// Builds a value-to-name table of the VC_STATE_ constants by reflection on first use
	public static final String getStateName(int iState) {
		if (null == g_szState) {
			int len, i, iV;
			String szName;
			Field fields[] = VCState.class.getDeclaredFields();
			
			g_szState = new String[VC_STATE_MAX+1];
			// Fields are visited from the end of the array backward, so if two constants ever
			// shared a value, the one earlier in getDeclaredFields order would be written last and
			// win.
			len = fields.length-1;
			
			for (i=len; i>=0; i--) {
				szName = fields[i].getName();
				// The type check skips any field that has the prefix but is not a primitive int,
				// since getInt would throw on it.
				if (szName.startsWith("VC_STATE_") &&
						fields[i].getType().getName().equals("int")) {
					// -1 is the fallback when reflection throws, and the range check below then
					// drops that field instead of writing outside the table.
					iV = -1;
					try {
						iV = fields[i].getInt(null);
					} catch (IllegalAccessException e) {
					} catch (IllegalArgumentException e) {
					}
					
					if (iV>=0 && iV<=VC_STATE_MAX) {
						g_szState[iV] = fields[i].getName();
					}
				}
			}
		}
		// Out-of-range input is clamped instead of throwing: getStateName(-3) or getStateName(99)
		// returns "VC_STATE_MAX", while getStateName(5) returns null.
		if (iState<0 || iState>VC_STATE_MAX) iState=VC_STATE_MAX;
		return g_szState[iState];
	}

	public static boolean isVCState(int iState) {
		boolean bRet;
		
		// True for 1 through 55; 0 and VC_STATE_MAX (56) are rejected, and 5 passes although no
		// constant has that value.
		if (iState >= 1 && iState < VC_STATE_MAX) {
			bRet = true;
		} else {
			bRet = false;
		}
		
		return bRet;
	}
}
