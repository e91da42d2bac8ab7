/*
 * Wraps the platform's Bluetooth headset class, reached only through reflection, to track whether
 * a headset is connected and to start and stop voice recognition on it. loadClass resolves the
 * class, its constants, its constructor and its methods once into static fields, and
 * createInstance checks the device, that loading worked and that voice dialing is on before it
 * builds an instance. Each instance holds a reflected headset object whose service callbacks
 * arrive through a dynamic proxy, plus a broadcast receiver for audio state changes. Both update
 * the shared m_bConn flag, the global Bluetooth flag in Utility and the optional listener. Live
 * instances are kept in a static list, and releaseInstance must be called to stop recognition,
 * close the headset and unregister the receiver.
 */
package com.prilaren.cvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.utility.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class BtHeadset {
    
    /* ---------- Inner Classes ---------------------------------------------------------------------- */
    public static interface OnBtConnChangedListener {
        /**
         * onBtConnected comes only from the audio state receiver, while onBtDisconnected can come
         * from either the service callbacks or that receiver.
         */
        abstract void onBtConnected (BtHeadset btHeadset);
        abstract void onBtDisconnected (BtHeadset btHeadset);
    }
    
    // inner class, implements InvocationHandler for ServiceListener
    private class ServiceListenerHandler implements InvocationHandler {
        /**
         * Receives every call made on the proxy ServiceListener and matches it against the two
         * Method objects cached by loadClass, so this handler only works after loadClass has
         * succeeded, which createInstance ensures before building an instance.
         */
        @Override
        public Object invoke (Object proxy, Method method, Object[] args) throws Throwable {
            if (null == method) {
                Log.e("Invalid method");
                return null;
            }
            // When the service comes up, the actual headset state decides the outcome: connected
            // sets the flag and starts recognition, while disconnected or still connecting counts
            // as not connected and tells the listener.
            if (method.equals(m_oMet_Listener_Conn)) {
                int state = getState();
                if (state == STATE_CONNECTED) {
                    // Bluetooth head-set connected
                    synchronized (BtHeadset.this) {
                        m_bConn = true;
                    }
                    // The listener is not told here; onBtConnected waits for the audio receiver to
                    // report the audio link as connected.
                    startVoiceRecognition();
                } else if (state == STATE_DISCONNECTED || state == STATE_CONNECTING) {
                    // Bluetooth head-set disconnected
                    synchronized (BtHeadset.this) {
                        m_bConn = false;
                    }
                    Utility.setUseBluetoothFlag(false);
                    if (null != m_oListener) {
                        m_oListener.onBtDisconnected(BtHeadset.this);
                    }
                } else {// any other state
                    Log.w("Connected without valid state: %d", state);
                }
            } else if (method.equals(m_oMet_Listener_DisConn)) {
                // Bluetooth head-set disconnected
                synchronized (BtHeadset.this) {
                    m_bConn = false;
                }
                Utility.setUseBluetoothFlag(false);
                if (null != m_oListener) {
                    m_oListener.onBtDisconnected(BtHeadset.this);
                }
            } else {
                // Any other method called on the proxy, such as those inherited from Object, is
                // only logged and answered with null.
                Log.w("Unimplemented function call: %s", method.getName());
            }
            return null;
        }
    }
    
    // inner class, receiver to receive ACTION_AUDIO_STATE_CHANGED
    private class AudStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Audio changes are ignored until the service callback has marked the headset
            // connected; a missing state extra reads as STATE_ERROR and, like every value other
            // than AUDIO_STATE_CONNECTED, is handled as a drop of the audio link.
            if (m_bConn && AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(EXTRA_AUDIO_STATE, STATE_ERROR);
                if (state == AUDIO_STATE_CONNECTED) {
                    Utility.setUseBluetoothFlag(true);
                    if (null != m_oListener) {
                        m_oListener.onBtConnected(BtHeadset.this);
                    }
                } else {
                    Utility.setUseBluetoothFlag(false);
                    if (null != m_oListener) {
                        m_oListener.onBtDisconnected(BtHeadset.this);
                    }
                }
            }
        }
    }
    
    /* ---------- Constant --------------------------------------------------------------------------- */
    private static int STATE_CONNECTED;
    /**
     * These mirror platform constants and are filled by loadClass; until it gets through the field
     * stage, the ints stay 0 and the strings stay null.
     */
    private static int STATE_DISCONNECTED;
    private static int STATE_CONNECTING;
    private static int STATE_ERROR;
    private static int STREAM_BLUETOOTH_SCO;
    private static int AUDIO_STATE_CONNECTED;
    private static String AUDIO_STATE_CHANGED;
    private static String EXTRA_AUDIO_STATE;
    
    /* ---------- Private Members -------------------------------------------------------------------- */
    private Context              m_oContext  = null;               // context of this application
    /**
     * Reflected headset object; it stays null if construction failed and is set to null by
     * release, and each instance method that calls into it checks it first.
     */
    private Object               m_oInst     = null;               // instance of Bluetooth head-set
    private OnBtConnChangedListener m_oListener = null;               // the listener
    private AudStateReceiver     m_oAudStaRec = new AudStateReceiver();// receiver for ACTION_AUDIO_STATE_CHANGED
    /**
     * Written under the instance lock by the proxy handler and read under that lock by
     * isBtConnected, but read without it by the audio receiver and by withBtHeadset.
     */
    private boolean              m_bConn     = false;              // Bluetooth is connected?
    
    /* ---------- External Capability ---------------------------------------------------------------- */
    private static Class<?>      m_oCls                = null;      // Bluetooth head-set class
    /**
     * The reflected class, constructor and methods are shared by all instances and are only usable
     * once m_bLoaded is true.
     */
    private static Class<?>      m_oCls_Listener       = null;      // ServiceListener class
    private static Method        m_oMet_Close          = null;      // close()
    private static Method        m_oMet_GetState       = null;      // BluetoothHeadset.getState()
    private static Method        m_oMet_IsBtEnable     = null;      // isBluetoothVoiceDialingEnabled
    private static Method        m_oMet_Start          = null;      // startVoiceRecognition()
    private static Method        m_oMet_Stop           = null;      // stopVoiceRecognition()
    private static Method        m_oMet_Listener_Conn    = null;     // onServiceConnected
    private static Method        m_oMet_Listener_DisConn = null;     // onServiceDisconnected
    private static Constructor<?>    m_oCons           = null;      // BluetoothHeadset(Context, ServiceListener)
    private static boolean       m_bLoaded             = false;     // has loaded class?
    /**
     * Instances made by createInstance, in creation order; withBtHeadset looks only at the last
     * entry, and the list also serves as the lock for its own access.
     */
    private static ArrayList<BtHeadset> m_oListInst    = new ArrayList<BtHeadset>(2);// ArrayList of BtHeadset instances
    
    /* ---------- Static Private Functions ----------------------------------------------------------- */
    /**
     * Add a new instance of BtHeadset 
     *  
     * @param inst
     *            the new instance
     * @return the number of registered instances
     */    
    private static final int addInst (BtHeadset inst) {
        // Null, or an instance already present, is ignored, so the returned size counts distinct
        // instances.
        synchronized (m_oListInst) {
            if (inst != null && !m_oListInst.contains(inst)) {
                m_oListInst.add(inst);
            }
            return m_oListInst.size();
        }
    }
    
    /**
     * Remove a instance of BtHeadset 
     *  
     * @param inst
     *            the instance to remove
     * @return the number of registered instances
     */    
    private static final int removeInst (BtHeadset inst) {
        synchronized (m_oListInst) {
            if (inst != null) {
                // BtHeadset does not override equals, so removal matches by identity; an instance
                // not in the list leaves it unchanged.
                m_oListInst.remove(inst);
            }
            return m_oListInst.size();
        }
    }
    
    /**
     * Load class, methods and constructor of BluetoothHeadset via reflect
     * @return whether everything has been loaded
     */    
    protected final static boolean loadClass () {
        // Each stage returns false at its first failure without setting m_bLoaded, so a later call
        // starts over from the class lookup; values assigned before the failure stay in the static
        // fields.
        if (!m_bLoaded) {
            // load classes
            try {
                m_oCls          = Class.forName("android.bluetooth.BluetoothHeadset");
                m_oCls_Listener = Class.forName("android.bluetooth.BluetoothHeadset$ServiceListener");
            } catch (ClassNotFoundException e) {
                Log.e("Load class failed", e);
                return m_bLoaded;
            }
            // load fields
            try {
                // getDeclaredField sees only fields declared on that class itself, and
                // getInt(null) and get(null) read them as static values.
                Field fldCon = m_oCls.getDeclaredField("STATE_CONNECTED");
                Field fldDis = m_oCls.getDeclaredField("STATE_DISCONNECTED");
                Field fldConing = m_oCls.getDeclaredField("STATE_CONNECTING");
                Field fldErr  = m_oCls.getDeclaredField("STATE_ERROR");
                Field fldAudStaChg  = m_oCls.getDeclaredField("ACTION_AUDIO_STATE_CHANGED");
                Field fldAudStaCon  = m_oCls.getDeclaredField("AUDIO_STATE_CONNECTED");
                Field fldExAudSta   = m_oCls.getDeclaredField("EXTRA_AUDIO_STATE");
                // The SCO stream type is read from AudioManager in the same stage, so a device
                // lacking it fails the whole load.
                Field fldStrSco = AudioManager.class.getDeclaredField("STREAM_BLUETOOTH_SCO");
                STATE_CONNECTED = fldCon.getInt(null);
                STATE_DISCONNECTED = fldDis.getInt(null);
                STATE_CONNECTING = fldConing.getInt(null);
                STATE_ERROR = fldErr.getInt(null);
                STREAM_BLUETOOTH_SCO = fldStrSco.getInt(null);
                AUDIO_STATE_CONNECTED = fldAudStaCon.getInt(null);
                AUDIO_STATE_CHANGED = fldAudStaChg.get(null).toString();
                EXTRA_AUDIO_STATE = fldExAudSta.get(null).toString();
            } catch (Exception e) {
                Log.e("Load field failed", e);
                return m_bLoaded;
            }
            // load constructor
            try {
                // This is the (Context, ServiceListener) constructor that the instance constructor
                // calls with the proxy listener.
                m_oCons = m_oCls.getConstructor(Context.class, m_oCls_Listener);
            } catch (Exception e) {
                Log.e("Load constructor failed", e);
                return m_bLoaded;
            }
            // load methods
            try {
                m_oMet_Close = m_oCls.getDeclaredMethod("close");
                m_oMet_GetState = m_oCls.getDeclaredMethod("getState");
                m_oMet_IsBtEnable = m_oCls.getDeclaredMethod("isBluetoothVoiceDialingEnabled",
                                                             Context.class);
                m_oMet_Start = m_oCls.getDeclaredMethod("startVoiceRecognition");
                m_oMet_Stop  = m_oCls.getDeclaredMethod("stopVoiceRecognition");
                // Looked up with no parameters; invoke compares incoming proxy calls against these
                // exact Method objects.
                m_oMet_Listener_Conn    = m_oCls_Listener.getDeclaredMethod("onServiceConnected");
                m_oMet_Listener_DisConn = m_oCls_Listener.getDeclaredMethod("onServiceDisconnected");
            } catch (Exception e) {
                Log.e("Load method failed", e);
                return m_bLoaded;
            }
            
            // Reached only when every stage succeeded; from then on loadClass returns true at once
            // without touching reflection again.
            m_bLoaded = true;
        }
    
        return m_bLoaded;
    }
    
    /**
     * Check the context and device's Android version
     * @param context
     *            the application context
     * @return whether the context is usable on this device
     */    
    private static boolean checkContext (Context context) {
        if (null == context) {
            Log.e("Context is null");
            return false;
        }
        // android.os.Build.VERSION.SDK is a string, so it is parsed first: for example "7" gives
        // 7, which is below 8 and rejects the device, while "8" passes; a non-numeric value would
        // throw NumberFormatException.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) < 8) {
            Log.w("Component not supported on this device");
            return false;
        }
        return true;
    }
    
    /* ---------- Constructor ------------------------------------------------------------------------ */
    private BtHeadset (Context context, OnBtConnChangedListener listener) {
        // Only createInstance calls this, after loadClass succeeded, so the cached constructor,
        // listener class and action string are already set.
        IntentFilter audioIntentFilter = new IntentFilter();
        
        m_oContext = context;
        m_oListener = listener;
        
        // The proxy implements the platform ServiceListener interface and forwards its callbacks
        // to ServiceListenerHandler; if either step throws, m_oInst stays null but the receiver
        // below is still registered.
        try {
            // create service listener
            Object oServListener = Proxy.newProxyInstance(m_oCls_Listener.getClassLoader(),
                                                      new Class[] { m_oCls_Listener },
                                                      new ServiceListenerHandler());
            // construct BluetoothHeadset
            m_oInst = m_oCons.newInstance(context, oServListener);
        } catch (Exception e) {
            Log.e("Create BluetoothHeadset failed", e);
        }
        // Registration happens even when construction failed, so release must still run to
        // unregister it.
        audioIntentFilter.addAction(AUDIO_STATE_CHANGED);
        m_oContext.registerReceiver(m_oAudStaRec, audioIntentFilter);
    }
    
    /* ---------- Public Functions ------------------------------------------------------------------- */
    /**
     * Get STREAM_BLUETOOTH_SCO defined in Android SDK
     * @param context
     *            the application context
     * @return the stream type, 0 if it could not be loaded
     */
    public static int getSTREAM_BLUETOOTH_SCO (Context context) {
        // The context argument is not used; the result is 0 when loading never reached the field
        // stage.
        loadClass();
        
        return STREAM_BLUETOOTH_SCO;
    }
    
    /**
     * Check if bluetooth is available for voice dialing
     * 
     * @param context
     *            the application context
     * 
     * @return result [true]: bluetooth headset is available for voice dialing 
     *                [false]: not available for voice dialing
     */
    public static boolean isBluetoothVoiceDialingEnabled (Context context) {
        // load BluetoothHeadset
        if (loadClass()) {
            Boolean enabled = null;
            try {
                // Invoked with a null target, so the platform method is called as a static method;
                // an exception or a null result ends in false.
                enabled = (Boolean) m_oMet_IsBtEnable.invoke(null, context);
            }
            catch (Exception e) {
                Log.e("Check voice dialing failed", e);
            }
            
            if (enabled != null) {
                return enabled;
            }
        }
        
        return false;
    };
    
    /**
     * Create instance of BtHeadset
     * @param context
     *            the application context
     * @param listener
     *            the listener of this instance
     *  
     * @return the new instance of BtHeadset
     */
    protected static BtHeadset createInstance (Context context, OnBtConnChangedListener listener) {
        BtHeadset btHead = null;
        
        // The checks run in order and stop at the first failure, so an unsupported device never
        // triggers reflection and disabled voice dialing never builds a headset object; any
        // failure returns null.
        if (!checkContext(context)) {
        } else if (!loadClass()) {
        } else if (!isBluetoothVoiceDialingEnabled(context)) {
            Log.w("Blue-tooth recognizing not enabled");
        } else {
            // The instance is built, its receiver registered and the instance added to the list
            // only after all checks pass.
            btHead = new BtHeadset(context, listener);
            addInst(btHead);
        }
        
        return btHead;
    }
    
    /**
     * Release the specified instance of BtHeadset
     */
    protected static void releaseInstance (BtHeadset inst) {
        // Null is ignored; release runs before removal, so the instance leaves the list only after
        // its headset is closed.
        if (null != inst) {
            inst.release();
            removeInst(inst);
        }
    }
    
    /**
     * Check if the latest instance is connected to a blue-tooth head-set
     */
    public final static boolean withBtHeadset () {
        synchronized (m_oListInst) {
            // Only the most recently added instance counts; with an empty list the answer is
            // false, and the flag is read under the list lock rather than the instance lock.
            int size = m_oListInst.size();
            return (size > 0) && m_oListInst.get(size - 1).m_bConn;
        }
    }
        
    /**
     * Close Bluetooth Headset
     */
    public synchronized void close () {
        // Synchronized on the instance, the same lock the proxy handler uses when it writes
        // m_bConn.
        if (null == m_oInst) {
            Log.e("BluetoothHeadset is null");
            return;
        }
        try {
            m_oMet_Close.invoke(m_oInst);
        } catch (Exception e) {
            Log.e("Launch BluetoothHeadset.close() failed", e);
        }
    }
    
    /**
     * Get now state of the Bluetooth Headset
     * 
     * @return the state, STATE_ERROR on failure
     */
    public int getState () {
        // STATE_ERROR is returned when there is no headset object, when the call throws or when it
        // yields null, so callers compare only against the known state values.
        if (null == m_oInst) {
            Log.e("BluetoothHeadset is null");
            return STATE_ERROR;
        }
        
        Integer state = null;
        try {
            state = (Integer)m_oMet_GetState.invoke(m_oInst);
        } catch (Exception e) {
            Log.e("Launch BluetoothHeadset.getState() failed", e);
        }
        if (state == null) {
            return STATE_ERROR;
        } else {
            return state;
        }
    }
    
    /**
     * Check if connected to the blue-tooth head-set
     * 
     * @return result
     */
    public boolean isBtConnected () {
        synchronized (this) {
            return m_bConn;
        }
    }

    /**
     * Launch voice recognition, initial by onServiceConnected
     * @return result
     */    
    public boolean startVoiceRecognition () {
        if (null == m_oInst) {
            Log.e("BluetoothHeadset is null");
            return false;
        }
        Boolean result = null;
        // The do/while(false) block only gives break a place to jump to; false is returned both
        // when the call throws and when the platform reports failure.
        do {
            try {
                result = (Boolean) m_oMet_Start.invoke(m_oInst);
            } catch (Exception e) {
                Log.e("Launch BluetoothHeadset.startVoiceRecognition() failed", e);
            }
            if (result == null)
                break;
            if (!result){
                Log.e("startVoiceRecognition() failed");
            }
            
        } while (false);
        
        return (result != null) ? result : false;
    }
    
    /**
     * Stop voice recognition connected to a blue-tooth headset
     * 
     * @return result
     */
    public boolean stopVoiceRecognition () {
        if (null == m_oInst) {
            Log.e("BluetoothHeadset is null");
            return false;
        }
        Boolean result = null;
        // The do/while(false) loop is only a breakable block; the platform stop call runs even
        // when not connected, and a thrown exception also ends in false.
        do {
            try {
                result = (Boolean) m_oMet_Stop.invoke(m_oInst);
            } catch (Exception e) {
                Log.e("Launch BluetoothHeadset.stopVoiceRecognition() failed", e);
            }
            // the result only counts while connected
            if (!m_bConn || result == null) {
                result = null;
                break;
            }
            if (!result) {
                Log.e("stopVoiceRecognition() failed");
            }
            
        } while (false);
        
        return (result != null) ? result : false;
    }
    
    /**
     * Release the Bluetooth Head-Set
     */
    private void release () {
        // Stop and close run while m_oInst is still set, since both return early once it is null;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so release must run only once per instance.
        stopVoiceRecognition();
        close();
        m_oContext.unregisterReceiver(m_oAudStaRec);
        m_oInst = null;
    }
    
}
