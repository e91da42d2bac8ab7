/*
 * Records microphone audio on a background thread while a modal dialog shows a message, a progress
 * bar and a stop button. The constructor checks the formats, creates the UI handler and builds the
 * layout; createDialog wraps that layout in an AlertDialog. startRecording waits for earlier
 * worker threads to end, then starts the recording thread, which plays a beep, starts a progress
 * thread and passes each sample block to the callback until stopRecording sets the break flag.
 * Worker threads change views only by posting messages to UIHandler. A last callback with null
 * samples and isEnd true closes each session.
 */
package com.prilaren.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilaren.cvc.PlayStreamAudio;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.WaveRecord;

/**
 * Audio recorder wrapper class.
 *
 */
public class AudioRecorder
{
	/**
	 * ID of voice tag dialog.
	 */
	public static final int ID_DIALOG_VOICE_TAG   = 0;
	/**
	 * ID of digit training dialog.
	 */
	public static final int ID_DIALOG_DIGIT_TRAIN = 1;
	/**
	 * ID of dialect training dialog.
	 */
	public static final int ID_DIALOG_ACCENT_TRAIN = 2;
	/**
	 * ID of confirm dialog.
	 */
	public static final int ID_DIALOG_CONFIRM = 3;
	
	/**
	 * Update message title part.
	 */
	private static final int MSG_DIALOG_SET_TITLE      = 4;
	/**
	 * Update message content part.
	 */
	private static final int MSG_DIALOG_SET_MESSAGE    = 5;
	/**
	 * Increase bar progress.
	 */
	private static final int MSG_PROGRESS_INCREMENT    = 1;
	/**
	 * Reset bar progress to 0.
	 */
	private static final int MSG_PROGRESS_RESET        = 2;
	/**
	 * Update bar progress to specific one.
	 */
	private static final int MSG_PROGRESS_SET_POSITION = 3;
	
	/**
	 * Internal audio format.
	 *
	 */
	public static enum AUDIO_FORMAT
	{
		REC_8K, REC_11K, REC_16K, REC_22K, REC_44K, REC_48K;
		/**
		 * Maps each constant to its rate in Hz; the default branch covers REC_48K.
		 */
		public int getSampleRate() {
			int iRate;
			switch(this) {
			case REC_8K:
				iRate = 8000;
				break;
			case REC_11K:
				iRate = 11025;
				break;
			case REC_16K:
				iRate = 16000;
				break;
			case REC_22K:
				iRate = 22050;
				break;
			case REC_44K:
				iRate = 44100;
				break;
			default:
				iRate = 48000;
			}
			return iRate;
		}
	}
	
	/**
	 * Callback interface.
	 *
	 */
	public interface AudioRecorderCallback {
		/**
		 * Callback function.
		 * 
		 * @param sSample
		 * 		The same with original AudioRecord record(short[],int,int).
		 * @param iSampleLength
		 * 		The same with original AudioRecord record(short[],int,int).
		 * @param isStart
		 * 		Indicate this is the first data of current session.
		 * @param isEnd
		 * 		Indicate this is the last data of current session.
		 */
		public int OnAudioRecListener(short[] sSample, int iSampleLength, boolean isStart, boolean isEnd);
	}

	/**
	 * Dialog icon.
	 */
	private Drawable mDialogIcon = null;
	/**
	 * Dialog title.
	 */
	private String mDialogTitle = null;
	
    private WaveRecord m_oRec = null;
    private AlertDialog mDialog;
    private Context mContext;
    private LinearLayout mLayout;
    private TextView    mMessage;
    private ProgressBar mProgBar;
    private ImageButton mStopBtn;
    /**
     * Shared by the UI thread, the recording thread and the progress thread: mActionStart is true
     * only while a session runs, and mActionBreak ends the sample loop and the progress loop.
     */
    private volatile boolean mActionStart = false;
    private volatile boolean mActionBreak = false;
    /**
     * Set by the stop button, cleared when a session starts, and reported as 1 or 0 in the last
     * callback.
     */
    private boolean mUserPressBreak = false;
    private final static boolean IS_RECORD_LOG_WAVE_FILE = false;
    private AUDIO_FORMAT mAudioFormatCapture;
    private AUDIO_FORMAT mAudioFormatRecord;
    private Thread mRecThread = null;
    private Thread mCallbackThread = null;
    private Thread mUpdateBarThread = null;
    private int m_iRes_Stop = android.R.drawable.ic_menu_close_clear_cancel;
    
