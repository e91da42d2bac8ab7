/*
 * Lets secret-code broadcasts switch two persisted settings in the Log utility on or off: writing
 * logs to a file and writing wave data to a file. initLogState loads both flags once per process
 * from a two-byte private file, and onReceive calls it first so a toggle starts from the stored
 * values. onReceive checks the action against a platform constant read by reflection and matches
 * the data host against four codes. It then shows a toast and rewrites the file when a flag
 * changed; when the file-log setting changed, it schedules this process to be killed three seconds
 * later.
 */
package com.prilaren.cvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.prilaren.utility.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LogStateReceiver extends BroadcastReceiver
{

    public LogStateReceiver()
    {
    }

    /**
     * The load runs only once per process: m_bLogLoad is set under the class lock even when
     * context is null, so a later call with a context won't load. A missing or short file leaves
     * the bytes at 0, which turns the flags off; byte 0 drives file logging and byte 1 wave
     * output, and any positive value means on.
     */
    public static void initLogState(Context context)
    {
        byte abState[] = new byte[2];
        synchronized(LogStateReceiver.class)
        {
            if(!m_bLogLoad && context != null)
            {
                try (java.io.FileInputStream oIn = context.openFileInput(FILE_NAME))
                {
                    oIn.read(abState);
                }
                catch(IOException e)
                {
                    Log.i("Load log setting failed", e);
                }
                Log.setLogFileEnabled(abState[0] > 0);
                Log.setWavFileEnabled(abState[1] > 0);
            }
            m_bLogLoad = true;
        }
    }

    // The secret code action constant is hidden, so it is read by reflection
    private static boolean loadClass()
    {
        // The reflected value is cached in a static field; on failure it stays null, so every
        // later call retries and returns false, and onReceive then does nothing.
        if(SECRET_CODE_ACTION == null)
            try
            {
                Class oIntents = Class.forName("android.provider.Telephony$Sms$Intents");
                SECRET_CODE_ACTION = oIntents.getDeclaredField("SECRET_CODE_ACTION").get(null).toString();
            }
            catch(Exception e)
            {
                Log.e("Load android.provider.Telephony.Intents.SECRET_CODE_ACTION failed", e);
            }
        return SECRET_CODE_ACTION != null;
    }

    public void onReceive(final Context context, Intent intent)
    {
        String sCode;
        // The host of the intent's data URI carries the code; with no data it is null, which
        // matches none of the codes.
        if(intent.getData() != null)
            sCode = intent.getData().getHost();
        else
            sCode = null;
        boolean bKill;
        boolean bSave;
        String sMsg;
        // Loading first makes the is-enabled checks below compare against the stored settings
        // rather than the defaults.
        initLogState(context);
        if(!loadClass())
        {
            sMsg = null;
            bKill = false;
            bSave = false;
        } else
        if(!SECRET_CODE_ACTION.equalsIgnoreCase(intent.getAction()))
        {
            Log.w("Unsupported action: %s", intent.getAction());
            sMsg = null;
            bKill = false;
            bSave = false;
        } else
        if(CODE_LOG_ON.equals(sCode))
        {
            // bSave records whether the file needs rewriting and bKill whether the process will be
            // killed; here both are true only when file logging was off, so repeating the code
            // just shows the toast.
            bSave = !Log.isLogFileEnabled();
            Log.setLogFileEnabled(true);
            bKill = bSave;
            sMsg = "Enable write Voice Commander log to file";
        } else
        if(CODE_LOG_OFF.equals(sCode))
        {
            // Turning logging off triggers a rewrite and kill only when it was on; if logging is
            // already off, nothing is written and the process keeps running.
            bSave = Log.isLogFileEnabled();
            Log.setLogFileEnabled(false);
            bKill = bSave;
            sMsg = "Disable write Voice Commander log to file";
        } else
        if(CODE_WAV_ON.equals(sCode))
        {
            // Wave codes never kill the process; they persist the change only when the state
            // actually flips.
            bSave = !Log.isWavFileEnabled();
            Log.setWavFileEnabled(true);
            bKill = false;
            sMsg = "Enable write Voice Commander wave to file";
        } else
        if(CODE_WAV_OFF.equals(sCode))
        {
            bSave = Log.isWavFileEnabled();
            Log.setWavFileEnabled(false);
            bKill = false;
            sMsg = "Disable write Voice Commander wave to file";
        } else
        {
            bKill = false;
            bSave = false;
            sMsg = null;
        }
        if(sMsg != null)
        {
            String sToast = sMsg;
            if(bKill)
                sToast = (new StringBuffer(sMsg)).append("\n").append("Voice Commander be terminated immediatly").toString();
            Toast.makeText(context, sToast, Toast.LENGTH_LONG).show();
        }
        if(bSave)
        {
            // Both current flags are written, not only the changed one, in the same two-byte
            // layout that initLogState reads; MODE_PRIVATE replaces the file, and the class lock
            // keeps the write from interleaving with a load.
            byte abState[] = new byte[2];
            abState[0] = (byte) (Log.isLogFileEnabled() ? 1 : 0);
            abState[1] = (byte) (Log.isWavFileEnabled() ? 1 : 0);
            synchronized(LogStateReceiver.class)
            {
                try
                {
                    FileOutputStream oOut = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                    oOut.write(abState);
                    oOut.flush();
                    oOut.close();
                }
                catch(IOException e)
                {
                    Log.e("Write log setting failed", e);
                }
            }
        }
        if(bKill)
        {
            // The file write has already finished above; the three-second delay keeps the toast
            // visible before this process ends.
            TimerTask oKillTask = new TimerTask() {

                public void run()
                {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

            };
            (new Timer()).schedule(oKillTask, 3000L);
        }
    }

    private static final String CODE_LOG_OFF = "2825640";
    private static final String CODE_LOG_ON = "2825641";
    private static final String CODE_WAV_OFF = "2829280";
    private static final String CODE_WAV_ON = "2829281";
    private static final String FILE_NAME = "logstate.bin";
    /**
     * Resolved lazily by loadClass and stays null until the reflection succeeds.
     */
    private static String SECRET_CODE_ACTION = null;
    /**
     * Set once initLogState has run in this process; read and written only under the class lock.
     */
    private static boolean m_bLogLoad;

}
