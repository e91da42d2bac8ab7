/*
 * Intent action strings and extra keys for the app's broadcasts, held as constants with no
 * behavior. Every value starts with the app's package name, so it cannot collide with actions or
 * extras of other apps, and senders and receivers match them by string equality. Actions live in
 * VCAction and the payload keys in the nested ExtraName class.
 */
package com.prilaren.cvc.enums;

public class VCAction {
	// Held only by apps signed as this one; the app's own broadcasts need it
	public static final String PERMISSION_INTERNAL = "com.prilaren.cvc.permission.INTERNAL";

	/**
	 * Unlike the other actions this name has no ACTION_ prefix, but its value follows the same
	 * package-prefixed pattern.
	 */
	public static final String KILL_SERV = "com.prilaren.cvc.KILL_SERV";

	/**
	 * Changing any value means updating both sender and receiver, since the string itself, not the
	 * field, travels in the Intent.
	 */
	public static final String ACTION_START_CVC = "com.prilaren.cvc.START_CVC";
	public static final String ACTION_STOP_CVC = "com.prilaren.cvc.STOP_CVC";
	public static final String ACTION_SHOW_ERROR = "com.prilaren.cvc.SHOW_ERROR";
	public static final String ACTION_ADD_ALLCOMMANDS = "com.prilaren.cvc.ADD_ALLCOMMANDS";

	public static final String ACTION_CHANGE_LANGUAGE = "com.prilaren.cvc.CHANGE_LANGUAGE";
	public static final String ACTION_RESTART = "com.prilaren.cvc.RESTART";
	public static final String ACTION_CHANGE_STATE = "com.prilaren.cvc.CHANGE_STATE";
	public static final String ACTION_OPEN_HELP = "com.prilaren.cvc.OPEN_HELP";
	public static final String ACTION_PROGRESS_START = "com.prilaren.cvc.PROGRESS_START";
	public static final String ACTION_PROGRESS_STOP = "com.prilaren.cvc.PROGRESS_STOP";
	public static final String ACTION_PROGRESS_INCREMENT_BY = "com.prilaren.cvc.PROGRESS_INCREMENT_BY";
	public static final String ACTION_SET_PROGRESS_MAX = "com.prilaren.cvc.SET_PROGRESS_MAX";
	public static final String ACTION_SET_PROGRESS_POS = "com.prilaren.cvc.SET_PROGRESS_POS";
	public static final String ACTION_ACTIVITY_ON = "com.prilaren.cvc.ACTIVITY_ON";
	public static final String ACTION_ACTIVITY_OFF = "com.prilaren.cvc.ACTIVITY_OFF";
	public static final String ACTION_REINIT_DB = "com.prilaren.cvc.REINIT_DB";
	
	/**
	 * These selection and lookup actions differ only in their last segment, so a typo there
	 * produces an action that no receiver matches.
	 */
	public static final String ACTION_SELECT_CONTACT = "com.prilaren.cvc.SELECT_CONTACT";
	public static final String ACTION_FIND_CONTACT = "com.prilaren.cvc.FIND_CONTACT";
	public static final String ACTION_SELECT_PHONE = "com.prilaren.cvc.SELECT_PHONE";
	public static final String ACTION_SELECT_DIGIT = "com.prilaren.cvc.SELECT_DIGIT";
	public static final String ACTION_MUSIC_CONTROL = "com.prilaren.cvc.MUSIC_CONTROL";
	
	/**
	 * ExtraName is an inner, non-static class, yet its fields are compile-time String constants,
	 * which Java allows, so they are read as VCAction.ExtraName.X without an instance of either
	 * class.
	 */
	public class ExtraName {
		/**
		 * Keys use the package-name prefix followed by a CamelCase label, which keeps them apart
		 * from the platform's own android.intent.extra keys.
		 */
		public static final String EXTRA_NAME_ACTIVITY_STATE		= "com.prilaren.cvc.ActivityState";
		public static final String EXTRA_NAME_STATE					= "com.prilaren.cvc.State";
		public static final String EXTRA_NAME_VOL					= "com.prilaren.cvc.Volume";
		public static final String EXTRA_NAME_PHONE_TYPE			= "com.prilaren.cvc.PhoneType";
		public static final String EXTRA_NAME_LANG_CODE				= "com.prilaren.cvc.LanguageCode";
		public static final String EXTRA_NAME_ERROR_CODE			= "com.prilaren.cvc.ErrorCode";
		public static final String EXTRA_NAME_ERROR_STRING			= "com.prilaren.cvc.ErrString";
		public static final String EXTRA_NAME_EXT_OBJ				= "com.prilaren.cvc.ExtraObject";
		public static final String EXTRA_NAME_PLAY_LIST				= "com.prilaren.cvc.PlayList";
		public static final String EXTRA_NAME_PROGRESS_VALUE		= "com.prilaren.cvc.ProgressValue";
		public static final String EXTRA_NAME_SELECT_INDEX			= "com.prilaren.cvc.SelectIndex";
		public static final String EXTRA_NAME_CONTACT_NAME			= "com.prilaren.cvc.ContactName";
		public static final String EXTRA_NAME_PHONE_NO				= "com.prilaren.cvc.PhoneNo";
		public static final String EXTRA_NAME_CONTROL_METHOD		= "com.prilaren.cvc.ControlMethod";
		public static final String EXTRA_NAME_PHONE_STATE			= "com.prilaren.cvc.PhoneState";
		public static final String EXTRA_NAME_ALL_PHONE_NUMBER		= "com.prilaren.cvc.AllPhoneNumber";
		public static final String EXTRA_NAME_STRING_VALUE			= "com.prilaren.cvc.StringValue";
		public static final String EXTRA_NAME_FROM_BLUETOOTH		= "com.prilaren.cvc.FromBluetooth";
		public static final String EXTRA_NAME_MUSIC_IS_EMPTY		= "com.prilaren.cvc.MusicIsEmpty";
		public static final String EXTRA_NAME_ALL_CONTACT			= "com.prilaren.cvc.AllContact";
		public static final String EXTRA_NAME_ALBUM_LIST			= "com.prilaren.cvc.AlbumList";
	}
}
