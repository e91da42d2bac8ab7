/*
 * Forwards text messages to a separate client app's service through its AIDL interface.
 * bindService connects to that component, and the ServiceConnection callbacks set or clear
 * mHopperService. setMessage queues a message only while connected, and each send call delivers at
 * most one queued message, oldest first, unless a skip count set by setBlankNum is still being
 * used up.
 */
package com.prilaren.cvc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prilaren.CVCHopperClient.ICVCHopperClientService;
import com.prilaren.utility.Log;

import java.util.ArrayList;

public class HopperAgent {
    
    private class SocketMessage {
        private String mMessage;
        private String mVariable;
        
        public SocketMessage(String message, String variable) {
            mMessage = message;
            mVariable = variable;
        }
        
        public String getMessage() {
            return mMessage;
        }
        
        public String getVariable() {
            return mVariable;
        }
        
        public String toString() {
            return String.format("SocketMessage : Message = %s, Variable = %s", mMessage, mVariable);
        }
    }
    
    /**
     * Shared by every instance: bindService may try while this is 0 or more, so starting from 3
     * the failures go 3, 2, 1, 0, -1, allowing four failed attempts before binding stops; a
     * success resets it to 3.
     */
    private static int m_iBindTriesLeft = 3;
    private Context mContext;
    private ArrayList<SocketMessage> mMessageQueue = new ArrayList<SocketMessage>();
    // Hopper data member ----------------------------------------------------------------------------
    private ICVCHopperClientService mHopperService = null;
    /**
     * True once bindService returned true; mHopperService is set later, when onServiceConnected
     * arrives, so send and setMessage do nothing until then.
     */
    private boolean mHopperBound = false;
    private ServiceConnection mHopperConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            mHopperService = ICVCHopperClientService.Stub.asInterface(service);
            Log.i("");
        }
        
        @Override
        public void onServiceDisconnected (ComponentName className) {
            mHopperService = null;
            Log.i("");
        }
    };
    private int m_iSendIgnored=0;
    
    public HopperAgent(Context context) {
        mContext = context;
    }
    
    public void bindService() {
        if(mContext != null && !mHopperBound) {
            // Connect to Hopper server
            if(m_iBindTriesLeft >= 0) {
                Intent oHopper = new Intent();
                oHopper.setComponent(new ComponentName("com.prilaren.CVCHopperClient", "com.prilaren.CVCHopperClient.ClientService"));
                boolean bResult = mContext.bindService(oHopper, mHopperConnection, Context.BIND_AUTO_CREATE);
                m_iBindTriesLeft = bResult ? 3 : m_iBindTriesLeft - 1;
                mHopperBound = bResult;
                Log.i("Bind Hopper %s", bResult ? "succeeded" : "failed");
            }
        } else
            Log.d("Hopper service bound already");
    }
    
    public void send() {
        String message = null;
        String variable = null;
        // While a skip count remains, each call only lowers it by one and sends nothing, even if
        // messages are queued.
        if(m_iSendIgnored>0) {
            m_iSendIgnored--;
            Log.i("Skip the sending requirement");
        } else if(mHopperService != null){
            // Only the head of the queue is taken under the lock; the remote call happens outside
            // it.
            synchronized(mMessageQueue) {
                if(!mMessageQueue.isEmpty()) {
                    SocketMessage msg = mMessageQueue.get(0);
                    message = msg.getMessage();
                    variable = msg.getVariable();
                    mMessageQueue.remove(0);
                }
            }
            if(message != null) {
                Log.d("Msg: \"%s\", Var: \"%s\"", message, variable);
                try {
                    boolean bRet = mHopperService.sendMessage(message, variable);
                    if(!bRet)
                        Log.i("Send message to Hopper failed");
                } catch (NullPointerException e) {
                    // A NullPointerException from the remote call is taken as the client having no
                    // link to the PC, and the service is unbound, which also clears
                    // mHopperService.
                    Log.w("Hopper client without communication with PC, unbind it");
                    unbindService();
                } catch (Exception e) {
                    Log.e("Send message failed", e);
                }
            }
        }
    }
    
    public void setBlankNum(int iBlankNum) {
        // Negative counts are stored as 0.
        m_iSendIgnored = iBlankNum > 0 ? iBlankNum : 0;
    }
    
    synchronized void setMessage(String message, String variable) {
        Log.d("Msg: %s, Var: %s, %s Hopper", message, variable, mHopperService != null ? "with" : "without");
        
        if(mHopperService != null) {
            synchronized(mMessageQueue) {
                // Queuing a new message cancels any remaining skip count, so the next send
                // delivers it.
                m_iSendIgnored=0;
                mMessageQueue.add(new SocketMessage(message, variable));
            }
        }
    }
    
    public void unbindService() {
        if(mHopperBound) {
            Log.d("Hopper service bound, unbind it");
            // Resets both fields so a later bindService can bind again, as long as tries remain.
            mContext.unbindService(mHopperConnection);
            mHopperBound = false;
            mHopperService = null;
        }
    }
    
}
