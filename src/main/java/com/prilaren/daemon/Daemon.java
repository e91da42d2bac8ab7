/*
 * Keeps the object tables held by DatabaseMgr in step with the device's launcher apps, contacts
 * and media-store songs, albums, artists and playlists, and restarts the VoiceCommander service
 * when the engine language changes. run() executes on its own thread: it prepares a Looper,
 * creates ServiceHandler, registers the receivers, content observers and phone listener, then
 * queues one full refresh per category before looping. Change notifications clear that category's
 * mScan flag and post a delayed refresh message; the handler debounces them and starts at most one
 * worker thread per category, which merges source rows into the stored list, drops vanished
 * entries and saves the result. The volatile mScan flags are shared by the handler, the workers,
 * the binder's isBusy and onDestroy: clearing one asks the running worker to skip its remaining
 * steps. A worker that finishes uncancelled queues REFRESH_CVC_COMMAND, which broadcasts
 * ADD_ALLCOMMANDS only once every flag is clear.
 */
package com.prilaren.daemon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.prilaren.VocabSetting.AdvSettingPage;
import com.prilaren.VocabSetting.DigitSettingPage;
import com.prilaren.VocabSetting.DigitTrainPage;
import com.prilaren.VocabSetting.DigitTrainServ;
import com.prilaren.VocabSetting.LangSettingPage;
import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.VocabSetting.VoiceTagPage;
import com.prilaren.cvc.VoiceCommander;
import com.prilaren.cvc.VoiceCommanderActivity;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.engine.VCUtil;
import com.prilaren.providers.cvcdb.CVCDB;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.ContactMgr2;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Daemon extends Service implements Runnable
{
    /**
     * Placeholder text checked in title, album, artist and album-artist columns; songs replace it
     * with the file name, while the other fields replace it with an empty string, which for album
     * and artist names means the row is not merged at all.
     */
    private static final String UNKNOWN_STRING = "<unknown>";
    
    /**
     * ServiceHandler message codes. Each category has a plain code and an _INIT code; both run the
     * same handler case, and the only difference is the worker thread's name, which the worker
     * reads to choose between an incremental and a full refresh.
     */
    private static final int LOCALE_CHANGE=70;
    private static final int REFRESH_CVC_COMMAND=80;
    
    private static final int CONTACT_REFRESH=20;
    private static final int CONTACT_REFRESH_INIT=21;
    
    private static final int AP_REFRESH=10;
    private static final int AP_REFRESH_INIT=11;
    
    private static final int MUSIC_REFRESH=30;
    private static final int MUSIC_REFRESH_INIT=31;
    
    private static final int MUSIC_ALBUM_REFRESH=40;
    private static final int MUSIC_ALBUM_REFRESH_INIT=41;
    
    private static final int MUSIC_ARTIST_REFRESH=50;
    private static final int MUSIC_ARTIST_REFRESH_INIT=51;
    
    private static final int MUSIC_PLAYLIST_REFRESH=60;
    private static final int MUSIC_PLAYLIST_REFRESH_INIT=61;
    
    /**
     * Posted by runChangeLocale when the other service could not be stopped; handling it ends this
     * whole process.
     */
    private static final int KILL_PROC=500;
    
    /**
     * Phone-call bookkeeping for ContactsObserver: -100 until the listener first reports
     * CALL_STATE_IDLE, 0 in normal operation, and 1 after a later return to idle, which makes the
     * next contacts change notification be ignored once and reset the value to 0.
     */
    private volatile int mPhoneStateChanged = -100;
    
    
    /**
     * Per-category scan flags. True means a worker of that category is running and should
     * continue; false means idle or "stop at your next check". Receivers, observers, refreshAll
     * and the Close methods clear them to cancel work, and the binder reports busy while any is
     * true.
     */
    private volatile Boolean mScanContact = false;
    private volatile Boolean mScanApp = false;
    private volatile Boolean mScanMusic = false;
    private volatile Boolean mScanMusicAlbum = false;
    private volatile Boolean mScanMusicArtist = false;
    private volatile Boolean mScanMusicPlaylist = false;
    /**
     * Count of change notifications since the category's worker last started; it only appears in
     * the worker's thread name and is reset to 0 each time a worker starts.
     */
    private volatile int mContactDBChangeCount = 0;
    private volatile int mAppDBChangeCount = 0;
    private volatile int mMusicDBChangeCount = 0;
    private volatile int mMusicAlbumDBChangeCount = 0;
    private volatile int mMusicArtistDBChangeCount = 0;
    private volatile int mMusicPlaylistDBChangeCount = 0;
    /**
     * Assigned at the very end of setup in run(), so a non-null value means every receiver and
     * observer is registered; onDestroy polls for it before tearing anything down.
     */
    private volatile Looper mServiceLooper=null;
    private volatile ServiceHandler mServiceHandler=null;
    /**
     * Locale string last seen by LocaleReceiver; a configuration change whose locale string equals
     * it is ignored.
     */
    volatile private String mUILangString = null;
    /**
     * Engine language code that runChangeLocale applies; LocaleReceiver only overwrites it with
     * codes Utility.isLanguageSupport accepts.
     */
    volatile private int mEngineLangCode = 0;
  
    /**
     * Shared by all worker threads and used as their lock for every read, delete and save on the
     * object tables; onDestroy releases it only after all workers have ended.
     */
    private DatabaseMgr m_dbMgr=null;

	private ContactsObserver mContactsObserver=null;
    private MusicPlaylistObserver mMusicPlaylistObserver=null;
    private PackageReceiver mPackageReceiver=null;
    private LocaleReceiver mLocaleReceiver=null;
    private MediaReceiver mMediaReceiver=null;
    
	/**
	 * Current worker per category. Only the handler thread creates them and onDestroy waits on
	 * them; a non-null but dead thread simply means the last scan has finished.
	 */
	private Thread mContactThread=null;
	private Thread mAppThread=null;
	private Thread mMusicThread=null;
	private Thread mMusicAlbumThread=null;
	private Thread mMusicArtistThread=null;
	private Thread mMusicPlaylistThread=null;

	
	/**
	 * Binder exposed through onBind; isBusy lets a bound client see whether any category scan is
	 * currently active.
	 */
	private final IDaemonService.Stub mBinder = new IDaemonService.Stub() {

        public boolean isBusy()
        {
            return (mScanApp||mScanContact|| mScanMusic ||mScanMusicAlbum ||mScanMusicArtist ||mScanMusicPlaylist);
        }
    };

	
	/**
	 * Object-id ranges: each category owns one 0x10000000-wide block, so an objectID tells its
	 * category. Media and contact ids are base plus the source row id, e.g. album row 7 becomes
	 * 0x40000007; row ids must stay below 0x10000000 to remain inside their block. App ids are
	 * assigned sequentially from OID_APP_BASE instead.
	 */
	public static final int OID_CONTACT_BASE=0x10000000;
	public static final int OID_CONTACT_MIN=OID_CONTACT_BASE;
	public static final int OID_CONTACT_MAX=0x1FFFFFFF;
	
	public static final int OID_APP_BASE=0x20000000;
	public static final int OID_APP_MIN=OID_APP_BASE;
	public static final int OID_APP_MAX=0x2FFFFFFF;

	public static final int OID_MUSIC_BASE=0x30000000;
	public static final int OID_MUSIC_MIN=OID_MUSIC_BASE;
	public static final int OID_MUSIC_MAX=0x3FFFFFFF;
	
	public static final int OID_MUSIC_ALBUM_BASE=0x40000000;
	public static final int OID_MUSIC_ALBUM_MIN=OID_MUSIC_ALBUM_BASE;
	public static final int OID_MUSIC_ALBUM_MAX=0x4FFFFFFF;

	public static final int OID_MUSIC_ARTIST_BASE=0x50000000;
	public static final int OID_MUSIC_ARTIST_MIN=OID_MUSIC_ARTIST_BASE;
	public static final int OID_MUSIC_ARTIST_MAX=0x5FFFFFFF;

	public static final int OID_MUSIC_PLAYLIST_BASE=0x60000000;
	public static final int OID_MUSIC_PLAYLIST_MIN=OID_MUSIC_PLAYLIST_BASE;
	public static final int OID_MUSIC_PLAYLIST_MAX=0x6FFFFFFF;


	
	/**
	 * Runs on the Looper prepared in run(), so every message, including the blocking
	 * runChangeLocale, executes on the daemon thread one at a time.
	 */
	private class ServiceHandler extends Handler
	{

        public void handleMessage(Message msg) {

            switch (msg.what)
            {
                // Same three-step gate for every category. If the previous worker is still alive,
                // its flag is cleared to make it stop, its priority is raised so it finishes
                // sooner, and this message is retried in 5 s. If more copies of this message are
                // already queued, all are dropped and one is reposted 3 s later, so a burst of
                // notifications collapses into a single scan. Otherwise a new worker starts.
                case CONTACT_REFRESH:
                case CONTACT_REFRESH_INIT:
                    {
                        boolean Init=false;
                        if (mContactThread!=null)
                        {
                            if (mContactThread.isAlive())
                            {
                                mScanContact=false;
                                mContactThread.setPriority(Thread.NORM_PRIORITY);
                                mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 5000);
                                break;
                            }
                        }

                        if (mServiceHandler.hasMessages(msg.what))
                        {
                            mServiceHandler.removeMessages(msg.what);
                            mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 3000);
                            break;
                        }

                        if (msg.what==CONTACT_REFRESH_INIT)
                            Init=true;
                        mContactThread=null;
                        // The thread name carries the mode: "Contacts-InitialUpdate N" contains
                        // '-', which the worker treats as a full refresh, while "Contacts N" does
                        // not. Any plain name containing '-' would turn every run into a full
                        // refresh.
                        mContactThread=new Thread(mReadContact,Init?"Contacts-InitialUpdate "+mContactDBChangeCount:"Contacts "+mContactDBChangeCount);
                        // The flag must be true before start() so the worker's first check sees an
                        // active scan; the change counter restarts from 0 for the next burst.
                        mScanContact=true;
                        mContactDBChangeCount=0;
                        // Workers run one step below normal priority; the gate above and the Close
                        // methods raise them back to normal only when asking them to stop.
                        mContactThread.setPriority(Thread.NORM_PRIORITY - 1);
                        mContactThread.start();
                    }
                    break;
                // Application scan: same gate as contacts, starting the ReadPackage worker as
                // "APP-InitialUpdate N" or "APP N".
                case AP_REFRESH:
                case AP_REFRESH_INIT:
                    {
                        boolean Init=false;
                        if (mAppThread!=null)
                        {
                            if (mAppThread.isAlive())
                            {
                                mScanApp=false;
                                mAppThread.setPriority(Thread.NORM_PRIORITY);
                                mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 5000);
                                break;
                            }
                        }

                        if (mServiceHandler.hasMessages(msg.what))
                        {
                            mServiceHandler.removeMessages(msg.what);
                            mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 3000);
                            break;
                        }

                        if (msg.what==AP_REFRESH_INIT)
                            Init=true;
                        mAppThread=null;

                        mAppThread=new Thread(mReadApp,Init?"APP-InitialUpdate "+mAppDBChangeCount:"APP "+mAppDBChangeCount);
                        mScanApp=true;
                        mAppDBChangeCount=0;
                        mAppThread.setPriority(Thread.NORM_PRIORITY - 1);
                        mAppThread.start();
                    }
                    break;
                // Song scan: same gate, starting the ReadMusic worker as "Music-InitialUpdate N"
                // or "Music N".
                case MUSIC_REFRESH:
                case MUSIC_REFRESH_INIT:
                    {
                        boolean Init=false;
                        if (mMusicThread!=null)
                        {
                            if (mMusicThread.isAlive())
                            {
                                mScanMusic=false;
                                mMusicThread.setPriority(Thread.NORM_PRIORITY);
                                mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 5000);
                                break;
                            }
                        }

                        if (mServiceHandler.hasMessages(msg.what))
                        {
                            mServiceHandler.removeMessages(msg.what);
                            mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 3000);
                            break;
                        }

                        if (msg.what==MUSIC_REFRESH_INIT)
                            Init=true;
                        mMusicThread=null;
                        mMusicThread=new Thread(mReadMusic,Init?"Music-InitialUpdate "+mMusicDBChangeCount:"Music "+mMusicDBChangeCount);
                        mScanMusic=true;
                        mMusicDBChangeCount=0;
                        mMusicThread.setPriority(Thread.NORM_PRIORITY - 1);
                        mMusicThread.start();
                    }

                    break;
                // Album scan: same gate, except the mode is decided before the queued-duplicate
                // check, which changes nothing because the reposted message keeps the same code.
                case MUSIC_ALBUM_REFRESH:
                case MUSIC_ALBUM_REFRESH_INIT:
                    {
                        boolean Init=false;

                        if (mMusicAlbumThread!=null)
                        {
                            if (mMusicAlbumThread.isAlive())
                            {
                                mScanMusicAlbum=false;
                                mMusicAlbumThread.setPriority(Thread.NORM_PRIORITY);
                                mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 5000);
                                break;
                            }
                        }

                        if (msg.what==MUSIC_ALBUM_REFRESH_INIT)
                            Init=true;

                        if (mServiceHandler.hasMessages(msg.what))
                        {
                            mServiceHandler.removeMessages(msg.what);
                            mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 3000);
                            break;
                        }

                        mMusicAlbumThread=null;
                        mMusicAlbumThread=new Thread(mReadMusicAlbum,Init?"Album-InitialUpdate "+mMusicAlbumDBChangeCount:"Album "+mMusicAlbumDBChangeCount);
                        mScanMusicAlbum=true;
                        mMusicAlbumDBChangeCount=0;
                        mMusicAlbumThread.setPriority(Thread.NORM_PRIORITY - 1);
                        mMusicAlbumThread.start();
                    }
                    break;
                // Artist scan: same gate, starting the ReadMusicArtist worker as
                // "Artist-InitialUpdate N" or "Artist N".
                case MUSIC_ARTIST_REFRESH:
                case MUSIC_ARTIST_REFRESH_INIT:
                    {
                        boolean Init=false;

                        if (mMusicArtistThread!=null)
                        {
                            if (mMusicArtistThread.isAlive())
                            {
                                mScanMusicArtist=false;
                                mMusicArtistThread.setPriority(Thread.NORM_PRIORITY);
                                mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 5000);
                                break;
                            }
                        }

                        if (mServiceHandler.hasMessages(msg.what))
                        {
                            mServiceHandler.removeMessages(msg.what);
                            mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 3000);
                            break;
                        }

                        if (msg.what==MUSIC_ARTIST_REFRESH_INIT)
                            Init=true;
                        mMusicArtistThread=null;
                        mMusicArtistThread=new Thread(mReadMusicArtist,Init?"Artist-InitialUpdate "+mMusicArtistDBChangeCount:"Artist "+mMusicArtistDBChangeCount);
                        mScanMusicArtist=true;
                        mMusicArtistDBChangeCount=0;
                        mMusicArtistThread.setPriority(Thread.NORM_PRIORITY - 1);
                        mMusicArtistThread.start();
                    }
                    break;
                // Playlist scan: same gate, starting the ReadMusicPlaylists worker as
                // "Playlist-InitialUpdate N" or "Playlist N".
                case MUSIC_PLAYLIST_REFRESH:
                case MUSIC_PLAYLIST_REFRESH_INIT:
                    {
                        boolean Init=false;
                        if (mMusicPlaylistThread!=null)
                        {
                            if (mMusicPlaylistThread.isAlive())
                            {
                                mScanMusicPlaylist=false;
                                mMusicPlaylistThread.setPriority(Thread.NORM_PRIORITY);
                                mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 5000);
                                break;
                            }
                        }

                        if (mServiceHandler.hasMessages(msg.what))
                        {
                            mServiceHandler.removeMessages(msg.what);
                            mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what), 3000);
                            break;
                        }

                        if (msg.what==MUSIC_PLAYLIST_REFRESH_INIT)
                            Init=true;

                        mMusicPlaylistThread=null;
                        mMusicPlaylistThread=new Thread(mReadMusicPlaylist,Init?"Playlist-InitialUpdate "+mMusicPlaylistDBChangeCount:"Playlist "+mMusicPlaylistDBChangeCount);
                        mScanMusicPlaylist=true;
                        mMusicPlaylistDBChangeCount=0;
                        mMusicPlaylistThread.setPriority(Thread.NORM_PRIORITY - 1);
                        mMusicPlaylistThread.start();
                    }
                    break;
                case LOCALE_CHANGE:
                    // runChangeLocale can sleep for many seconds while waiting on the other
                    // service, so all other queued messages wait behind it.
                    runChangeLocale();
                    break;
                case REFRESH_CVC_COMMAND:
                    // Queued duplicates are dropped first, so several workers finishing close
                    // together result in one broadcast. While any scan flag is true the check is
                    // retried every 5 s; the broadcast goes out only after all six categories are
                    // idle.
                    mServiceHandler.removeMessages(REFRESH_CVC_COMMAND);
                    if ((mScanContact) || (mScanApp) || (mScanMusic)||(mScanMusicAlbum)||(mScanMusicArtist)||(mScanMusicPlaylist)
                    		)
                    {
                        mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 5000);
                    }
                    else
                    {
                        Intent intent = new Intent("com.prilaren.cvc.ADD_ALLCOMMANDS");
                        sendBroadcast(intent);
                    }
                    break;
                case KILL_PROC:
                    // Kills this service's own process, ending every worker thread with it.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);

        }

	}
	
	/**
	 * Any package install or removal schedules an application rescan after 1 s; clearing mScanApp
	 * first makes a running scan stop so the handler's gate can restart it with fresh data.
	 */
	private class PackageReceiver extends BroadcastReceiver 
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action=intent.getAction();

        	// Only logs which of the two actions arrived; the registered filter delivers just
        	// these two, and both lead to the same rescan.
        	if (action.compareTo(Intent.ACTION_PACKAGE_ADDED)==0)
        		Log.i("[PackageReceiver] A package installed");
        	else if (action.compareTo(Intent.ACTION_PACKAGE_REMOVED)==0)
        		Log.i("[PackageReceiver] A package removed");

        	mScanApp=false;
        	mAppDBChangeCount++;
        	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(AP_REFRESH), 1000);
		}
	}

	/**
	 * Reacts to storage events: ejection only asks for the command list to be rebuilt, while a
	 * finished media scan schedules all four music categories.
	 */
	private class MediaReceiver extends BroadcastReceiver 
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action=intent.getAction();
			Log.i("[MediaReceiver] %s",action);
			
			if (action.equals(Intent.ACTION_MEDIA_EJECT)) 
			{
			    Intent addCommandsIntent = new Intent("com.prilaren.cvc.ADD_ALLCOMMANDS");
				sendBroadcast(addCommandsIntent);
			}
			else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) 
			{
				// Each music category is cancelled and rescheduled separately after 100 ms; the
				// playlist observer and this receiver are the only triggers for music scans
				// besides refreshAll.
				mScanMusic=false;
				mMusicDBChangeCount++;
				mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_REFRESH), 100);
				
				mScanMusicAlbum=false;
				mMusicAlbumDBChangeCount++;
				mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_ALBUM_REFRESH), 100);
				
				mScanMusicArtist=false;
				mMusicArtistDBChangeCount++;
				mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_ARTIST_REFRESH), 100);

				mScanMusicPlaylist=false;
				mMusicPlaylistDBChangeCount++;
				mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_PLAYLIST_REFRESH), 100);
				
			}
		}
	}
	
    /**
     * Turns either a system configuration change or an explicit CHANGE_LANGUAGE request into a
     * pending LOCALE_CHANGE message, storing and persisting the new engine language first when it
     * is supported.
     */
    private class LocaleReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            short requestLangCode = 0;

            String action=intent.getAction();


            if (action.compareTo(Intent.ACTION_CONFIGURATION_CHANGED)==0)
            {

                // Configuration changes also arrive for reasons other than locale, so the locale
                // string is compared with the last one seen and identical values end the call here
                // without scheduling anything.
                String sLocale=Daemon.this.getResources().getConfiguration().locale.toString();

                if (sLocale.compareTo(mUILangString)==0)
                {
                    return;
                }

                mUILangString=sLocale;

                Log.i("[LocaleReceiver], configuration change");

                // For a real locale change the engine language is derived from the UI language by
                // Utility.getDefaultUILanguageCode.
                requestLangCode=Utility.getDefaultUILanguageCode(context);

            }
            else if (action.compareTo("com.prilaren.cvc.CHANGE_LANGUAGE")==0)
            {
                Log.i("[LocaleReceiver] Language Change , lang code=%04X",requestLangCode);
                // An explicit request carries the code as an int extra, narrowed to short; a
                // missing extra yields 0.
                requestLangCode=(short)intent.getIntExtra("com.prilaren.cvc.LanguageCode", 0);
            }

            Log.i("[LocaleReceiver] Language Change, requestLangCode = "+requestLangCode);

            // Unsupported codes are neither stored nor persisted, yet LOCALE_CHANGE is still
            // scheduled below, so runChangeLocale then restarts the service with the previous
            // mEngineLangCode.
            if (Utility.isLanguageSupport(requestLangCode)) {// check system try to change to supported language

                mEngineLangCode = requestLangCode;

                ObjectOutputStream oos = null;

                try {
                    // The code is persisted to CVC.bin through an ObjectOutputStream, which writes
                    // its stream header before the short, so any reader has to use an
                    // ObjectInputStream to read it back.
                    FileOutputStream fos = openFileOutput("CVC.bin",
                            MODE_WORLD_READABLE);

                    if (fos != null) {
                        oos = new ObjectOutputStream(fos);

                        if (oos != null) {
                            oos.writeShort(mEngineLangCode);
                        }
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing the ObjectOutputStream also closes the underlying file stream;
                    // errors on the way are only printed.
                    if (oos != null) {
                        try {
                            oos.flush();
                            oos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

            }


            // Pending LOCALE_CHANGE messages are dropped before posting a new one 50 ms later, so
            // several changes in quick succession run runChangeLocale once.
            mServiceHandler.removeMessages(LOCALE_CHANGE);
            mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(LOCALE_CHANGE), 50);

        }
  
    }

    /**
     * Observer on the contacts content URI whose callbacks run on the daemon handler thread
     * because the handler is passed to the constructor.
     */
    private class ContactsObserver extends ContentObserver
    {
        public ContactsObserver(Handler handler) 
        {
            super(handler);
        }

        public void onChange(boolean selfChange) 
        {
        	// A change reported right after a call returned to idle is consumed once, resetting
        	// the marker to 0 without rescanning; any other change cancels a running contact scan
        	// and schedules a new one in 1 s.
        	if (mPhoneStateChanged == 1) 
        	{
        		mPhoneStateChanged = 0;
        		Log.i("Contact database updated right after phone state changed !");
        	} 
            else 
        	{
        		mScanContact=false;
        		mContactDBChangeCount++;        	
        		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(CONTACT_REFRESH), 1000);
        	}
        }
    }

  
    /**
     * Pauses contact observation during calls: going off-hook unregisters the contacts observer
     * and returning to idle registers it again.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() 
	{    	        	
    	public void onCallStateChanged(int state, String incomingNumber) 
    	{
    		Log.d("onCallStateChanged(%d, %s)", state,incomingNumber);
    		if (state == TelephonyManager.CALL_STATE_OFFHOOK) 
    		{
    			getContentResolver().unregisterContentObserver(mContactsObserver);
    		}
    		else if (state == TelephonyManager.CALL_STATE_IDLE)
    		{	    	
    			getContentResolver().registerContentObserver(ContactMgr.getPeopleContentUri(), true, mContactsObserver);	    	
    			// The first idle report only moves the marker from -100 to 0; later idle reports
    			// set it to 1 so the contact change that tends to follow a call is skipped by
    			// ContactsObserver.
    			if (mPhoneStateChanged == -100)
    				mPhoneStateChanged = 0;
    			else
    				mPhoneStateChanged = 1;			
    		}
    		
    		super.onCallStateChanged(state, incomingNumber);
    	}
    	
    	// Data-connection changes are only logged; the listener is registered for call state
    	// alone.
    	public void onDataConnectionStateChanged (int state)
    	{
    		Log.d("[onDataConnectionStateChanged] (%d)", state );
    		super.onDataConnectionStateChanged(state);
    	}    	
    };
    
    private class MusicPlaylistObserver extends ContentObserver
    {
        public MusicPlaylistObserver(Handler handler) 
        {
            super(handler);
        }

        public void onChange(boolean selfChange) 
        {
        	mScanMusicPlaylist=false;
        	mMusicPlaylistDBChangeCount++;
        	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_PLAYLIST_REFRESH), 1000);
        }
    }  
    
	@Override
    public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}

	/**
	 * All real setup happens on the new "PrilarenDaemonService" thread in run(), so right after
	 * onCreate returns the handler, receivers and observers may still be null.
	 */
	@Override
	public void onCreate() 
	{
		Thread thr = new Thread(null, this, "PrilarenDaemonService");
        thr.start();        
		
		Log.i("Daemon Service onCreate()");
	}

	@Override
	public void onDestroy() 
	{
		Log.i("Daemon Service onDestroy()");
		
		// Waits in 100 ms steps until run() has finished registering everything, so the unregister
		// calls below never meet a half-initialised service.
		while (mServiceLooper == null) 
		{
            synchronized (this) 
            {
                try 
                {
                    wait(100);
                } 
                catch (InterruptedException e) 
                {
                	
                }
            }
        }
        if (mServiceLooper != null) 
        {
            // Ends Looper.loop() in run(), letting the daemon thread finish; messages still queued
            // are never handled.
            mServiceLooper.quit();
        }
        
        // Each observer and receiver reference is cleared after unregistering, so a second pass
        // through this code would skip them.
        unregisterPhoneStateListener();
        
        if ( mContactsObserver != null )
        {
            getContentResolver().unregisterContentObserver(mContactsObserver);
        	mContactsObserver=null;
        }
        
        if ( mMusicPlaylistObserver != null )
        {
            getContentResolver().unregisterContentObserver(mMusicPlaylistObserver);
        	mMusicPlaylistObserver=null;
        }
        
        if ( mPackageReceiver != null )
        {
        	unregisterReceiver(mPackageReceiver);
        	mPackageReceiver=null;
        }

        if ( mLocaleReceiver != null )
        {
            unregisterReceiver(mLocaleReceiver);
            mLocaleReceiver=null;
        }

        if ( mMediaReceiver != null )
        {
            unregisterReceiver(mMediaReceiver);
            mMediaReceiver=null;
        }
        
        // Each Close call blocks until its worker thread has exited, which must happen before
        // m_dbMgr is released below because the workers use it.
        CloseAppThread();        
        CloseContactThread();
        CloseMusicThread();
        CloseMusicAlbumThread();
        CloseMusicArtistThread();
        CloseMusicPlaylistThread();
        
        m_dbMgr.release();
        m_dbMgr = null;
        mServiceLooper = null;
        Log.i("[onDestroy] Daemon Service onDestroy()");    
	}

	/**
	 * Stops the contact worker by clearing its flag and raising its priority, then polls every 200
	 * ms until the thread dies; the flag is cleared again on every pass in case something set it
	 * meanwhile.
	 */
	private void CloseContactThread()
	{
        if ( mContactThread!=null)
        {
            while ((mContactThread.isAlive()))
            {
                Log.i("Thread(mReadContact) is running !!");
                mScanContact = false;
                mContactThread.setPriority(Thread.NORM_PRIORITY);
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e)
                {
                    Log.e("", e);
                }
            }
            mContactThread=null;
        }
	}

	/**
	 * Same stop-and-poll loop for the application worker.
	 */
	private void CloseAppThread()
	{
        if ( mAppThread!=null)
        {
            while ((mAppThread.isAlive()))
            {
                Log.i("Thread(mReadApp) is running !!");
                mScanApp = false;
                mAppThread.setPriority(Thread.NORM_PRIORITY);
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e)
                {
                    Log.e("", e);
                }
            }
            mAppThread=null;
        }

	}

    /**
     * Same stop-and-poll loop for the artist worker.
     */
    private void CloseMusicArtistThread()
    {
        if ( mMusicArtistThread!=null)
        {
            while ((mMusicArtistThread.isAlive()))
            {
                Log.i("Thread(mScanMusicArtist) is running !!");
                mScanMusicArtist = false;
                mMusicArtistThread.setPriority(Thread.NORM_PRIORITY);
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e)
                {
                    Log.e("", e);
                }
            }
            mMusicArtistThread=null;
        }
    }

