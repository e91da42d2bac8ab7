/*
 * Phone number categories as distinct single-bit flags, so several can be OR'd together; PT_NONE
 * (-1) marks no category.
 */
package com.prilaren.cvc.enums;

public class PhoneType {
	public static final int PT_NONE		= -1;
	
	public static final int PT_HOME 	= 0x00000001;
	public static final int PT_WORK		= 0x00000002;
	public static final int PT_MOBILE	= 0x00000004;
	public static final int PT_OTHER	= 0x00000008;
	public static final int PT_CUSTOM	= 0x00000010;
}
