/*
 * Integer IDs of the built-in voice commands, with a custom phone range of 38 to 47 and a range
 * check on the whole set.
 */
package com.prilaren.cvc;

// IDs of the built-in single commands.
class SingleCommandID
{
    public static final int CMD_GOODBYE = 1;
    public static final int CMD_DIGIT_DIAL = 2;
    public static final int CMD_RE_DIGIT = 3;
    public static final int CMD_HELP = 4;
    public static final int CMD_YES = 5;
    public static final int CMD_CANCEL = 6;
    // 7~11 are Empty...
    public static final int CMD_PLAY_MUSIC = 12;
    public static final int CMD_MP3_PAUSE = 13;
    public static final int CMD_MP3_RESUME = 14;
    public static final int CMD_MP3_PREVIOUS = 15;
    public static final int CMD_MP3_NEXT = 16;
    // 17 is Empty...
    public static final int CMD_HOME = 18;
    public static final int CMD_MOBILE = 19;
    public static final int CMD_WORK = 20;
    public static final int CMD_TIME = 21;
    public static final int CMD_REDIAL = 22;
    public static final int CMD_CALLBACK = 23;
    public static final int CMD_CALL_HISTORY = 24;
    public static final int CMD_FIRST = 25;
    public static final int CMD_SECOND = 26;
    public static final int CMD_THIRD = 27;
    public static final int CMD_FORTH = 28;
    public static final int CMD_FIFTH = 29;
    // 30~36 are Empty

    // 38 ~ 47 = custom
    public static final int CMD_PHOEN_OTHER = 37;
    /**
     * The custom range runs from 38 to 47, both included.
     */
    public static final int CMD_PHONE_CUSTOM_FIRST = 38;
    public static final int CMD_PHONE_CUSTOM_MAX = 47;

    // Upper bound (exclusive) of the command set
    public static final int CMD_MAX = 48;

    /**
     * True for 1 to 47 inclusive, including the unassigned gaps, so 17 returns true while 48 and 0
     * do not.
     */
    public static boolean isInCommandSet(int aiCmdSet)
    {
        return ((aiCmdSet >= CMD_GOODBYE) && (aiCmdSet < CMD_MAX));
    }
}
