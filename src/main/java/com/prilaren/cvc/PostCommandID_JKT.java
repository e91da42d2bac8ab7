/*
 * Constant command IDs grouped by tens: 10s for call and 20s for look for, each with home, mobile
 * and work variants at 1 to 3, then 30 execute and 40 play.
 */
package com.prilaren.cvc;

class PostCommandID_JKT {
  public static final int CMD_CALL = 10;
  public static final int CMD_CALL_HOME = 11;
  public static final int CMD_CALL_MOBILE = 12;
  public static final int CMD_CALL_WORK = 13;
  public static final int CMD_LOOK_FOR = 20;
  public static final int CMD_LOOK_FOR_HOME = 21;
  public static final int CMD_LOOK_FOR_MOBILE = 22;
  public static final int CMD_LOOK_FOR_WORK = 23;
  public static final int CMD_EXECUTE = 30;
  public static final int CMD_PLAY = 40;
}
