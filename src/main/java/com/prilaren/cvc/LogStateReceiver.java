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
        byte abyte0[] = new byte[2];
        abyte0[0] = 0;
        abyte0[1] = 0;
        synchronized(LogStateReceiver.class)
        {
            if(!m_bLogLoad && context != null)
            {
                try (java.io.FileInputStream fileinputstream = context.openFileInput("logstate.bin"))
                {
                    fileinputstream.read(abyte0);
                }
                catch(IOException ioexception)
                {
                    Log.i("Load log setting failed", ioexception, new Object[0]);
                }
                Log.setLogFileEnabled(abyte0[0] > 0);
                Log.setWavFileEnabled(abyte0[1] > 0);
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
                Class class1 = Class.forName("android.provider.Telephony$Sms$Intents");
                SECRET_CODE_ACTION = class1.getDeclaredField("SECRET_CODE_ACTION").get(null).toString();
            }
            catch(Exception exception)
            {
                Log.e("Load android.provider.Telephony.Intents.SECRET_CODE_ACTION failed", exception, new Object[0]);
            }
        return SECRET_CODE_ACTION != null;
    }

    public void onReceive(final Context context, Intent intent)
    {
        String s;
        // The host of the intent's data URI carries the code; with no data it is null, which
        // matches none of the codes.
        if(intent.getData() != null)
            s = intent.getData().getHost();
        else
            s = null;
        boolean flag;
        boolean flag2;
        String s2;
        // Loading first makes the is-enabled checks below compare against the stored settings
        // rather than the defaults.
        initLogState(context);
        if(!loadClass())
        {
            s2 = null;
            flag = false;
            flag2 = false;
        } else
        if(!SECRET_CODE_ACTION.equalsIgnoreCase(intent.getAction()))
        {
            Log.w("Unsupported action: %s", intent.getAction());
            s2 = null;
            flag = false;
            flag2 = false;
        } else
        if("2825641".equals(s))
        {
            // flag2 records whether the file needs rewriting and flag whether the process will be
            // killed; here both are true only when file logging was off, so repeating the code
            // just shows the toast.
            flag2 = !Log.isLogFileEnabled();
            Log.setLogFileEnabled(true);
            String s3 = "Enable write Voice Commander log to file";
            flag = flag2;
            s2 = s3;
        } else
        if("2825640".equals(s))
        {
            // Turning logging off triggers a rewrite and kill only when it was on; if logging is
            // already off, nothing is written and the process keeps running.
            boolean flag4 = Log.isLogFileEnabled();
            Log.setLogFileEnabled(false);
            String s4 = "Disable write Voice Commander log to file";
            flag2 = flag4;
            flag = flag4;
            s2 = s4;
        } else
        if("2829281".equals(s))
        {
            // Wave codes never kill the process; they persist the change only when the state
            // actually flips.
            boolean flag3 = !Log.isWavFileEnabled();
            Log.setWavFileEnabled(true);
            String s5 = "Enable write Voice Commander wave to file";
            flag = false;
            flag2 = flag3;
            s2 = s5;
        } else
        if("2829280".equals(s))
        {
            boolean flag1 = Log.isWavFileEnabled();
            Log.setWavFileEnabled(false);
            String s6 = "Disable write Voice Commander wave to file";
            flag = false;
            flag2 = flag1;
            s2 = s6;
        } else
        {
            flag = false;
            flag2 = false;
            s2 = null;
        }
        if(s2 != null)
        {
            String s1 = s2;
            if(flag)
                s1 = (new StringBuffer(s2)).append("\n").append("Voice Commander be terminated immediatly").toString();
            Toast.makeText(context, s1, 1).show();
        }
        if(flag2)
        {
            // Both current flags are written, not only the changed one, in the same two-byte
            // layout that initLogState reads; mode 0 replaces the file, and the class lock keeps
            // the write from interleaving with a load.
            byte abyte0[] = new byte[2];
            byte byte0;
            byte byte1;
            if(Log.isLogFileEnabled())
                byte0 = 1;
            else
                byte0 = 0;
            abyte0[0] = byte0;
            byte1 = 0;
            if(Log.isWavFileEnabled())
                byte1 = 1;
            abyte0[1] = byte1;
            synchronized(LogStateReceiver.class)
            {
                try
                {
                    FileOutputStream fileoutputstream = context.openFileOutput("logstate.bin", 0);
                    fileoutputstream.write(abyte0);
                    fileoutputstream.flush();
                    fileoutputstream.close();
                }
                catch(IOException ioexception)
                {
                    Log.e("Write log setting failed", ioexception, new Object[0]);
                }
            }
        }
        if(flag)
        {
            // The file write has already finished above; the three-second delay keeps the toast
            // visible before this process ends.
            TimerTask timertask = new TimerTask() {

                public void run()
                {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

            };
            (new Timer()).schedule(timertask, 3000L);
        }
    }

    private static final String CODE_LOG_OFF = "2825640";
    private static final String CODE_LOG_ON = "2825641";
    private static final String CODE_WAV_OFF = "2829280";
    private static final String CODE_WAV_ON = "2829281";
    private static final String FILENMAE = "logstate.bin";
    /**
     * Resolved lazily by loadClass and stays null until the reflection succeeds.
     */
    private static String SECRET_CODE_ACTION = null;
    /**
     * Set once initLogState has run in this process; read and written only under the class lock.
     */
    private static boolean m_bLogLoad;

}
