/*
 * Four distinct integer command codes, 1 to 4, shared within the package.
 */
package com.prilaren.cvc;

class PreCommandID {
    static public final int CMD_CALL = 1;
    
    static public final int CMD_LOOK_FOR = 2;
    
    static public final int CMD_EXECUTE = 3;
    
    static public final int CMD_PLAY = 4;
}