    private final static int RECORD_TEXT_SIZE = 20;
    
    /**
     * Only REC_8K or REC_16K are accepted for recording, and only with a capture rate at least as
     * high. For example, capture REC_44K with record REC_16K passes (44100 >= 16000), but capture
     * REC_8K with record REC_16K, or any REC_22K record format, fails and forces both formats to
     * REC_8K.
     */
    private void checkRequiredAudioFormat() {
    	boolean bIsOK = false;
    	//	currently unacceptable combination
    	if (mAudioFormatRecord == AUDIO_FORMAT.REC_8K || mAudioFormatRecord == AUDIO_FORMAT.REC_16K) {
    		bIsOK = (mAudioFormatCapture.getSampleRate() >= mAudioFormatRecord.getSampleRate());
    	}
    	if (!bIsOK) {
    		mAudioFormatCapture = mAudioFormatRecord = AUDIO_FORMAT.REC_8K;
    		Log.e("Not supported recording audio format!");
    	}
    }
    
    /**
     * Runs on the looper of the thread that built it (the constructor's thread), so progress,
     * title and message changes posted from worker threads reach the views there.
     */
    class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_PROGRESS_SET_POSITION: {
	                mProgBar.setProgress((Integer)(msg.obj));
	                break;
	            }
                case MSG_PROGRESS_RESET:
                    mProgBar.setProgress(0);
                    break;
                case MSG_PROGRESS_INCREMENT:
                    mProgBar.incrementProgressBy(1);
                    break;
                case MSG_DIALOG_SET_TITLE:
                    mDialog.setTitle((String)msg.obj);                    
                    break;
                case MSG_DIALOG_SET_MESSAGE:
                	mMessage.setText((String)msg.obj);                    
                	break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    private UIHandler mHandler;
    
    private void delayTimes(long lDelayTimes)
    {
        try
        {
        	Thread.sleep(lDelayTimes);
        }
        catch (Exception e) {}
    }
    
    private void sendMessage(int iWhat, Object oObject)
    {
    	Message oMsg = mHandler.obtainMessage(iWhat, oObject);
    	mHandler.sendMessage(oMsg);
    }

