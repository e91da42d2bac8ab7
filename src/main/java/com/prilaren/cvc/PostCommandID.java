/*
 * Constant command IDs 1 to 3 for home, mobile and work.
 */
package com.prilaren.cvc;

class PostCommandID {
    public static final int CMD_AT_HOME = 1;
    public static final int CMD_AT_MOBILE = 2;
    public static final int CMD_AT_WORK = 3;
}