/**
 * Same stop-and-poll loop for the playlist worker.
 */
private void CloseMusicPlaylistThread()
{
    if ( mMusicPlaylistThread!=null)
    {
        while ((mMusicPlaylistThread.isAlive()))
        {
            Log.i("Thread(mScanMusicArtist) is running !!");
            mScanMusicPlaylist = false;
            mMusicPlaylistThread.setPriority(Thread.NORM_PRIORITY);
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {
                Log.e("", e);
            }
        }
        mMusicPlaylistThread=null;
    }
}

	/**
	 * Same stop-and-poll loop for the album worker.
	 */
	private void CloseMusicAlbumThread()
	{
        if ( mMusicAlbumThread!=null)
        {
            while ((mMusicAlbumThread.isAlive()))
            {
                Log.i("Thread(mReadMusicAlbum) is running !!");
                mScanMusicAlbum = false;
                mMusicAlbumThread.setPriority(Thread.NORM_PRIORITY);
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e)
                {
                    Log.e("", e);
                }
            }
            mMusicAlbumThread=null;
        }
	}

	/**
	 * Same stop-and-poll loop for the song worker.
	 */
	private void CloseMusicThread()
	{
        if ( mMusicThread!=null)
        {
            while ((mMusicThread.isAlive()))
            {
                Log.i("Thread(mReadMusic) is running !!");
                mScanMusic = false;
                mMusicThread.setPriority(Thread.NORM_PRIORITY);
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e)
                {
                    Log.e("", e);
                }
            }
            mMusicThread=null;
        }
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{		
		Log.i("Daemon Service onStart()");
        
        super.onStart(intent, startId);
	}
	
	/**
	 * Returning false means onRebind will not be called when a client binds again.
	 */
	@Override
    public boolean onUnbind(Intent intent) 
	{
		boolean Value=false;
		
		Log.i("onUnbind()");
		
		return Value;
	}
    
	/**
	 * Setup order matters: Looper.prepare must precede creating ServiceHandler and the observers
	 * that use it, mServiceLooper is assigned only after every registration so onDestroy can rely
	 * on them, and refreshAll queues the initial messages just before Looper.loop starts handling
	 * them.
	 */
	public void run()
	{
		Log.i("Daemon Service run()");
		
		// Baseline for LocaleReceiver's comparison, taken before that receiver is registered.
		mUILangString = getResources().getConfiguration().locale.toString();
		
		// Language settings are initialised first so the engine language read next is the
		// configured one.
		Utility.InitLangSetting(Daemon.this);
		mEngineLangCode = VCUtil.getSpecifiedLanguage();
		Log.i("Engine Language is 0x%04X", mEngineLangCode);

        Looper.prepare();
        
		m_dbMgr = new DatabaseMgr(this);
		
		mServiceHandler=new ServiceHandler();

		mContactsObserver=new ContactsObserver(mServiceHandler);
		getContentResolver().registerContentObserver(ContactMgr.getPeopleContentUri(), true, mContactsObserver);	    	
		
		mPackageReceiver=new PackageReceiver();
		IntentFilter Filter = new IntentFilter();	
		Filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		Filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so the filter needs this scheme to match
		// them.
		Filter.addDataScheme("package");          	
		registerReceiver(mPackageReceiver, Filter);

        mLocaleReceiver=new LocaleReceiver();
        Filter = new IntentFilter();
        Filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        Filter.addAction("com.prilaren.cvc.CHANGE_LANGUAGE");
        // Registered with a permission, so only senders holding VCAction.PERMISSION_INTERNAL can
        // deliver CHANGE_LANGUAGE or configuration broadcasts to this receiver.
        registerReceiver(mLocaleReceiver, Filter, VCAction.PERMISSION_INTERNAL, null);        
		
        mMediaReceiver=new MediaReceiver();
        Filter = new IntentFilter();
		Filter.addAction(Intent.ACTION_MEDIA_EJECT);		
        Filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media broadcasts carry file: URIs, so the filter needs this scheme.
        Filter.addDataScheme("file");           	
        registerReceiver(mMediaReceiver, Filter);
        

        mMusicPlaylistObserver=new MusicPlaylistObserver(mServiceHandler);
        // Only playlists get a content observer; songs, albums and artists are rescanned when
        // MediaReceiver sees the media scanner finish.
        getContentResolver().registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, true, mMusicPlaylistObserver);
        
        registerPhoneStateListener();
        mServiceLooper = Looper.myLooper();
                
        refreshAll();
        Looper.loop();
        
	}
    
    /**
     * Forces a full rescan of all six categories: clearing every flag makes running workers stop,
     * all pending plain and _INIT messages are dropped, and one _INIT message per category is
     * queued 100 ms later. The handler's gate retries every 5 s while an old worker is still
     * alive.
     */
    private void refreshAll()
    {
    	int delayMs=100;
    	
    	Log.i("refreshAll()");
    	
    	int Messages[]={CONTACT_REFRESH,AP_REFRESH,MUSIC_REFRESH,MUSIC_ALBUM_REFRESH,MUSIC_ARTIST_REFRESH,MUSIC_PLAYLIST_REFRESH};
    	int MessagesInit[]={CONTACT_REFRESH_INIT,AP_REFRESH_INIT,MUSIC_REFRESH_INIT,MUSIC_ALBUM_REFRESH_INIT,MUSIC_ARTIST_REFRESH_INIT,MUSIC_PLAYLIST_REFRESH_INIT};

    	mScanContact=false;
    	mScanApp=false;
    	mScanMusic=false;
    	mScanMusicAlbum=false;
    	mScanMusicArtist=false;
    	mScanMusicPlaylist=false;
    	
    	for (int i=0;i<Messages.length;i++)
    	{
    		mServiceHandler.removeMessages(Messages[i]);
    	}

    	for (int i=0;i<MessagesInit.length;i++)
    	{
    		mServiceHandler.removeMessages(MessagesInit[i]);
    	    mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MessagesInit[i]), delayMs);
    	}
    }
    
	/**
	 * Removes entries that the merge did not match. The merge marks every stored entry with flag
	 * true and clears it for each entry still present in the source, so entries left at true have
	 * vanished; their training rows are deleted from CVCDB.TRAINED_CONTENT_URI and they leave the
	 * list. Walking backwards keeps remove(i) from shifting entries not yet visited.
	 */
	private void RemoveNonExisteDataInList(int objectType,ArrayList<DBObjectInfo> DBList,Boolean Scanning)
	{
		for (int i=DBList.size()-1;i>=0&&Scanning;i--)
		{
			if (DBList.get(i).flag==true)
			{
				// Object type and id are numbers, so they are written into the where clause
				// directly without quoting.
				String whereClause=String.format("%s=%s AND %s=%s", "object_type",objectType,"object_id",DBList.get(i).objectID);
				getContentResolver().delete(CVCDB.TRAINED_CONTENT_URI, whereClause, null);
				DBList.remove(i);
			}
		}
		
		return;
	}
	
    /**
     * Resyncs the trained marks with the trained table: every entry is first marked untrained,
     * each trained row for this object type marks the matching entry, and trained rows whose
     * object id matches no entry are collected and deleted after the cursor has been closed.
     * Matching is a linear search, so cost grows with trained rows times list size.
     */
    private void SetTrainFlagUpdateDB(int objectType,ArrayList<DBObjectInfo> DBList,Boolean Scanning)
    {
        Cursor cTrained=null;
    	ArrayList<Integer> NonExistIDList=new ArrayList<Integer>();
    	int TrainID=0;
    	boolean Found=false;
        
        for (DBObjectInfo object: DBList)
        {
        	object.trained=false;
        }
        
        cTrained=getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, new String[] {"object_id"}, String.format("%s=%s","object_type",objectType  ), null, null);
        
        if (cTrained!=null&&cTrained.getCount()!=0)
        {
			int iColObjectID = 0;
        	
            iColObjectID = cTrained.getColumnIndexOrThrow("object_id");
            cTrained.moveToFirst();
            
            // The cursor already sits on its first row; the loop ends when moveToNext reports no
            // further row.
            while (Scanning==true)
            {
            	Found=false;
            	TrainID=cTrained.getInt(iColObjectID);
            	
            	for (DBObjectInfo object: DBList)
            	{
            		if (object.objectID==TrainID)
            		{
            			Found=true;
            			object.trained=true;
            			break;
            		}
            	}
            	
            	if (Found==false)
            		NonExistIDList.add(TrainID);
            	
            	if (!cTrained.moveToNext())
            		break;
            }
        }
        
    	if (cTrained!=null)
    		cTrained.close();

    	// Deletions happen after the query cursor is closed, one delete call per orphaned id.
    	for (Integer ID:NonExistIDList)
    	{
        	if (Scanning==false)
        		break;
        	
    		getContentResolver().delete(CVCDB.TRAINED_CONTENT_URI, String.format("%s=%s AND %s=%s", "object_type",objectType,"object_id",ID), null);
    	}
    }
    
    /**
     * Merges launcher activities into the stored application list. Every stored entry starts with
     * flag true; each activity with a non-empty label is looked up by binary search, so the list
     * must already be sorted in DBObjectAPComparator order. A hit updates the label and clears the
     * flag; a miss is inserted at the reported position with the next free id.
     */
    private void UpdateAPDataToList(List<ResolveInfo> appList,PackageManager pm,ArrayList<DBObjectInfo> DBList,Boolean Scanning)
    {
		String label;
		int maxID=OID_APP_BASE;
		int index;
		DBObjectInfo DBObj;
		DBObjectInfo.DBObjectAPComparator Comparator=new DBObjectInfo.DBObjectAPComparator();

	    for (DBObjectInfo object : DBList)
	    {
	    	object.flag=true;
	    	// New ids continue above the highest stored one: with stored ids 0x20000000 and
	    	// 0x20000005, maxID becomes 0x20000006, so the next new app gets objectID 0x20000006
	    	// and databaseID 6.
	    	if (object.objectID>=maxID)
	    		maxID=object.objectID+1;
	    }
	    
  	     //  Iterate through all known items
   	     for( Iterator<ResolveInfo> iter = appList.iterator();
   			  iter.hasNext(); )
         {
 			if (Scanning==false)
				break;
     		
	         ResolveInfo resolveInfo = iter.next();

	         // default label
	         label = resolveInfo.loadLabel(pm).toString();
	         
	         	// The voice commander's own launcher activity is never added as a command.
	         	if ( resolveInfo.activityInfo.name.compareTo("com.prilaren.cvc.VoiceCommanderActivity")==0)
	         		continue;

	         	DBObjectInfo NewObject=new DBObjectInfo();
	         	
	         	DBObjectInfo.ApplicationInfo AppInfo=new DBObjectInfo.ApplicationInfo();
	         	
	         	NewObject.objectType=DatabaseMgr.DB_OBJ_APP;
	         	NewObject.command=label;
	         	NewObject.selected=true;
	             NewObject.trained=false;
	             NewObject.flag=false;
	         	
	             AppInfo.packageName=resolveInfo.activityInfo.packageName;
	             AppInfo.className=resolveInfo.activityInfo.name;
	             
	         	NewObject.extraInfo=AppInfo;
	   			
	         	// Activities whose label is empty are not merged, so a stored entry matched only
	         	// by such an activity keeps flag true and is removed later.
	         	if (NewObject.command.length()>0)
	         	{
	         		index = java.util.Collections.binarySearch(DBList, NewObject, Comparator);
	         		if (index<0)
				{
					NewObject.objectID=maxID;
					NewObject.databaseID=NewObject.objectID-OID_APP_BASE;
					// binarySearch returns -(insertionPoint)-1 on a miss, so -index-1 is the
					// position that keeps the list sorted.
					DBList.add(-index-1, NewObject);
					maxID++;
				}
				else
				{
					// A matched entry keeps its objectID, so training rows already linked to it
					// stay valid; only the label is refreshed.
					DBObj=DBList.get(index);
					DBObj.command=NewObject.command;
					DBObj.flag=false;
				}
	         	}
         }
		
		return;
    }
    
	/**
	 * Merges a query cursor into the stored list for one contact or media category. Column indices
	 * and the id base are chosen by objectType; each row becomes an entry with objectID = base +
	 * row id, found by binary search, so DBList must be sorted in DBObjectComparator order.
	 * Callers pass only non-null cursors with at least one row. A missing column makes
	 * getColumnIndexOrThrow throw IllegalArgumentException, which is logged at the end and leaves
	 * the list as merged so far.
	 */
	private void UpdateDataToList(Cursor cursor,int objectType,ArrayList<DBObjectInfo> DBList,boolean RefreshMusicData,Boolean Scanning)
	{
		int iColID=-1,iColCommand=-1,iColData=-1,iColDisplayName=-1,iColAlbum=-1,iColArtist=-1,iColTitle=-1,iColAlbumID=-1;
		int iColMiddleName = -1, iColLastName = -1;
		int iColNumSongs=-1,iColAlbumArtist=-1;
		int iColNumberOfAlbums=-1,iColNumberOfTracks=-1;
		int baseOID=0;
		DBObjectInfo.DBObjectComparator Comparator=new DBObjectInfo.DBObjectComparator();
		
		try
		{
			if (objectType==DatabaseMgr.DB_OBJ_PERSON)
			{								
				// Below OS version 200 contacts come from the single name column of ContactMgr;
				// otherwise ContactMgr2 supplies first, last and middle name columns, combined
				// into one command below.
				if (ToolKit.getOSVer()<200)
				{
					iColID=cursor.getColumnIndexOrThrow(ContactMgr.getPeopleFieldID());
					iColCommand=cursor.getColumnIndexOrThrow(ContactMgr.getPeopleFieldName());
				}
				else
				{
					iColID=cursor.getColumnIndexOrThrow(ContactMgr2.getPeopleFieldContactID());
					iColCommand=cursor.getColumnIndexOrThrow(ContactMgr2.getPeopleFieldFirstName());
					iColLastName=cursor.getColumnIndexOrThrow(ContactMgr2.getPeopleFieldLastName());
					iColMiddleName=cursor.getColumnIndexOrThrow(ContactMgr2.getPeopleFieldMiddleName());	
				}	
				
				baseOID=OID_CONTACT_BASE;
			}
			else if (objectType==DatabaseMgr.DB_OBJ_MUSIC)
			{
				iColID=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
				iColCommand=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
				iColData=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				iColDisplayName=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
				
				iColAlbum=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
				iColArtist=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
				iColTitle=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
				iColAlbumID=cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
				
				baseOID=OID_MUSIC_BASE;
			}
			else if (objectType==DatabaseMgr.DB_OBJ_MUSIC_ALBUM)
			{
				iColID=cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
				iColCommand=cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
				
				iColAlbumArtist=cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
				iColNumSongs=cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
				
				baseOID=OID_MUSIC_ALBUM_BASE;
			}
			else if (objectType==DatabaseMgr.DB_OBJ_MUSIC_ARTIST)
			{
				iColID=cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID);
				iColCommand=cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
				
				iColNumberOfAlbums=cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
				iColNumberOfTracks=cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
				
				baseOID=OID_MUSIC_ARTIST_BASE;
			}
			else if (objectType==DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST)
			{
				iColID=cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
				iColCommand=cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
				iColData=cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATA);
				
				baseOID=OID_MUSIC_PLAYLIST_BASE;
			}			
			else
			{
				// An unknown type returns before any flag is touched, so the caller's later
				// removal step finds nothing to delete.
				Log.e("Database type (%d) error",objectType);
				return;
			}
			
		    // Every stored entry is presumed gone until a cursor row matches it;
		    // RemoveNonExisteDataInList later deletes those still flagged.
		    for (DBObjectInfo object: DBList)
		    {
		    	object.flag=true;
		    }			
			
		    int index;
		    DBObjectInfo object;
		    
			{
			       // Computed once per call: true when the primary language id of the engine
			       // language equals 14; it only changes how name parts are joined.
			       boolean bJapanese =
			               Utility.getPrimaryLangID(VCUtil.getSpecifiedLanguage()) == 14;
				
				DBObjectInfo existedObject;
				// The do-while handles the first row before moving on, which is why callers must
				// not pass an empty cursor.
				cursor.moveToFirst(); 
				    do
				    {
				    	if (Scanning==false)
				    		break;
				    	
				    	object=new DBObjectInfo();
				    	
				    	if (objectType != DatabaseMgr.DB_OBJ_PERSON)
				    		object.command = cursor.getString(iColCommand);
				    	else if (ToolKit.getOSVer()<200)
				    		object.command = cursor.getString(iColCommand);
				    	else
				    	{
				            String fname = "";
				            String mname = "";
				            String lname = "";
				            int nf_len = 0, nl_len = 0, nm_len = 0;
				            fname = cursor.getString(iColCommand);
				            lname = cursor.getString(iColLastName);
				            mname = cursor.getString(iColMiddleName);
				                				    		
				            // Missing name parts count as length 0; when all three are null the
				            // command stays empty and the row is skipped.
				            object.command = "";
				            
				            if ((fname == null)&&(lname == null)&&(mname == null))
				                ;
				            else
				            {
				                if (fname != null)
				                    nf_len = fname.length();
				                
				                if (lname != null)
				                    nl_len = lname.length();
				                
				                if (mname != null)
				                    nm_len = mname.length();
				                
	                               // Name-first order joins parts with spaces. For first "Ana",
	                               // middle "B", last "Cruz": if isNameFirst accepts "Ana" the
	                               // result is "Ana B Cruz"; otherwise it is "Cruz B Ana" when
	                               // bJapanese is true and "CruzBAna" when it is false. An empty
	                               // first name always takes the second branch.
	                               if (nf_len > 0 && ContactMgr2.isNameFirst(fname, bJapanese))
	                               {
	                                   object.command += fname;
						
	                                   if (nm_len > 0)
	                                   {
						  
	                                       object.command += " ";
	                                       object.command += mname;
	                                   } 
	                                   
	                                   if (nl_len > 0)
	                                   {
	                                       object.command += " ";
	                                       object.command += lname;
	                                   } 					  
	                               }
	                               else
	                               {					
	                               if (nl_len > 0)
	                               {
	                                   object.command += lname;
	                               } 
	
	                               if (nm_len > 0)
	                               {
	                                   if (bJapanese)
	                                   {
	                                       object.command += " ";
	                                   }
	                                   object.command += mname;
	                               }
	
	                               if (nf_len > 0)                  	
	                               {
	                                   if (bJapanese)
	                                   {
	                                       object.command += " ";
	                                   }
	                                   object.command += fname;               		
	                               }
	                               }
				            }
				    	}		
				    	
				    	// The row id becomes databaseID and, offset by the category base, the
				    	// objectID that the trained table and the binary search refer to.
				    	object.databaseID=cursor.getInt(iColID);
				    	object.objectID=baseOID+object.databaseID;
			
				    	object.objectType=objectType;
				    	object.selected=true;
				        
				    	object.trained=false;
				        object.flag=false;
			
				    	object.extraInfo=null;
			
						if (objectType==DatabaseMgr.DB_OBJ_MUSIC)
						{					
							// A song without a usable title falls back to its display name without
							// extension, e.g. "track01.mp3" becomes "track01".
							if ((object.command==null||object.command.length()==0)||object.command.equals(UNKNOWN_STRING))
							{
								String DisplayName=cursor.getString(iColDisplayName);
								object.command=filterExtension(DisplayName);
							}
						}
						else if (objectType==DatabaseMgr.DB_OBJ_MUSIC_ALBUM || objectType==DatabaseMgr.DB_OBJ_MUSIC_ARTIST)
						{
							// Unknown album or artist names become empty, which excludes the row
							// from the merge.
							if (object.command!=null&& object.command.equals(UNKNOWN_STRING))
								object.command="";
						}
						
						
						// Only handle for including command string
						if (object.command != null && object.command.length()>0)
						{
							// A non-negative index means an entry comparing equal already exists;
							// a negative one encodes the insertion point.
							index = java.util.Collections.binarySearch(DBList, object, Comparator);
							
							if (objectType==DatabaseMgr.DB_OBJ_MUSIC)
							{
								DBObjectInfo.MusicInfo MInfo=new DBObjectInfo.MusicInfo();
								String Path;
								File file;
								long FileTime=0;
								
								Path=cursor.getString(iColData);
								// The song file's modification time is recorded when the file
								// exists; otherwise fileTime stays at its initial value.
								file = new File(Path);
								
								if (file.exists())
							    {
									MInfo.fileTime=file.lastModified();
							    }

								// For a stored song the previous file time is read from its extra
								// info; a missing or differently typed extra info throws, is
								// logged, and leaves FileTime at 0, which forces the details to be
								// re-read.
								if (index>=0)
								{
									try
									{
										FileTime=((DBObjectInfo.MusicInfo) DBList.get(index).extraInfo).fileTime;
									}
									catch (Exception e)
									{
										Log.w("", e);
									}
								}
								
								// An unchanged file keeps its stored details unless a full refresh is requested
								if (index<0||RefreshMusicData==true||MInfo.fileTime!=FileTime)
								{
									MInfo.album=cursor.getString(iColAlbum);
									
									if (MInfo.album!=null&& MInfo.album.equals(UNKNOWN_STRING) )
										MInfo.album="";
									
									MInfo.artist=cursor.getString(iColArtist);
									
									if (MInfo.artist!=null&& MInfo.artist.equals(UNKNOWN_STRING) )
										MInfo.artist="";
									
									MInfo.title=cursor.getString(iColTitle);
									MInfo.albumID=cursor.getInt(iColAlbumID);
									
									object.extraInfo=MInfo;
								}
							}
							else if (objectType==DatabaseMgr.DB_OBJ_MUSIC_ALBUM)
							{
								// Albums, artists and playlists have no change test, so existing
								// entries keep their stored details unless this is a full refresh.
								if (index<0||RefreshMusicData==true)
								{
									DBObjectInfo.AlbumInfo AInfo=new DBObjectInfo.AlbumInfo();
									
									AInfo.artistName=cursor.getString(iColAlbumArtist);
									
									if (AInfo.artistName!=null&& AInfo.artistName.equals(UNKNOWN_STRING) )
									{
										AInfo.artistName="";
									}
									
									AInfo.numOfSongs=cursor.getInt(iColNumSongs);
									object.extraInfo=AInfo;
								}
							}
							else if (objectType==DatabaseMgr.DB_OBJ_MUSIC_ARTIST)
							{
								if (index<0||RefreshMusicData==true)
								{
									DBObjectInfo.ArtistInfo AInfo=new DBObjectInfo.ArtistInfo();
									
									AInfo.numOfAlbums=cursor.getInt(iColNumberOfAlbums);
									AInfo.numOfSongs=cursor.getInt(iColNumberOfTracks);
									object.extraInfo=AInfo;
								}
							}							
							else if (objectType==DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST)
							{						
								if (index<0||RefreshMusicData==true)
									object.extraInfo=cursor.getString(iColData);	
							}
							
							// Extra info is replaced only when new details were read; otherwise
							// the existing entry keeps its stored details and just gets the
							// current command and a cleared flag.
							if (index<0)
							{								
								DBList.add(-index-1, object);
							}
							else
							{
								existedObject=DBList.get(index);
								
								existedObject.flag=false;
								existedObject.command=object.command;
								
								if (object.extraInfo!=null)
									existedObject.extraInfo = object.extraInfo;
							}
						}
				    } while(cursor.moveToNext());
				
			}
			
		} catch(IllegalArgumentException e)
		{
			Log.e("",e);
		}
		
	 }

	/**
	 * Strips everything from the last '.', so "a.b.mp3" gives "a.b" and a name without a dot is
	 * returned unchanged.
	 */
	private String filterExtension(String strPath) 
	{
		int pos=strPath.lastIndexOf('.');
		String str=strPath;
			
			if (pos!=-1)
			{
				str=strPath.substring(0, pos);
			}
		
		return str;
	}	
	

	/**
	 * Subscribes only to call-state changes; unregisterPhoneStateListener removes the same
	 * listener by passing LISTEN_NONE.
	 */
	private void registerPhoneStateListener()
	{
		TelephonyManager TelMgr;
		
		TelMgr=(TelephonyManager)Daemon.this.getSystemService(TELEPHONY_SERVICE);		
		TelMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	private void unregisterPhoneStateListener()
	{
		TelephonyManager TelMgr;
		
		TelMgr=(TelephonyManager)Daemon.this.getSystemService(TELEPHONY_SERVICE);		
		TelMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * True while either VoiceCommander or DigitTrainServ reports itself running; runChangeLocale
	 * polls this to know when shutdown is complete.
	 */
	private boolean isServiceExist() {
		boolean bRet = false;
		
		if (VoiceCommander.isRunning() || DigitTrainServ.isRunning())
			bRet = true;
		
		return bRet;
	}
	
	/**
	 * Applies mEngineLangCode by shutting the voice commander down and starting it again: it
	 * finishes any open setting pages, asks the commander to exit, waits for its activity and
	 * services to end, escalates to a KILL_SERV broadcast if they do not, then sets the engine
	 * language, reinitialises shared state, restarts the service and rescans every category. It
	 * runs on the handler thread and blocks it throughout.
	 */
	private void runChangeLocale()
	{
		boolean bKillVC = false;
		Intent intent;
		
		//finish all activites

		if (AdvSettingPage.m_oLastInst != null) {
			AdvSettingPage.m_oLastInst.finish();
		}
		
		if (DigitSettingPage.m_oLastInst != null) {
			DigitSettingPage.m_oLastInst.finish();
		}
		
		if (DigitTrainPage.m_oLastInst != null) {
			DigitTrainPage.m_oLastInst.finish();
		}
		
		if (LangSettingPage.m_oLastInst != null) {
			LangSettingPage.m_oLastInst.finish();
		}
		
		if (VoiceTagPage.m_oLastInst != null) {
			VoiceTagPage.m_oLastInst.finish();
		}
		
		if ( VocabSetting.m_oLastInst != null) {			
			VocabSetting.m_oLastInst.finish();
		}
		
		// The exit state travels as a broadcast; the same Intent object is reused below for
		// stopService and possibly startService.
		intent = new Intent("com.prilaren.cvc.CHANGE_STATE");

		Bundle bundle = new Bundle();
		bundle.putInt("com.prilaren.cvc.State",
				VCState.VC_STATE_EXIT);

		intent.putExtras(bundle);

		sendBroadcast(intent);
		
		int i = 0;
		// Polls every 200 ms for the activity to close; the check runs for i = 0 to 51, so it
		// gives up after 51 sleeps, about 10.2 s.
		while (true) {

			if ( !VoiceCommanderActivity.isAlive() )
				break;
			
			if (i > 50) {
				Log.e("Fail to wait CVC activity close!");
				break;
			}

			try {
				Thread.sleep(200);
			} catch (Exception e) {
				Log.e("", e);
			}

			i++;
		}
		
		// Adding the explicit component lets stopService target the VoiceCommander service; the
		// intent still carries the CHANGE_STATE action and exit bundle.
		intent.setComponent(new ComponentName("com.prilaren.cvc",
				"com.prilaren.cvc.VoiceCommander"));
			
		// stopService returns false when no matching service was running, which also sends
		// execution to the kill path.
		if (stopService(intent)) {
			
			i = 0;
			
			// Same 51-sleep limit as above; a timeout switches to the kill path.
			while (true) {
				

				if (!isServiceExist())
					break;

				if (i > 50) {
					Log.e("Fail to wait CVC service close!");
					bKillVC = true;
					break;
				}

				try {
					Thread.sleep(200);
				} catch (Exception e) {
					Log.e("", e);
				}

				i++;
			}
			
		} else {
			Log.e("Stop service without response");
			bKillVC = true;
		}

		// The KILL_SERV broadcast is followed by a shorter wait: checks for i = 0 to 26, at most
		// 26 sleeps of 100 ms, about 2.6 s.
		if (bKillVC) {
			intent = new Intent("com.prilaren.cvc.KILL_SERV");
			intent.setComponent(new ComponentName("com.prilaren.cvc",
					"com.prilaren.cvc.VoiceCommander"));			
			
			sendBroadcast(intent);
			
			i = 0;
			
			while (true) {
				
				if (!isServiceExist())
					break;

				if (i > 25)
					break;

				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}

				i++;
			}
			
			// Afterwards bKillVC is true only if a service still reports running, and then this
			// process schedules its own termination below.
			if ( isServiceExist() )
				bKillVC=true;
			else
				bKillVC=false;
		}

        // The language is applied and the static instance released before REINIT_DB goes out, so
        // receivers of that broadcast see the new language.
        VCUtil.specifyLanguage((short)mEngineLangCode);
        VCStaticIni.releaseCurrentInstance();
        Log.d("[runChangeLocale] specify lang=%04X, get lang=%04X", mEngineLangCode, VCUtil.getSpecifiedLanguage());
        sendBroadcast(new Intent("com.prilaren.cvc.REINIT_DB"));

		// start it again
		try {
			Thread.sleep(200);
		} catch (Exception e) {	
			Log.e("", e);
		}
        // The service is restarted only if it stopped; the intent here is the CHANGE_STATE one, or
        // the KILL_SERV one when the kill path succeeded.
        if (bKillVC == false) 
        {
    		startService ( intent );	
        }

        Log.i("[runChangeLocale] call refreshAll()");
        // All six categories are rescanned so the stored commands match the new language.
        refreshAll();
        
        if (bKillVC==true)
        {
	    	Log.e("Terminate process (%d), because service not response");
	    	// The process is killed 2.5 s later, leaving time for the queued messages and
	    	// broadcasts above.
	    	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(KILL_PROC), 2500);
        }
	}
	
	/**
	 * Application worker. It reads the stored list and the table's file time under the m_dbMgr
	 * lock, queries launcher activities, then merges, removes vanished apps, optionally resyncs
	 * trained marks and saves. Every long step is followed by a flag check, so clearing mScanApp
	 * from another thread skips the rest, including the save and the command refresh.
	 */
	private void ReadPackage()
	{
		long StartTime=SystemClock.elapsedRealtime();
		boolean RefreshAllData=false;
		
		// A '-' in the thread name marks an initial full update
		if (Thread.currentThread().getName().indexOf('-')>=0)
			RefreshAllData=true;
		
		Log.i("into Runnable() mReadApp, thread name = %s",Thread.currentThread().getName());

		StartTime=SystemClock.elapsedRealtime();
		
		List<ResolveInfo> appList=null;
		long DBObjectTime=0;
		ArrayList<DBObjectInfo> DBObjectList=null;
		
		synchronized(m_dbMgr) 
		{   	        	
	      	DBObjectTime=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_APP);
		    DBObjectList=m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_APP, false);
        }
		
		// A null result from getAllObject is handled as an empty stored list, so every app becomes
		// new.
		if (DBObjectList==null)
			DBObjectList=new ArrayList<DBObjectInfo>();	    	

		Log.i("Packages in DB = %d",DBObjectList.size());
		
		if (mScanApp==true)
		{
			PackageManager pm=this.getPackageManager();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			
			if (pm!=null&&mainIntent!=null)
			{
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				appList = pm.queryIntentActivities(mainIntent, 0);
			}
			
			if (mScanApp==false)
			{				
			}
			else if (appList==null||appList.size()==0)
			{
				// No launcher activities at all removes every stored application object.
				synchronized(m_dbMgr) 
				{   	        	
					m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_APP);
				}
			}
			else
			{
				Log.i("[mReadApp] Package count = %d", appList.size());
				
				UpdateAPDataToList(appList,pm,DBObjectList,mScanApp);
				if (mScanApp==false)
				{
				}
				else
				{
					RemoveNonExisteDataInList(DatabaseMgr.DB_OBJ_APP,DBObjectList,mScanApp);
					
					if (mScanApp==false)
					{
					}
					else
					{
						// Only a full refresh resyncs the trained marks with the trained table,
						// which also deletes training rows for ids no longer present.
						if (RefreshAllData)
							SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_APP,DBObjectList,mScanApp);
			            
			        	// If the table's file changed since it was read at the start, this list
			        	// was built from an older snapshot, so it is not saved; the scan is
			        	// cancelled and rescheduled in the same mode after 1 s.
			        	if (DBObjectTime!=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_APP))
			        	{
                    		mScanApp=false;
                        	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(RefreshAllData?AP_REFRESH_INIT:AP_REFRESH), 1000);
			        	}
			        	
			        	if (mScanApp==false)
			        	{
			        	}
			        	else
			        	{		        		
							synchronized(m_dbMgr) 
							{   	        	
								m_dbMgr.saveDBObj2Bin(DBObjectList, DatabaseMgr.DB_OBJ_APP, RefreshAllData);
							}
			        	}
					}
				}
			}
		}
		
		// Only an uncancelled run asks for the command list to be rebuilt; the handler still waits
		// until all categories are idle.
		if (mScanApp==true)
			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
		
		// Cleared last so the binder and REFRESH_CVC_COMMAND see this category as idle only after
		// the work above is done.
		mScanApp=false;

		Log.i("leave Runnable() mReadApp, use %d ms.",SystemClock.elapsedRealtime() - StartTime);
	}
	
    /**
     * Playlist worker: the same pipeline as the application worker over MediaStore playlists, with
     * UpdateDataToList doing the merge and the playlist file path stored as extra info.
     */
    private void ReadMusicPlaylists()
    {
		long StartTime=SystemClock.elapsedRealtime();
		boolean RefreshAllData=false;
		Cursor c=null;
		
		if (Thread.currentThread().getName().indexOf('-')>=0)
			RefreshAllData=true;
		
		Log.i("into Runnable() mReadMusicPlaylist, thread name = %s",Thread.currentThread().getName());

		StartTime=SystemClock.elapsedRealtime();
		
		long DBObjectTime=0;
		ArrayList<DBObjectInfo> DBObjectList=null;
		
		synchronized(m_dbMgr) 
		{   	        	
	      	DBObjectTime=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST);
		    DBObjectList=m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, false);
        }
		
		if (DBObjectList==null)
			DBObjectList=new ArrayList<DBObjectInfo>();			
		
		Log.i("Music Playlist in DB = %d",DBObjectList.size());
		
		if (mScanMusicPlaylist==false)
		{		
		}
		else
		{
			int nCount=0;
			try
			{

				c=this.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME,MediaStore.Audio.Playlists.DATA }, null, null, null);
		    	
		    	if (c!=null)
		    		nCount=c.getCount();
			}
			catch (NullPointerException  e)
			{
				Log.e("[mReadMusicPlaylist]", e);
			}

			Log.i("Music Playlist in device = %d",nCount);
			
			if (mScanMusicPlaylist==false)
			{		
			}
			else
			{	
				if (nCount==0)
				{
					synchronized(m_dbMgr) 
					{   	        	
						m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST);
					}
				}
				else
				{

					
					UpdateDataToList(c,DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST,DBObjectList,RefreshAllData,mScanMusicPlaylist);
					
					if (mScanMusicPlaylist==false)
					{		
					}
					else
					{					
						RemoveNonExisteDataInList(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST,DBObjectList,mScanMusicPlaylist);

						if (mScanMusicPlaylist==false)
						{		
						}
						else
						{

							if (RefreshAllData)
								SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST,DBObjectList,mScanMusicPlaylist);
							
				        	if (DBObjectTime!=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST))
				        	{
	                    		mScanMusicPlaylist=false;
								mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(RefreshAllData?MUSIC_PLAYLIST_REFRESH_INIT:MUSIC_PLAYLIST_REFRESH), 1000);
				        	}
							
				        	if (mScanMusicPlaylist==false)
				        	{		
				        	}
				        	else
				        	{								
								synchronized(m_dbMgr) 
								{   	        	
									m_dbMgr.saveDBObj2Bin(DBObjectList, DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, RefreshAllData);
								}
				        	}
						}
					}
				}
			}
		}
		
		// The cursor is closed on every path, including cancelled ones.
		if (c!=null)
			c.close();
		
		if (mScanMusicPlaylist==true)
			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
		
		mScanMusicPlaylist=false;

		Log.i("leave Runnable() mReadMusicPlaylist, use %d ms.",SystemClock.elapsedRealtime() - StartTime);    	
    }
	
	
	/**
	 * Album worker: the same pipeline over MediaStore albums, storing artist name and song count
	 * as extra info.
	 */
	private void ReadMusicAlbum()
	{
		long StartTime=SystemClock.elapsedRealtime();
		boolean RefreshAllData=false;
		Cursor c=null;
		
		if (Thread.currentThread().getName().indexOf('-')>=0)
			RefreshAllData=true;
		
		Log.i("into Runnable() mReadMusicAlbum, thread name = %s",Thread.currentThread().getName());

		StartTime=SystemClock.elapsedRealtime();

		long DBObjectTime=0;
		ArrayList<DBObjectInfo> DBObjectList=null;
		
		synchronized(m_dbMgr) 
		{   	        	
	      	DBObjectTime=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_MUSIC_ALBUM);
		    DBObjectList=m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_ALBUM, false);
        }
		
		if (DBObjectList==null)
			DBObjectList=new ArrayList<DBObjectInfo>();			
		
		Log.i("[mReadMusicAlbum] Music Album in DB = %d",DBObjectList.size());
		
		if (mScanMusicAlbum==false)
		{				
		}
		else
		{
			int nCount=0;
			try
			{
	    		c=this.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
	    				new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,MediaStore.Audio.Albums.ARTIST,MediaStore.Audio.Albums.NUMBER_OF_SONGS }, null, null, null);		    	
		    	
		    	if (c!=null)
		    		nCount=c.getCount();
			}
			catch (NullPointerException e)
			{
				Log.e("[mReadMusicAlbum] ", e);
			}

			Log.i("[mReadMusicAlbum] Music Album in device = %d",nCount);
		
			if (mScanMusicAlbum==false)
			{
			}
			else
			{	
				// An empty or failed query removes every stored album object.
				if (nCount==0)
				{
					synchronized(m_dbMgr) 
					{   	        	
						m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_MUSIC_ALBUM);
					}
				}
				else
				{			

					UpdateDataToList(c,DatabaseMgr.DB_OBJ_MUSIC_ALBUM,DBObjectList,RefreshAllData,mScanMusicAlbum);
				
					if (mScanMusicAlbum==false)
					{				
					}
					else
					{					
						RemoveNonExisteDataInList(DatabaseMgr.DB_OBJ_MUSIC_ALBUM,DBObjectList,mScanMusicAlbum);

						if (mScanMusicAlbum==false)
						{
						}
						else
						{

							if (RefreshAllData)
								SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_MUSIC_ALBUM,DBObjectList,mScanMusicAlbum);
				            
				        	if (DBObjectTime!=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_MUSIC_ALBUM))
				        	{
	                    		mScanMusicAlbum=false;
	                        	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(RefreshAllData?MUSIC_ALBUM_REFRESH_INIT:MUSIC_ALBUM_REFRESH), 1000);
				        	}
				        	
				        	if (mScanMusicAlbum==false)
				        	{
				        	}
				        	else
				        	{								
								synchronized(m_dbMgr) 
								{   	        	
									m_dbMgr.saveDBObj2Bin(DBObjectList, DatabaseMgr.DB_OBJ_MUSIC_ALBUM, RefreshAllData);
								}
				        	}
						}
					}
				}
			}
		}
		

		
		if (c!=null)
			c.close();
		
		if (mScanMusicAlbum==true)
			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
		
		mScanMusicAlbum=false;
		
		Log.i("leave Runnable() mReadMusicAlbum, use %d ms.",SystemClock.elapsedRealtime() - StartTime);    	
	}

	/**
	 * Artist worker: the same pipeline over MediaStore artists, storing album and track counts as
	 * extra info.
	 */
	private void ReadMusicArtist()
	{
		long StartTime=SystemClock.elapsedRealtime();
		boolean RefreshAllData=false;
		Cursor c=null;
		
		if (Thread.currentThread().getName().indexOf('-')>=0)
			RefreshAllData=true;
		
		Log.i("into Runnable() mReadMusicArtist, thread name = %s",Thread.currentThread().getName());

		StartTime=SystemClock.elapsedRealtime();

		long DBObjectTime=0;
		ArrayList<DBObjectInfo> DBObjectList=null;
		
		synchronized(m_dbMgr) 
		{   	        	
	      	DBObjectTime=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_MUSIC_ARTIST);
		    DBObjectList=m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_ARTIST, false);
        }
		
		if (DBObjectList==null)
			DBObjectList=new ArrayList<DBObjectInfo>();			
		
		Log.i("Music Artist in DB = %d",DBObjectList.size());
		
		if (mScanMusicArtist==false)
		{				
		}
		else
		{
			int nCount=0;
			try
			{
	    		c=this.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
	    				new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,MediaStore.Audio.Artists.NUMBER_OF_TRACKS }, null, null, null);		    	
		    	
		    	if (c!=null)
		    		nCount=c.getCount();
			}
			catch (NullPointerException e)
			{
				Log.e("[mReadMusicArtist]", e);
			}

			Log.i("Music Artist in device = %d",nCount);
		
			if (mScanMusicArtist==false)
			{				
			}
			else
			{
				
				if (nCount==0)
				{
					synchronized(m_dbMgr) 
					{   	        	
						m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_MUSIC_ARTIST);
					}
				}
				else
				{				

					UpdateDataToList(c,DatabaseMgr.DB_OBJ_MUSIC_ARTIST,DBObjectList,RefreshAllData,mScanMusicArtist);
				
					if (mScanMusicArtist==false)
					{				
					}
					else
					{					
						RemoveNonExisteDataInList(DatabaseMgr.DB_OBJ_MUSIC_ARTIST,DBObjectList,mScanMusicArtist);

						if (mScanMusicArtist==false)
						{				
						}
						else
						{
							if (RefreshAllData)
								SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_MUSIC_ARTIST,DBObjectList,mScanMusicArtist);
			            
				        	if (DBObjectTime!=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_MUSIC_ARTIST))
				        	{
	                    		mScanMusicArtist=false;
	                    		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(RefreshAllData?MUSIC_ARTIST_REFRESH_INIT:MUSIC_ARTIST_REFRESH), 1000);
				        	}
				        	
				        	if (mScanMusicArtist==false)
				        	{				
				        	}
				        	else
				        	{								
								synchronized(m_dbMgr) 
								{   	        	
									m_dbMgr.saveDBObj2Bin(DBObjectList, DatabaseMgr.DB_OBJ_MUSIC_ARTIST, RefreshAllData);
								}
				        	}
						}
					}
				}
			}
		}
		
		if (c!=null)
			c.close();
		
		if (mScanMusicArtist==true)
			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
		
		mScanMusicArtist=false;
		
		Log.i("leave Runnable() mReadMusicArtist, use %d ms.",SystemClock.elapsedRealtime() - StartTime);    	
	}

	/**
	 * Song worker: the same pipeline over MediaStore audio rows flagged as music; UpdateDataToList
	 * re-reads a song's details only when it is new, its file time changed, or this is a full
	 * refresh.
	 */
	private void ReadMusic()
	{
		long StartTime=SystemClock.elapsedRealtime();
		boolean RefreshAllData=false;
		Cursor c=null;
		
		if (Thread.currentThread().getName().indexOf('-')>=0)
			RefreshAllData=true;
		
		Log.i("into Runnable() mReadMusic, thread name = %s",Thread.currentThread().getName());

		StartTime=SystemClock.elapsedRealtime();
		
		long DBObjectTime=0;
		ArrayList<DBObjectInfo> DBObjectList=null;
		
		synchronized(m_dbMgr) 
		{   	        	
	      	DBObjectTime=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_MUSIC);
		    DBObjectList=m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_MUSIC, false);
        }
		
		if (DBObjectList==null)
			DBObjectList=new ArrayList<DBObjectInfo>();			
		
		Log.i("Music in DB = %d",DBObjectList.size());
		
		if (mScanMusic==false)
		{				
		}
		else
		{
			int nCount=0;
			try
			{
	    		// The IS_MUSIC != 0 selection leaves out audio rows that the media store does not
	    		// mark as music.
	    		c=this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	    				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media.IS_MUSIC+"!=0", null, null);		    	
		    	
		    	if (c!=null)
		    		nCount=c.getCount();
			}
			catch (NullPointerException e)
			{
				Log.e("[mReadMusic]", e);
			}

			Log.i("Music in device = %d",nCount);
		
			if (mScanMusic==false)
			{				
			}
			else
			{	
				if (nCount==0)
				{
					synchronized(m_dbMgr) 
					{   	        	
						m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_MUSIC);
					}
				}
				else
				{	
				
					UpdateDataToList(c,DatabaseMgr.DB_OBJ_MUSIC,DBObjectList,RefreshAllData,mScanMusic);
				
					if (mScanMusic==false)
					{				
					}
					else
					{					
						RemoveNonExisteDataInList(DatabaseMgr.DB_OBJ_MUSIC,DBObjectList,mScanMusic);

						if (mScanMusic==false)
						{				
						}
						else
						{
							if (RefreshAllData)
								SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_MUSIC,DBObjectList,mScanMusic);
				            
				        	if (DBObjectTime!=DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_MUSIC))
				        	{
	                    		mScanMusic=false;
	                        	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(RefreshAllData?MUSIC_REFRESH_INIT:MUSIC_REFRESH), 1000);
				        	}
				        	
				        	if (mScanMusic==false)
				        	{				
				        	}
				        	else
				        	{								
								synchronized(m_dbMgr) 
								{   	        	
									m_dbMgr.saveDBObj2Bin(DBObjectList, DatabaseMgr.DB_OBJ_MUSIC, RefreshAllData);
								}
				        	}
						}
					}
				}
			}
		}
		
		if (c!=null)
			c.close();
		
		if (mScanMusic==true)
			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
		
		mScanMusic=false;
		
		Log.i("leave Runnable() mReadMusic, use %d ms.",SystemClock.elapsedRealtime() - StartTime);
	}

	/**
	 * Contact worker: the same pipeline as the application worker, querying the older contacts API
	 * below OS version 200 and ContactMgr2's data URI with its filter otherwise.
	 */
	private Runnable mReadContact=new Runnable()
	{
		public void run()
		{
	    	boolean RefreshAllData=false;
	    	
	    	if (Thread.currentThread().getName().indexOf('-')>=0)
	    		RefreshAllData=true;
	    	
			Log.i("into Runnable() mReadContact, thread name = %s",Thread.currentThread().getName());
			
			long StartTime=SystemClock.elapsedRealtime();
			Cursor phones=null;
			
			Log.i("mReadContact before getAllObject() at %d ms.",SystemClock.elapsedRealtime() - StartTime);
			
			long DBObjectTime=0;
			ArrayList<DBObjectInfo> DBObjectList=null;
				    	
	        synchronized(m_dbMgr) 
			{   	        	
		      	DBObjectTime=DatabaseMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_PERSON);		      	
			   	DBObjectList=m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_PERSON, false);
	        }
			
			Log.i("mReadContact getAllObject() at %d ms.",SystemClock.elapsedRealtime() - StartTime);
			
			if (DBObjectList==null)
				DBObjectList=new ArrayList<DBObjectInfo>();
			
			Log.i("Contacts in DB = %d",DBObjectList.size());
			
			if (mScanContact==false)
			{						
			}
			else
			{
				int nCount=0;
				try
				{

					if (ToolKit.getOSVer()<200)
					{
						phones = getContentResolver().query(ContactMgr.getPeopleContentUri(), 
								new String[] { ContactMgr.getPeopleFieldID(), ContactMgr.getPeopleFieldName() },
								null , null, null);
			    			
					}
					else 
					{
						phones = getContentResolver().query(ContactMgr2.getPeopleContentDataUri(), 
								new String[] { ContactMgr2.getPeopleFieldContactID(), ContactMgr2.getPeopleFieldFirstName(), ContactMgr2.getPeopleFieldLastName(), ContactMgr2.getPeopleFieldMiddleName() },
								ContactMgr2.getPeopleFilterString(), null, null);
					}
			    	
			    	if (phones!=null)
			    		nCount=phones.getCount();
				}
				catch (NullPointerException e)
				{
					
				}

			
				Log.i("mReadContact query() at %d ms.",SystemClock.elapsedRealtime() - StartTime);
				Log.i("Contacts in phone book = %d",nCount);
				
				if (mScanContact==false)
				{								
				}
				else
				{
					// A null cursor or zero rows removes every stored contact object.
					if (phones==null||nCount==0)
					{						
						synchronized(m_dbMgr) 
						{   	        	
							m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_PERSON);
						}
					}
					else
					{		
						UpdateDataToList(phones,DatabaseMgr.DB_OBJ_PERSON,DBObjectList,RefreshAllData,mScanContact);
						Log.i("mReadContact Update() at %d ms.",SystemClock.elapsedRealtime() - StartTime);
						
						if (mScanContact==false)
						{								
						}
						else
						{
							RemoveNonExisteDataInList(DatabaseMgr.DB_OBJ_PERSON,DBObjectList,mScanContact);
							if (mScanContact==false)
							{								
							}
							else
							{							
					            if (RefreshAllData)
					                SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_PERSON,DBObjectList,mScanContact);
					            
					        	if (DBObjectTime!=DatabaseMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_PERSON))
					        	{
		                    		mScanContact=false;
		                        	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(RefreshAllData?CONTACT_REFRESH_INIT:CONTACT_REFRESH), 1000);
					        	}
					        	
					        	if (mScanContact==false)
					        	{						
					        	}
					        	else
					        	{
					        		Log.i("mReadContact RemoveNonExist at %d ms.",SystemClock.elapsedRealtime() - StartTime);
					        		
									synchronized(m_dbMgr) 
									{   	        	
										m_dbMgr.saveDBObj2Bin(DBObjectList, DatabaseMgr.DB_OBJ_PERSON, RefreshAllData);
									}
									
						        	Log.i("mReadContact saveDBObj2Bin at %d ms.",SystemClock.elapsedRealtime() - StartTime);
					        	}
							}
						}
					}
        	}
				
				// Closed only when a query was attempted; a cancelled scan never opens a cursor.
				if (phones!=null)
					phones.close();
			}
			
			if (mScanContact==true)
				mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
			
			mScanContact=false;
			
			Log.i("leave Runnable() mReadContact, use %d ms.",SystemClock.elapsedRealtime() - StartTime);
		}
	};
	
	/**
	 * Thin wrappers so the handler can start each worker as a Thread; the name given to that
	 * thread decides the refresh mode the worker uses.
	 */
	private Runnable mReadApp=new Runnable()
	{
		public void run()
		{
			ReadPackage();
		}
	};
	

	private Runnable mReadMusic=new Runnable()
	{
		public void run()
		{
			ReadMusic();
		}
	};
	
	private Runnable mReadMusicAlbum=new Runnable()
	{
		public void run()
		{
			ReadMusicAlbum();
		}
	};

	private Runnable mReadMusicArtist=new Runnable()
	{
		public void run()
		{
			ReadMusicArtist();			
		}
	};

	private Runnable mReadMusicPlaylist=new Runnable()
	{
		public void run()
		{
			ReadMusicPlaylists();
		}
	};

	
}
