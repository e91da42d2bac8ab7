/*
 * Integer codes for messages, alert kinds, errors and spoken call prompts, in groups whose numbers
 * overlap, so a value means something only within its group: 1 is both MSG_RECOGNIZE_ABORT and
 * MSG_CHANGE_STATE.
 */
package com.prilaren.cvc.enums;

public class VCMessage {
	public static final int MSG_PLAY_OK					= 0;
	public static final int MSG_PLAY_ABORT				= 1;	// the same as MSG_RECOGNIZE_ABORT
	
	public static final int MSG_RECOGNIZE_OK			= 0;
	public static final int MSG_RECOGNIZE_ABORT			= 1;
	public static final int MSG_RECOGNIZE_OPEN_WAVE_FAIL= 2;
	public static final int MSG_RECOGNIZE_FAIL			= 3;
	public static final int MSG_RECOGNIZE_TIMEOUT		= 4;
	public static final int MSG_PLAY_END				= 5;
	public static final int MSG_RECOGNIZE_END			= 6;
	public static final int MSG_APP_EXIT				= 7;
	
	/**
	 * MSG_MAX is 17, the highest code in this group (MSG_SEND_HOPPER_MESSAGE); codes 5, 6, 7, 9
	 * and 11 are not used here.
	 */
	public static final int MSG_CHANGE_STATE			= 1;
	public static final int MSG_SET_PROGRESS			= 2;
	public static final int MSG_DIAL					= 3;
	public static final int MSG_SHOW_ALERT				= 4;
	public static final int MSG_SET_MESSAGE 			= 8;
	public static final int MSG_LOOK_FOR				= 10;
	public static final int MSG_DISMISS_PROGRESS		= 12;
	public static final int MSG_EXECUTE_FUNCTION		= 13;
	public static final int MSG_OPEN_HELP_FILE			= 14;
	public static final int MSG_WAIT_DB					= 15;
	public static final int MSG_INIT_PROGRESS			= 16;
	public static final int MSG_SEND_HOPPER_MESSAGE		= 17;
	
	public static final int MSG_SHOW_ALERT_INFO			= 0;
	public static final int MSG_SHOW_ALERT_WARNING		= 1;
	public static final int MSG_SHOW_ALERT_ERROR		= 2;
	public static final int MSG_SHOW_ALERT_CONFIRM		= 3;
	
	/**
	 * Warning and error codes start at 100, above every code in the group that ends at MSG_MAX.
	 */
	public static final int MSG_WARN_TRIAL_LIMIT_FUNC			= 201;	

	public static final int MSG_ERR_ENGINE_NOT_FOUND			= 100;
	public static final int MSG_ERR_TEST_COMMAND_NOT_FOUND		= 101;
	public static final int MSG_ERR_CREATE_MAIN_RECOGNIZER_FAIL	= 102;
	public static final int MSG_ERR_DEVICE_MODEL_ILLEGAL		= 103;
	public static final int MSG_ERR_DATE_EXPIRED_ILLEGAL		= 104;
	public static final int MSG_ERR_GOOGLE_LICENSING_ERROR		= 105;
	public static final int MSG_MAX								= 17;
	
	/**
	 * These four flags are the bits just above the 12-bit MSG_CALL_SPEECH_PHONETYPE_MASK, so one
	 * can be OR'd with a PhoneType flag: MSG_CALL_SPEECH_AT_LOCATION | PT_MOBILE is 0x4004, and
	 * masking with 0xFFF gives back 4.
	 */
	public static final int MSG_CALL_SPEECH_NO_PHONES			= 4096;
	public static final int MSG_CALL_SPEECH_NO_LOCATION			= 8192;
	public static final int MSG_CALL_SPEECH_AT_LOCATION			= 16384;
	public static final int MSG_CALL_SPEECH_AT_LOCATIONS		= 32768;
	public static final int MSG_CALL_SPEECH_PHONETYPE_MASK		= 0xFFF;
}
