/*
 * Runs one background thread that records microphone audio and feeds it, one frame at a time, to
 * either the Vsr or the Digit engine, then reports how each recognition ended to a Handler.
 * Callers get the single instance from createInst and ask for a recognition with start or
 * startDigit, which publish a non-zero engine handle in m_iRecog. The thread polls that field,
 * starts the engine, opens a WaveRecord and loops on AddSample_Nio until it gets success, timeout,
 * failure or abort. stop() clears the handle and waits for the thread, and releaseInst ends the
 * thread loop. Fields shared across threads are changed under the class lock, and progress and
 * volume go out as broadcasts through the host.
 */
package com.prilaren.cvc;

import android.content.Intent;
import android.os.Handler;
import android.os.Process;

import com.prilaren.cvc.enums.VCMessage;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.cvc.vcutil.WaveFile;
import com.prilaren.cvc.vcutil.WaveRecord;
import com.prilaren.engine.Digit;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecognizerEx
{
    /**
     * Host used for the ini settings, progress broadcasts, the isActivityOn check and as the
     * context for WaveFile.
     */
    private VoiceCommander m_oHost;
    /**
     * Receives MSG_SEND_HOPPER_MESSAGE when a recognition starts and MSG_RECOGNIZE_END with the
     * outcome in arg1 and the state in arg2; when null, no messages are sent.
     */
    private Handler m_oHandler;
    private RecThread m_oThRec;

    /**
     * Timeouts in milliseconds for command and digit recognition; each also sets the progress bar
     * maximum as timeout / 80 slices.
     */
    private long m_lLen;
    private long m_lLen_Dig;

    /**
     * Handle of the requested recognition: non-zero means one is pending or running. start() sets
     * it, and stop() or the thread's end-of-recognition block clears it.
     */
    private volatile int m_iRecog;
    /**
     * Handle the thread last picked up, so getRecognizer() can still return it after m_iRecog is
     * cleared; start() resets it to 0.
     */
    private int m_iRecog_Pre;

    // Command state passed back with the recognition result
    private int m_iState;
    private boolean m_bDig;
    /**
     * True only while RecThread.run() is executing, so public calls made before the thread has
     * begun are rejected.
     */
    private volatile boolean m_bAvailable;

    // Volume for showing MIC input level
    private volatile int m_iVol;

    /**
     * The one live instance; createInst refuses to build a second one until releaseInst clears
     * this.
     */
    private static RecognizerEx m_oInst = null;
    private static final String WAV_FILENAME = "cvc_%s.wav";

    /**
     * Reads Timeout from the VCEngineSetting section (default 10000 ms) and gives digits twice
     * that, e.g. 10000 and 20000. With a null host or ini the length stays 0, so the overload
     * below rejects it and returns null.
     */
    public static RecognizerEx createInst(VoiceCommander voiceCommander,
            Handler recHandler)
    {
        long length = 0;
        if (voiceCommander != null)
        {
            VCStaticIni sini = VCStaticIni.getInstance(voiceCommander);
            if (sini != null)
            {
                length = sini.getInt("VCEngineSetting",
                                "Timeout",
                                10000);
            }
        }

        return createInst(voiceCommander, recHandler,
                length, length * 2);
    }

    /**
     * Returns null on a null host, a non-positive timeout or an existing instance; building the
     * instance also starts its thread.
     */
    public static RecognizerEx createInst(VoiceCommander voiceCommander,
            Handler recHandler, long length, long lengthDig)
    {
        RecognizerEx oIns = null;
        if (null == voiceCommander)
        {
            Log.e("VoiceCommander is null");
        }
        else
        if ((0 >= length) || (0 >= lengthDig))
        {
            Log.e("Invalid timeout: %d, %d", length, lengthDig);
        }
        else
        {
            synchronized (RecognizerEx.class)
            {
                if (null != m_oInst)
                {
                    Log.e("Recognizer existed already");
                }
                else
                {
                    m_oInst = new RecognizerEx(voiceCommander, recHandler,
                            length, lengthDig);
                    oIns = m_oInst;
                }
            }
        }

        return oIns;
    }

    /**
     * Name is built from the current time to the second, so two recordings started in the same
     * second get the same name.
     */
    private static String getWavFilename()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String strTime = sdf.format(new Date());
        return String.format(WAV_FILENAME, strTime);
    }

    /**
     * Only the current instance is cancelled. cancel() just sets the stop flag: the thread
     * releases its resources and clears m_bAvailable on its own later. m_oInst is cleared even
     * when the thread had already stopped, so a new instance can be created.
     */
    public static void releaseInst(RecognizerEx oInst)
    {
        if (null == oInst)
        {
            Log.e("Recognizer is null");
            return;
        }
        boolean isRightInstance = oInst.equals(m_oInst);
        if (false == isRightInstance)
        {
            Log.w("The release instance not working currently");
        }
        else
        {
            if (false == oInst.m_bAvailable)
            {
                Log.w("The instance be released already");
            }
            else
            {
                oInst.m_oThRec.cancel();
            }
        }

        if (isRightInstance)
        {
            m_oInst = null;
        }
    }

    /**
     * The thread is started last so every field is set before run() reads it.
     */
    private RecognizerEx(VoiceCommander voiceCommander,
                Handler handler, long length, long lengthDig)
    {
        m_oHost = voiceCommander;
        m_oHandler = handler;
        m_oThRec = new RecThread();

        m_lLen = length;
        m_lLen_Dig = lengthDig;

        m_iRecog = 0;
        m_iRecog_Pre = 0;
        m_iState = VCState.VC_STATE_MAX;
        m_bDig = false;
        m_bAvailable = false;

        m_iVol = 0;

        m_oThRec.start();
    }

    /**
     * Returns the running handle, or the one last picked up after the recognition ended; returns 0
     * when unavailable or when the thread has not yet picked up a request since start().
     */
    public int getRecognizer()
    {
        int iRecog = 0;
        if (m_bAvailable == false)
        {
            Log.e("Recognizer is not available.");
        }
        else
        {
            iRecog = (m_iRecog != 0) ? m_iRecog : m_iRecog_Pre;
        }
        return iRecog;
    }

    public boolean isAvailable()
    {
        return m_bAvailable;
    }

    public boolean start(int iRecog, int iState)
    {
        return start(false, iRecog, iState);
    }

    /**
     * Fails when the thread is not running, the handle is 0, or a recognition is still pending.
     * Inside the lock, m_iRecog is written last because the thread reads it without the lock as
     * its trigger and then reads m_bDig and m_iState under the lock.
     */
    public boolean start(boolean bDig, int iRecog, int iState)
    {
        if (m_bAvailable == false)
        {
            Log.e("Recognizer is not available.");
            return false;
        }

        if (iRecog == 0)
        {
            Log.e("Invalid recognizer handle");
            return false;
        }

        if (m_iRecog != 0)
        {
            Log.e("Previous recognizing still running");
            return false;
        }

        synchronized (RecognizerEx.class)
        {
            m_iState = iState;
            m_bDig = bDig;
            m_iRecog_Pre = 0;
            // Set last: a non-zero handle triggers the recognition thread
            m_iRecog = iRecog;
        }
        return true;
    }

    public boolean startDigit(int iRecog, int iState)
    {
        return start(true, iRecog, iState);
    }

    /**
     * Clearing the handle makes a running thread end with MSG_RECOGNIZE_ABORT. The method then
     * polls up to 20 times at 50 ms (about 1 s) and returns false if the thread is still busy; the
     * request is cleared either way.
     */
    public boolean stop()
    {
        if (m_bAvailable == false)
        {
            Log.e("Recognizer is not available.");
            return false;
        }

        boolean bDone = false;
        synchronized (RecognizerEx.class)
        {
            m_iRecog = 0;
            m_iState = VCState.VC_STATE_MAX;
            m_bDig = false;
        }

        int iCnt = 20;
        while (!bDone && iCnt-- > 0)
        {
            // The thread clears m_bRecog only after its cleanup, so true here means the recorder
            // may still be held.
            bDone = (m_oThRec.isRecog() == true) ? false : true;

            if (!bDone)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e) { }
            }
        }
        if (!bDone)
        {
            Log.w("Thread still recognizng after 1 seconds.");
        }
        return bDone;
    }

    //class used to handle everything about time-out recognition
    private class RecThread extends Thread
    {
        private static final int BITS_PER_SAMPLE = 16;
        private static final int BUF_NUM = 100;
        private static final int CHANNEL_NUM = 1;
        /**
         * Milliseconds of audio per frame. At 16 kHz the read buffer is 16000 * 80 / 1000 * 2 =
         * 2560 bytes; at 8 kHz it is 1280.
         */
        private static final int FRAME_TIME = 80;
        /**
         * Android thread priorities, where lower values run sooner: 19 is the lowest, used while
         * idle, and -16 matches the audio priority used during recognition.
         */
        private static final int PRIOR_NORM = 19;
        private static final int PRIOR_RECOG = -16;
        private static final int SAMPLE_RATE_16K = 16000;
        private static final int SAMPLE_RATE_8K = 8000;
        private static final int SHORT_SIZE = 2;
        /**
         * Number of passes skipped before feeding begins; 0 means feeding starts on the first
         * pass.
         */
        private static final int SKIP_FRAME = 0;
        private static final int TIMEOUT = -1;

        /**
         * True while a recognition holds the engine and recorder; read by stop() through
         * isRecog().
         */
        private volatile boolean m_bRecog;
        /**
         * Ends the run loop; set by cancel() or when the host activity is gone.
         */
        private volatile boolean m_bStop;

        public RecThread()
        {
            m_bRecog = false;
            m_bStop = false;
        }

        protected void cancel()
        {
            m_bStop = true;
        }

        protected boolean isRecog()
        {
            return m_bRecog;
        }

        /**
         * Broadcast carrying the slice count as its progress value.
         */
        private void setProgBarMax(int iSlice)
        {
            Intent oIntent = new Intent("com.prilaren.cvc.SET_PROGRESS_MAX");
            oIntent.putExtra("com.prilaren.cvc.ProgressValue", iSlice);
            m_oHost.sendBroadcast(oIntent);
        }

        private void setProgBarPos(int iSlice)
        {
            Intent oIntent = new Intent("com.prilaren.cvc.SET_PROGRESS_POS");
            oIntent.putExtra("com.prilaren.cvc.ProgressValue", iSlice);
            m_oHost.sendBroadcast(oIntent);
        }

        private void resetProgBar()
        {
            setProgBarPos(0);
        }

        private void releaseWavFile(WaveFile oWf)
        {
            if (null != oWf)
            {
                try
                {
                    oWf.close();
                }
                catch (IOException e)
                {
                    Log.e("Release wave file failed", e);
                }
            }
        }

        /**
         * Each loop pass first picks up a new request or decides to abort, then feeds one frame if
         * still continuing, and finally runs the end block once an outcome other than continue is
         * set.
         */
        @Override
        public void run()
        {
            Process.setThreadPriority(PRIOR_NORM);

            WaveRecord oRec = null;
            boolean bDig = false;
            // 17 = continue, or the MSG_RECOGNIZE_ code it ended with
            int iRtn;
            int iCurrSlice = 0;
            int iRet = 0;
            int iState = 0;
            // For progress bar
            Timer oTimer = null;
            // Set at the very start of run(), so until then start() and stop() are refused.
            m_bAvailable = true;
            WaveFile oWf = null;
            String strErrMsgTmp = null;
            int iSkipFrames = 0;
            // The handle this recognition runs on: stop() may clear m_iRecog at any time
            int iRecog = 0;

            // The sample rate is chosen once per thread, so a later flag change does not affect
            // this thread.
            boolean bUse16kModel = Utility.getCurrUse16kFlag();
            int iTrgFreq;
            if (bUse16kModel)
            {
                iTrgFreq = SAMPLE_RATE_16K;
            }
            else
            {
                iTrgFreq = SAMPLE_RATE_8K;
            }

            while (m_bStop == false)
            {
                strErrMsgTmp = null;

                // Test if recognizer available (m_bRecog).
                //   The using object (VSR, Digit) is set to the non-zero
                //  (m_iRecog != 0),
                //   then we know really recognition is requested.
                if ( (m_bRecog == false) && ((iRecog = m_iRecog) != 0) )
                {
                    m_bRecog = true;
                    m_iVol = 0;
                    synchronized (RecognizerEx.class)
                    {
                        bDig = m_bDig;
                        m_iRecog_Pre = iRecog;
                        iRtn = 17;
                        iState = m_iState;

                        // Raise thread priority while recording and recognizing.
                        Process.setThreadPriority(PRIOR_RECOG);

                        if (null != m_oHandler)
                        {
                            m_oHandler.sendEmptyMessage(VCMessage.MSG_SEND_HOPPER_MESSAGE);
                        }

                        // First call enignes
                        int iStart;
                        if (bDig)
                        {
                            Digit.SetDigitUse16kModel(bUse16kModel);
                            iStart = Digit.StartRecognition(iRecog);
                        }
                        else
                        {
                            Vsr.SetVsrUse16kModel(bUse16kModel);
                            iStart = Vsr.StartRecognition(iRecog);
                        }

                        // On a start failure, iRtn becomes MSG_RECOGNIZE_FAIL, so the end block
                        // below reports it and clears the request on this same pass.
                        if ((bDig && (iStart != 0)) ||
                                (!bDig && (iStart != 0)))
                        {
                            Log.e("Start %s engine failed: %d",
                                    bDig ? "digit" : "Vsr", iStart);
                            iRtn = VCMessage.MSG_RECOGNIZE_FAIL;
                            strErrMsgTmp = "error_string";
                        }
                        else
                        {
                            // Allocate audio.
                            Log.i("***** new AudioRecord object");
                            oRec = new WaveRecord();
                            oRec.initialize(CHANNEL_NUM,
                                    BITS_PER_SAMPLE,
                                    iTrgFreq,
                                    iTrgFreq * FRAME_TIME / 1000 * SHORT_SIZE,
                                    BUF_NUM,
                                    TIMEOUT);
                            oRec.start();

                            // E.g. a 10000 ms timeout gives a maximum of 125 slices.
                            setProgBarMax((int)(bDig ? m_lLen_Dig : m_lLen) /
                                    FRAME_TIME);

                            if (Log.isWavFileEnabled())
                            {
                                try
                                {
                                    oWf = new WaveFile(m_oHost, getWavFilename());
                                    oWf.setFormat(BITS_PER_SAMPLE,
                                            CHANNEL_NUM,
                                            bUse16kModel ? SAMPLE_RATE_16K : SAMPLE_RATE_8K);
                                } catch (IOException e)
                                {
                                    Log.e("Open wave file failed", e);
                                    oWf = null;
                                }
                            }
                        }

                        // Elapsed listening time restarts at 0 for each recognition.
                        iCurrSlice = 0;
                        iSkipFrames = SKIP_FRAME;
                    }
                }
                else
                {
                    // stop() cleared the handle while a recognition was running.
                    if (m_bRecog && (m_iRecog == 0))
                    {
                        iRtn = VCMessage.MSG_RECOGNIZE_ABORT;
                    }
                    else
                    {
                        // A running recognition ends as aborted; when idle, iRtn stays at the
                        // continue value, so no end message is sent and the loop simply exits.
                        if (m_oHost.isActivityOn() == false)
                        {
                            iRtn = m_bRecog ?
                                    VCMessage.MSG_RECOGNIZE_ABORT : 17;
                            m_bStop = true;
                            Log.w("Activity disappear");
                        }
                        else
                        {
                            iRtn = 17;
                        }
                    }
                }

                if (iRtn == 17 && !m_bStop)
                {
                    // m_iRecog is checked again because stop() may have cleared it since the top
                    // of this pass.
                    if ((m_bRecog == true) && (m_iRecog != 0) && (iSkipFrames <= 0))
                    {
                        ByteBuffer oBuf = oRec.getByteBufferWave();
                        synchronized (RecognizerEx.class)
                        {
                            // The timer is made on the first fed frame and fires every 80 ms,
                            // apart from the actual reads, broadcasting one increment and the
                            // latest volume.
                            if (null == oTimer)
                            {
                                //refresh progress bar
                                TimerTask oTimerTask = new TimerTask()
                                {
                                    public void run()
                                    {
                                        Intent oIntent = new Intent(
                                                "com.prilaren.cvc.PROGRESS_INCREMENT_BY");
                                        oIntent.putExtra("com.prilaren.cvc.ProgressValue", 1);
                                        oIntent.putExtra("com.prilaren.cvc.Volume", m_iVol);
                                        m_oHost.sendBroadcast(oIntent);
                                    }
                                };
                                setProgBarPos(1);

                                oTimer = new Timer();
                                oTimer.schedule(oTimerTask, 0, FRAME_TIME);
                            }

                            // Add sample to recogniton module.
                            int[] addSampleRet = null;
                            // Both engines return [status, volume]; a null result is mapped to a
                            // status from that engine's own code set.
                            if (bDig)
                            {
                                addSampleRet = Digit.AddSample_Nio(iRecog, oBuf);
                                if (addSampleRet != null)
                                {
                                    iRet = addSampleRet[0];
                                    m_iVol = addSampleRet[1];
                                }
                                else
                                {
                                    iRet = Digit.DigitRecog_Msg_No_Result;
                                }
                            }
                            else
                            {
                                addSampleRet = Vsr.AddSample_Nio(iRecog, oBuf);
                                if (addSampleRet != null)
                                {
                                    iRet = addSampleRet[0];
                                    m_iVol = addSampleRet[1];
                                }
                                else
                                {
                                    iRet = Vsr.VSR_ERR_MEM_INSUFFICIENT;
                                }
                            }

                            if (null != oWf)
                            {
                                try
                                {
                                    oWf.writeData(oBuf);
                                }
                                catch (IOException e)
                                {
                                    Log.w("Feed wave data into file failed", e);
                                }
                            }

                            // These statuses mean the engine wants more audio, so each frame adds
                            // 80 ms. With a 10000 ms timeout, the 125th frame brings iCurrSlice to
                            // 10000 and ends the recognition as a timeout.
                            if ((bDig && ((iRet == Digit.DigitRecog_Msg_Viterbi_Need_More_Samples)
                                            || (iRet == Digit.DigitRecog_Msg_FeaBuf_Empty)))
                                    || (!bDig && ((iRet == Vsr.VSR_ERR_NEED_MORE_SAMPLE)
                                            || (iRet == Vsr.VSR_ERR_FEA_BUF_EMPTY))))
                            {
                                // Still listening: count elapsed time.
                                iCurrSlice += FRAME_TIME;
                                if (iCurrSlice >= (bDig ? m_lLen_Dig : m_lLen))
                                {
                                    iRtn = VCMessage.MSG_RECOGNIZE_TIMEOUT;
                                }
                            }
                            else
                            if (bDig && (iRet == Digit.DigitRecog_Msg_Viterbi_Timeout))
                            {
                                iRtn = VCMessage.MSG_RECOGNIZE_TIMEOUT;
                            }
                            else
                            if (!bDig && (iRet == Vsr.VSR_ERR_TIMEOUT))
                            {
                                iRtn = VCMessage.MSG_RECOGNIZE_TIMEOUT;
                            }
                            else
                            if (bDig && (iRet == Digit.DigitRecog_Msg_Viterbi_Finished))
                            {
                                iRtn = VCMessage.MSG_RECOGNIZE_OK;
                            }
                            else
                            if (!bDig && (iRet == Vsr.VSR_SUCCESS))
                            {
                                iRtn = VCMessage.MSG_RECOGNIZE_OK;
                            }
                            else
                            {
                                Log.e("Feed wave data into %s engine failed: %d",
                                        bDig ? "digit" : "Vsr", iRet);
                                iRtn = VCMessage.MSG_RECOGNIZE_FAIL;
                            }
                        }
                    }
                    else
                    {
                        // Countdown of skipped passes; no audio is read or fed during these
                        // passes.
                        if (iSkipFrames > 0)
                        {
                            iSkipFrames--;
                        }
                    }
                }

                // Runs once per outcome: it restores priority, stops the timer, resets the bar,
                // reports, closes the file and releases the recorder. m_iRecog and m_bRecog are
                // cleared last so that stop() keeps waiting until the cleanup is done.
                if (iRtn != 17)
                {
                    Process.setThreadPriority(PRIOR_NORM);

                    if (oTimer != null)
                    {
                        oTimer.cancel();
                        oTimer.purge();
                        oTimer = null;
                    }

                    resetProgBar();

                    if (null != m_oHandler)
                    {
                        m_oHandler.sendMessage(m_oHandler.obtainMessage(
                                VCMessage.MSG_RECOGNIZE_END, iRtn,
                                iState, (null == strErrMsgTmp) ? "" : strErrMsgTmp));
                    }

                    // Close wave file.
                    releaseWavFile(oWf);
                    oWf = null;

                    if (null != oRec)
                    {
                        Log.i("***** release AudioRecord object");
                        oRec.stop();
                        oRec.release();
                        oRec = null;
                    }
                    m_iRecog = 0;
                    m_bRecog = false;
                }
            }   // while

            // Cleans up whatever a recognition still held if cancel() ended the loop
            // mid-recognition; no end message is sent on this path.
            if (oTimer != null)
            {
                oTimer.cancel();
                oTimer.purge();
            }

            resetProgBar();
            releaseWavFile(oWf);
            if (null != oRec)
            {
                Log.i("***** release AudioRecord object 2");
                oRec.stop();
                oRec.release();
            }

            // Clearing this makes the public methods refuse from now on.
            m_bAvailable = false;
        }
    }
}