    /**
     * Progress max starts at ten seconds of samples at the record rate, e.g. 160000 for REC_16K,
     * matching the progress thread's per-tick step.
     */
    private void createDialogLayout() {
        mLayout = new LinearLayout(mContext);
        mLayout.setLayoutParams(new LinearLayout.LayoutParams(
        	LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        mLayout.setOrientation(LinearLayout.VERTICAL);
        // add message
        mMessage = new TextView(mContext);
        LinearLayout.LayoutParams oMsgLayout = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        oMsgLayout.setMargins(6, 0, 6, 0);
        mMessage.setLayoutParams(oMsgLayout);
        mMessage.setBackgroundDrawable(DrawableRes.getDrawable(DrawableRes.TResID.EResID_LstHilightRec));
        mMessage.setTextColor(0xFF000000);
        mMessage.setLines(5);
        mMessage.setPadding(12, 3, 12, 3);
        mMessage.setTextSize(RECORD_TEXT_SIZE);
        mMessage.setText("");
        mMessage.setMinWidth(2000);
        mLayout.addView(mMessage);
        // add progress bar
        mProgBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams oProgLayout = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        oProgLayout.setMargins(6, 3, 6, 3);
        mProgBar.setLayoutParams(oProgLayout);
        mProgBar.setMax(10*mAudioFormatRecord.getSampleRate());
        mProgBar.setProgress(0);
        mLayout.addView(mProgBar);
        // add stop button
        mStopBtn = new ImageButton(mContext);
        LinearLayout.LayoutParams oStopLayout = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        oStopLayout.gravity = Gravity.CENTER_HORIZONTAL;
        mStopBtn.setLayoutParams(oStopLayout);
        mStopBtn.setImageDrawable( mContext.getResources().getDrawable(m_iRes_Stop) );
        mStopBtn.setOnClickListener(mStopBtnListener);
        mLayout.addView(mStopBtn);
    }
    
    /**
     * Marks the stop as user-initiated before raising the break flag, so the last callback reports
     * 1.
     */
    private View.OnClickListener mStopBtnListener = new View.OnClickListener() {
        public void onClick(View v)
        {
        	mUserPressBreak = true;
        	stopRecording();
        }
    };
    
    /**
     * The flags are reset before the progress thread starts; with a stale true mActionBreak from
     * the last session, that thread would exit at once.
     */
    private Runnable mRecRunnable = new Runnable() {    	
        public void run()
        {
            Log.i("Start RecRunnable");
            
            sendMessage(MSG_PROGRESS_RESET, null);
            
        	PlayStreamAudio oAudio = Utility.getPlayStreamAudio();
 	        oAudio.prepareBeep();
	        oAudio.play(false, true);
	        
	        mActionStart = true;
	        mActionBreak = false;
	        mUserPressBreak = false;
 			mUpdateBarThread = new Thread(mUpdateProgressRunnable);
			mUpdateBarThread.start();

            // A recorder left from an earlier run is released, with a 100 ms pause, before a new
            // one is built.
            if( m_oRec != null )
            {
                m_oRec.release();
                m_oRec = null;
                delayTimes(100);
            }
            if( m_oRec == null )
            {
                m_oRec = new WaveRecord();
                // Block length is 80 ms of capture samples, e.g. 16000 * 80 / 1000 = 1280 at
                // REC_16K, and twice that count is passed on.
                int iSampleLength = mAudioFormatCapture.getSampleRate() * 80 / 1000;
                m_oRec.initialize(
                	    MediaRecorder.AudioSource.MIC,
                	    16,
                	    mAudioFormatCapture.getSampleRate(),
                	    iSampleLength * 2, 50, 10000);
            }
            
	        // If start fails the flag is set at once, both loops are skipped, and cleanup and the
	        // end callback still run.
	        mActionBreak = !m_oRec.start();
	        
            // Only the first block of a session is sent with isStart true; it is cleared even if
            // reading that block threw.
            boolean bStart = true;
            while (!mActionBreak )
            {
                // The inner loop pulls blocks back to back; once the flag is set it exits, and the
                // outer loop sleeps 50 ms, rechecks and ends.
                while (!mActionBreak)
                {
                    try
                    {
                	    short[] sSample = m_oRec.getShortWave();
	                    if(mCallback != null)
	                	    mCallback.OnAudioRecListener(sSample, sSample.length, bStart, false);
                    }
                    catch (Exception e) {
                        Log.e("", e);
                    }
                    bStart = false;
                }
                delayTimes(50);
            }
          	
            // Stop and release failures are only logged so that mActionStart is still cleared and
            // the end callback still fires.
            if( m_oRec != null )
            {
              try
              {
                  m_oRec.stop();
                  m_oRec.release();
              }
              catch (Exception e)
              {
                  Log.e("[run] close fail", e);
              }
            }
            m_oRec = null;
			mActionStart = false;
            if (mCallback != null) {
				// The end notice carries no samples; its length argument is 1 when the stop button
				// ended the session, otherwise 0.
				mCallback.OnAudioRecListener(null, mUserPressBreak ? 1 : 0, false, true);
            }
        	

            Log.i("End RecRunnable");
        }
    };
    
    /**
     * Every 100 ms adds a tenth of a second of record-rate samples, e.g. 1600 per tick at REC_16K,
     * until the break flag is set.
     */
    private Runnable mUpdateProgressRunnable = new Runnable()
    {
        public void run ()
        {
            Log.i("Start UpdateProgressRunnable");       
            int i = 0;
            while(! mActionBreak){
            	delayTimes(100); // update 10 times per second
            	i+=mAudioFormatRecord.getSampleRate()/10; // increase 1/10 second of samples at the record sampling rate
           		sendMessage(MSG_PROGRESS_SET_POSITION, new Integer(i));
            }
            
            Log.i("End UpdateProgressRunnable");
        }
    };

    /**
     * Has an effect only once the recording thread has set mActionStart after its beep; an earlier
     * call is ignored.
     */
    public void stopRecording()
    {
        if (mActionStart)
        {
            mActionBreak = true;
        }
    }
    
    private AudioRecorderCallback mCallback;
    public void setAudioRecCallback(AudioRecorderCallback oCallback) {
        mCallback = oCallback;        
    }
    /**
     * Before createDialog the icon is only stored for the builder; afterwards it is also applied
     * directly to the dialog.
     */
    public void setIcon(Drawable oDrawable) {
        mDialogIcon = oDrawable;    // icon should be set before creating dialog    	
        if(mDialog != null && mDialogIcon != null)
        	mDialog.setIcon(mDialogIcon);        	
    }    
	/**
	 * Once the dialog exists the title change is posted through the handler, so a worker thread
	 * may call this.
	 */
	public void setTitle(String sTitle) {
        mDialogTitle = sTitle;    // title should be set before creating dialog
	    if(mDialog != null && mDialogTitle != null)
	    	sendMessage(MSG_DIALOG_SET_TITLE, sTitle);
	}        
	/**
	 * The text change always goes through the handler, so it runs on the handler's thread
	 * whichever thread calls this.
	 */
	public void setMessage(String sMsg)	{
		sendMessage(MSG_DIALOG_SET_MESSAGE, sMsg);		
	}
	public void setMessageLines(int iLines){
		if(iLines > 0)
			mMessage.setLines(iLines);
	}
	/**
	 * Values of two seconds or less are ignored; 5.5 seconds at REC_16K gives a max of 88000.
	 */
	public void setProgressMax(float fSeconds){
		if(fSeconds > 2)
			mProgBar.setMax( (int)(fSeconds * mAudioFormatRecord.getSampleRate()) );
	}
	
	/**
	 * The layout is detached from any earlier dialog first, since a view can only have one parent
	 * and adding it again would throw. The dialog is not cancelable, so the stop button is the
	 * user's way to end recording.
	 */
	public AlertDialog createDialog() {
        if (mLayout != null && mLayout.getParent() != null)
            ((ViewGroup)mLayout.getParent()).removeView(mLayout);		
        // set Dialog attributes
        AlertDialog.Builder oBuilder = new AlertDialog.Builder(mContext).
            setView(mLayout);
        oBuilder.setCancelable(false);
        if(mDialogIcon != null)
        	oBuilder.setIcon(mDialogIcon);
        if(mDialogTitle != null)        	
            oBuilder.setTitle(mDialogTitle);
        mDialog = oBuilder.create();

		return mDialog;
	}	
	
	/**
	 * Polls every 50 ms, blocking the caller, until threads from an earlier session have ended, so
	 * two sessions never share the recorder or the flags.
	 */
	public void startRecording(boolean bSetToBeep)
	{
		while( (mRecThread != null && mRecThread.isAlive()) || 
			(mCallbackThread != null && mCallbackThread.isAlive() ) ||
			(mUpdateBarThread != null && mUpdateBarThread.isAlive()) ){
			delayTimes(50);
		}
		
		mRecThread = new Thread(mRecRunnable);
	    mRecThread.start();
	}
	
	/**
	 * Must run on a thread with a Looper, since the UIHandler binds to it; a resid_stop of 0
	 * selects the platform close icon.
	 */
	public AudioRecorder(Context oContext, AudioRecorderCallback oCallback, int iDefaultAccentLevel, int iDefaultNoiseLevel,
			AUDIO_FORMAT oAudioFormatCapture, AUDIO_FORMAT oAudioFormatRecord, int resid_stop)
	{
		mContext = oContext;

		mCallback = oCallback;
		mAudioFormatCapture = oAudioFormatCapture;
		mAudioFormatRecord  = oAudioFormatRecord;
		checkRequiredAudioFormat();

		mHandler = new UIHandler();
       
	    m_iRes_Stop = resid_stop!=0 ? resid_stop : android.R.drawable.ic_menu_close_clear_cancel;
		// create dialog layout
		createDialogLayout();
	}
}
