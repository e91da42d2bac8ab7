/*
 * Runs a spoken command dialog as an Android service: it plays a prompt, listens with a recognizer
 * chosen for the current state, and acts on the result by dialling, opening the call log, a
 * contact or an app, or sending music controls. Binder calls and the internal broadcasts both end
 * in onAction on the handler's thread, which also gets the player's and the recognizer's end
 * messages, so the dialog's fields change on that one thread. Each prompt goes through speak,
 * which records in m_iThen what onPlayEnd does when that prompt ends. A follow-up state ending in
 * ASR makes listen start a round, and onRecogEnd routes its result to onCommand, onGrammar or
 * onDigits. Every state change is broadcast with ACTION_CHANGE_STATE, and the main recognizer is
 * rebuilt from the database whenever the settings it was built from change.
 */
package com.prilaren.cvc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;

import com.prilaren.cvc.enums.PhoneType;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCMessage;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.daemon.Daemon;
import com.prilaren.engine.Digit;
import com.prilaren.engine.Lexicon;
import com.prilaren.engine.VCUtil;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log;
import com.prilaren.utility.Share;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Owns the engine handles, the player and the recognizer thread; all of them are released in
 * onDestroy
 */
public class VoiceCommander extends Service
{
	/* ---------- Inner Classes ---------------------------------------------------------------------- */
	public static class ParcelCalnendar implements Parcelable
	{
		/**
		 * Only the instant crosses a parcel; the reading side rebuilds it with the default time
		 * zone and locale
		 */
		private Calendar m_oCal = null;

		public ParcelCalnendar(Calendar oCal)
		{
			m_oCal = oCal;
		}

		public String getDateString()
		{
			// Date only, in the default locale's medium style
			return DateFormat.getDateInstance().format(m_oCal.getTime());
		}

		public int describeContents()
		{
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags)
		{
			// The single long that createFromParcel reads back
			dest.writeLong(m_oCal.getTimeInMillis());
		}

		public static final Parcelable.Creator<ParcelCalnendar> CREATOR = new Parcelable.Creator<ParcelCalnendar>()
		{
			public ParcelCalnendar createFromParcel(Parcel in)
			{
				Calendar oCal = Calendar.getInstance();
				oCal.setTimeInMillis(in.readLong());
				return new ParcelCalnendar(oCal);
			}

			public ParcelCalnendar[] newArray(int size)
			{
				return new ParcelCalnendar[size];
			}
		};
	}

	/**
	 * Built in onCreate with no looper given, so it runs on the thread that created the service,
	 * as do the runnables that post() queues
	 */
	private class VCHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case VCMessage.MSG_PLAY_END :
				// Only the end of our own prompt counts; the settings pages share the player
				if (msg.arg2 == m_iPlayId && msg.arg1 == VCMessage.MSG_PLAY_OK)
				{
					// Cleared before onPlayEnd, which may start the next prompt and store its new
					// ID; a repeated end of the old prompt no longer matches
					m_iPlayId = 0;
					onPlayEnd();
				}
				break;

			case VCMessage.MSG_RECOGNIZE_END :
				// arg2 carries the state the round was started with; stopDialog and onRecogEnd set
				// m_iListen to 0, so a late end of a stopped round is dropped
				if (m_iListen != 0 && msg.arg2 == m_iListen)
				{
					onRecogEnd(msg.arg1);
				}
				break;

			case MSG_LISTEN :
				// A retry queued by listen while the recognizer thread was not yet ready; arg1 is
				// the state to listen in
				listen(msg.arg1);
				break;

			case VCMessage.MSG_SEND_HOPPER_MESSAGE :
				// A round of listening starts: the Hopper client gets the last command recognised
				m_oHopper.send();
				break;

			default :
				// Playback start (Integer.MIN_VALUE) needs nothing
				break;
			}
		}
	}

	/* ---------- Private Constants ------------------------------------------------------------------ */
	private static final int MSG_LISTEN = 100;
	/**
	 * Delay between checks for the recognizer's readiness
	 */
	private static final int LISTEN_RETRY_MS = 50;
	/**
	 * m_iRetry counts misses since the last greeting; misses 1 and 2 ask again, the 3rd closes the
	 * dialog
	 */
	private static final int MAX_SAY_AGAIN = 2;
	/**
	 * Length passed with the exit beep's sound to Share.initCustBeep
	 */
	private static final int EXIT_BEEP_MS = 150;
	/**
	 * Used when the settings have no CmdRejectionLevel
	 */
	private static final int DEF_REJECTION_LEVEL = 10;

	/* ---------- Data members ----------------------------------------------------------------------- */
	private static boolean m_bRunning = false;
	// Read by the recognizer's thread on each turn of its loop
	private volatile boolean m_bActivityOn = false;

	private Handler m_oHandler = null;
	private BroadcastReceiver m_oRecv = null;
	/**
	 * Created on the first initEngine; a null player means the engine setup has not run yet
	 */
	private PlayStreamAudio m_oPsa = null;
	private RecognizerEx m_oRec = null;
	private Vocabulary m_oVoc = null;
	/**
	 * The candidates of the current step: contacts, apps or music, or dialled numbers, cleared at
	 * each greeting and each new result
	 */
	private RecogResult m_oRes = new RecogResult();
	private HopperAgent m_oHopper = null;
	private BtHeadset m_oBt = null;

	/**
	 * Engine handles; 0 means none exists
	 */
	private int m_hLex = 0;
	private int m_hMain = 0;
	/**
	 * The recognizer of the running round: m_hMain in the main state, otherwise one built for the
	 * round and destroyed in dropRecognizer
	 */
	private int m_hRecog = 0;
	/**
	 * Whether m_hRecog comes from the Digit engine; picks the destroy call and the result reader
	 */
	private boolean m_bDigit = false;
	/**
	 * The music service's availability when the commands were loaded; when false the music
	 * commands were removed
	 */
	private boolean m_bMusic = false;
	/**
	 * A reload of the main commands is due; loadCommands clears it
	 */
	private boolean m_bReload = false;
	/**
	 * The level loaded into the recognizers; startDialog compares it with the stored one
	 */
	private int m_iRejLevel = DEF_REJECTION_LEVEL;
	// The time of the names' files (selection and voice tags) when the commands were loaded
	private long m_lDbTime = 0;

	// The last state announced, what follows the playing prompt, and the state listened in
	private int m_iState = VCState.VC_STATE_STAND_BY;
	/**
	 * The follow-up of the prompt now playing, read by onPlayEnd
	 */
	private int m_iThen = 0;
	/**
	 * The state of the running round, 0 when no round runs
	 */
	private int m_iListen = 0;
	/**
	 * The ID the player returned for the prompt now playing, 0 when no end is awaited
	 */
	private int m_iPlayId = 0;
	private int m_iRetry = 0;

	/**
	 * The number that the DIAL follow-up calls
	 */
	private String m_sDial = null;
	/**
	 * The phone a yes confirms, set by callHistory and callContact
	 */
	private VCPhoneNumber m_oPhone = null;
	// The phone type a call asked for, 0 for none; it holds for the contact chosen from the list
	private int m_iPlace = 0;

	/**
	 * Each call becomes an intent posted to the handler, so remote calls run on the same thread
	 * and in the same way as the broadcasts
	 */
	private final IVoiceCommanderService.Stub m_oBinder = new IVoiceCommanderService.Stub()
	{
		public void destroy()
		{
			post(new Intent(VCAction.KILL_SERV));
		}

		public void findContact(int i)
		{
			post(new Intent(VCAction.ACTION_FIND_CONTACT).putExtra(VCAction.ExtraName.EXTRA_NAME_SELECT_INDEX, i));
		}

		public boolean getActivityState()
		{
			// Read directly on the binder's thread, which is why the field is volatile
			return m_bActivityOn;
		}

		public void selectContact(int i)
		{
			post(new Intent(VCAction.ACTION_SELECT_CONTACT).putExtra(VCAction.ExtraName.EXTRA_NAME_SELECT_INDEX, i));
		}

		public void selectPhoneNumber(int i)
		{
			// A row of the digit list by position, otherwise a phone of the contact by its ID
			String sAct = (m_iState == VCState.VC_STATE_DIGIT_CONFIRM_SPEECH) ? VCAction.ACTION_SELECT_DIGIT
					: VCAction.ACTION_SELECT_PHONE;
			post(new Intent(sAct).putExtra(VCAction.ExtraName.EXTRA_NAME_SELECT_INDEX, i));
		}

		public void setActivityState(boolean flag)
		{
			post(new Intent(flag ? VCAction.ACTION_ACTIVITY_ON : VCAction.ACTION_ACTIVITY_OFF));
		}

		public void start(boolean flag)
		{
			post(new Intent(VCAction.ACTION_START_CVC).putExtra(VCAction.ExtraName.EXTRA_NAME_ACTIVITY_STATE, flag));
		}

		public void stop(boolean flag)
		{
			// The flag is not passed on
			post(new Intent(VCAction.ACTION_STOP_CVC));
		}
	};

	/* ---------- Public functions ------------------------------------------------------------------- */
	public static boolean isRunning()
	{
		return m_bRunning;
	}

	public boolean isActivityOn()
	{
		return m_bActivityOn;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The same binder for every client
		return m_oBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		IntentFilter oIntf = new IntentFilter();

		oIntf.addAction(VCAction.ACTION_START_CVC);
		oIntf.addAction(VCAction.ACTION_STOP_CVC);
		oIntf.addAction(VCAction.ACTION_ACTIVITY_ON);
		oIntf.addAction(VCAction.ACTION_ACTIVITY_OFF);
		oIntf.addAction(VCAction.ACTION_SELECT_CONTACT);
		oIntf.addAction(VCAction.ACTION_SELECT_PHONE);
		oIntf.addAction(VCAction.ACTION_SELECT_DIGIT);
		oIntf.addAction(VCAction.ACTION_FIND_CONTACT);
		oIntf.addAction(VCAction.KILL_SERV);
		oIntf.addAction(VCAction.ACTION_ADD_ALLCOMMANDS);

		m_oHandler = new VCHandler();
		m_oRecv = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				onAction(intent);
			}
		};
		// Only senders holding PERMISSION_INTERNAL reach onAction; with no scheduler given,
		// onReceive runs on the main thread
		registerReceiver(m_oRecv, oIntf, VCAction.PERMISSION_INTERNAL, null);
		m_bRunning = true;

		m_oHopper = new HopperAgent(this);
		m_oHopper.bindService();

		// Null where the platform has no such headset class, and the dialog runs without it
		m_oBt = BtHeadset.createInstance(this, new BtHeadset.OnBtConnChangedListener()
		{
			public void onBtConnected(BtHeadset btHeadset)
			{
				onBtChanged();
			}

			public void onBtDisconnected(BtHeadset btHeadset)
			{
				onBtChanged();
			}
		});

		// The Daemon keeps the vocabulary files that the main recognizer loads
		startService(new Intent(this, Daemon.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The action is ignored: the Daemon restarts this service with an intent of its own.
		// The activity's first broadcasts come before the receiver exists, so a start from the
		// activity counts as ACTIVITY_ON plus START_CVC.
		m_bActivityOn = intent != null
				&& intent.getBooleanExtra(VCAction.ExtraName.EXTRA_NAME_ACTIVITY_STATE, false);

		if (m_bActivityOn)
		{
			startDialog();
		}
		// Asks the system to recreate the service after it is killed
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// First, so no action arrives while the parts below are released
		unregisterReceiver(m_oRecv);
		// Needs m_oRec still alive, since a running round is stopped through it
		stopDialog();
		m_oHopper.unbindService();
		BtHeadset.releaseInstance(m_oBt);

		if (m_oRec != null)
		{
			RecognizerEx.releaseInst(m_oRec);
			m_oRec = null;
		}

		if (m_hMain != 0)
		{
			// Destroyed before the lexicon it was created from
			Vsr.DestroyRecognizer(m_hMain);
			m_hMain = 0;
		}

		if (m_hLex != 0)
		{
			Lexicon.Destroy(m_hLex);
			m_hLex = 0;
		}

		if (m_oPsa != null)
		{
			// The shared reference is cleared before the player goes away
			Utility.setPlayStreamAudio(null);
			m_oPsa.release();
			m_oPsa = null;
		}

		Share.releaseCustBeep();
		m_bRunning = false;

		super.onDestroy();
	}

	/* ---------- Private functions ------------------------------------------------------------------ */
	private void post(final Intent oIntent)
	{
		// Runs onAction after the message being handled now, never inside a binder call
		m_oHandler.post(new Runnable()
		{
			public void run()
			{
				onAction(oIntent);
			}
		});
	}

	// BtHeadset has set the rate (8 kHz on the headset's SCO stream): the commands are loaded again
	// at that rate, and a dialog on screen starts over with a recognizer of that rate
	private void onBtChanged()
	{
		// startDialog below stops the dialog first, so the reload never hits a round in progress
		m_bReload = true;

		if (m_bActivityOn)
		{
			startDialog();
		}
	}

	private void onAction(Intent oIntent)
	{
		String sAct = oIntent.getAction();
		// -1 when the intent carries no index
		int iIdx = oIntent.getIntExtra(VCAction.ExtraName.EXTRA_NAME_SELECT_INDEX, -1);

		Log.i("onAction: %s", sAct);

		if (VCAction.ACTION_START_CVC.equals(sAct))
		{
			// A false extra only records the flag; a running dialog goes on
			m_bActivityOn = oIntent.getBooleanExtra(VCAction.ExtraName.EXTRA_NAME_ACTIVITY_STATE, false);

			if (m_bActivityOn)
			{
				startDialog();
			}
		}
		else if (VCAction.ACTION_STOP_CVC.equals(sAct))
		{
			stopDialog();
		}
		else if (VCAction.ACTION_ACTIVITY_ON.equals(sAct))
		{
			m_bActivityOn = true;
		}
		else if (VCAction.ACTION_ACTIVITY_OFF.equals(sAct))
		{
			m_bActivityOn = false;
		}
		else if (VCAction.KILL_SERV.equals(sAct))
		{
			// Leads to onDestroy, which releases the engine
			stopSelf();
		}
		else if (VCAction.ACTION_ADD_ALLCOMMANDS.equals(sAct))
		{
			// Reloaded now, or when the main recognizer's round ends
			m_bReload = true;

			// With m_hMain 0 the next initEngine loads anyway; during the main round the reload
			// waits for dropRecognizer, since loadCommands destroys m_hMain
			if (m_hMain != 0 && m_iListen != VCState.VC_STATE_MAIN_ASR)
			{
				loadCommands();
			}
		}
		else if (VCAction.ACTION_SELECT_PHONE.equals(sAct))
		{
			stopDialog();
			// A broadcast brings the number itself; a binder call brings only the phone's ID and a
			// null number
			selectPhone(iIdx, oIntent.getStringExtra(VCAction.ExtraName.EXTRA_NAME_PHONE_NO));
		}
		else if (VCAction.ACTION_FIND_CONTACT.equals(sAct))
		{
			stopDialog();
			// The index selects among the contacts found by a look-for command
			openContact(m_oRes.getContact(iIdx));
		}
		else
		{
			// SELECT_CONTACT and SELECT_DIGIT: a tap on a row of the shown list
			int iState = m_iState;

			// stopDialog cancels the prompt and round so the choice starts a new prompt of its own
			stopDialog();

			// choose reads the list that belongs to the state captured above
			if (!choose(iState, iIdx))
			{
				Log.w("Invalid selection %d in state %d", iIdx, iState);
			}
		}
	}

	private boolean initEngine()
	{
		int iErr = 0;

		// Tells the screen the engine is starting
		changeState(VCState.VC_STATE_INIT, null);

		try
		{
			// Player, lexicon and vocabulary are made once; a later call after a failed main
			// recognizer only reloads the commands
			if (m_oPsa == null)
			{
				// A language from the app's settings is used when none has been given to the
				// engine
				if (VCUtil.getSpecifiedLanguage() == 0)
				{
					Utility.InitLangSetting(this);
				}

				m_oPsa = new PlayStreamAudio(this, m_oHandler);
				m_oPsa.init();
				Utility.setPlayStreamAudio(m_oPsa);
				Share.initCustBeep(this, Share.BEEP_CUST_EXIT, R.raw.idw_exit_beep, EXIT_BEEP_MS);

				m_hLex = Lexicon.Create(this, null);
				m_oVoc = new Vocabulary(this);
			}

			loadCommands();

			if (m_hMain == 0)
			{
				// loadCommands logged the failure and left m_hMain at 0
				iErr = VCMessage.MSG_ERR_CREATE_MAIN_RECOGNIZER_FAIL;
			}
			else if (Vsr.GetNumCommandEx(m_hMain, Vsr.CMD_TYPE_SINGLE) <= 0)
			{
				// A main recognizer without single commands cannot take any spoken command
				iErr = VCMessage.MSG_ERR_TEST_COMMAND_NOT_FOUND;
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e("Speech engine not found", e);
			iErr = VCMessage.MSG_ERR_ENGINE_NOT_FOUND;
		}

		if (iErr != 0)
		{
			sendError(iErr);
		}
		// Errors are broadcast here; the caller only learns success or failure
		return iErr == 0;
	}

	private void loadCommands()
	{
		boolean b16k = Utility.getCurrUse16kFlag();
		// Filled by the engine; only the first language is used below
		int[] aiLang = new int[5];

		if (m_hMain != 0)
		{
			// The old handle is destroyed before a new one replaces it
			Vsr.DestroyRecognizer(m_hMain);
		}

		// The flag and the three values below record what this load was built from, so startDialog
		// can tell when it is stale
		m_bReload = false;
		m_bMusic = VoiceCommanderActivity.isMusicServAvailable();
		m_iRejLevel = getRejLevel();
		m_lDbTime = DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_ALL);
		// b16k picks the rate the recognizer and the voice tags use
		m_hMain = m_oVoc.createMainRecognizer(m_hLex, b16k);

		if (m_hMain == 0)
		{
			Log.e("Create main recognizer failed");
			return;
		}

		Vsr.GetAvailableLanguage(m_hMain, aiLang, aiLang.length);

		// The names of the phone (contacts, apps, music) are the central commands
		DatabaseMgr oDbm = new DatabaseMgr(this);

		for (DBObjectInfo oObj : oDbm.getAllObjectEx(DatabaseMgr.DB_OBJ_ALL))
		{
			if (oObj.selected)
			{
				// Names ticked in the settings are central commands, found by their object ID
				Vsr.AddCommandEx(m_hMain, oObj.command, false, oObj.objectID, Vsr.CMD_TYPE_CENTRAL);
			}

			if (oObj.trained && oObj.modelData != null)
			{
				// Stored model: [8k count, 16k count, 8k ids..., 16k ids...]
				int iLen = oObj.modelData[b16k ? 1 : 0];
				int[] aiModel = new int[iLen];

				System.arraycopy(oObj.modelData, b16k ? 2 + oObj.modelData[0] : 2, aiModel, 0, iLen);
				// The voice tag goes in under the name plus RecogResult.EXT_CMD_TAG, in the first
				// language the recognizer reports
				Vsr.AddSDCommand(m_hMain, oObj.command + RecogResult.EXT_CMD_TAG, aiModel, iLen, 0, aiLang[0]);
			}
		}
		oDbm.release();

		if (!m_bMusic)
		{
			// Without the music service the music commands cannot be carried out, so they are not
			// recognised
			m_oVoc.removeMusicCmd(m_hMain);
		}

		Vsr.SetRejectionLevel(m_hMain, m_iRejLevel);
	}

	private int getRejLevel()
	{
		// The settings pages store the sensitivity here; a missing key gives DEF_REJECTION_LEVEL
		return new VCDynamicIni(this).getInt("DigitDial", "CmdRejectionLevel", DEF_REJECTION_LEVEL);
	}

	private void startDialog()
	{
		// Any prompt or round from an earlier start ends first
		stopDialog();

		// The engine is set up on the first start; after a failure the error is already on screen
		// and no prompt plays
		if (m_hMain == 0 && !initEngine())
		{
			return;
		}

		// What the settings pages stored (selection, voice tags, sensitivity) holds from this start on
		if (m_bReload || m_bMusic != VoiceCommanderActivity.isMusicServAvailable() || m_iRejLevel != getRejLevel()
				|| m_lDbTime != DatabaseMgr.getDBFileTime(this, DatabaseMgr.DB_OBJ_ALL))
		{
			loadCommands();
		}

		// The recognizer's thread ends when the activity leaves, so each start gets a new one
		if (m_oRec != null)
		{
			RecognizerEx.releaseInst(m_oRec);
		}
		// Made after the reload, so the new recognizer thread starts with the current commands
		m_oRec = RecognizerEx.createInst(this, m_oHandler);

		startGreeting();
	}

	private void stopDialog()
	{
		// Listen retries still queued would start a round after the stop
		m_oHandler.removeMessages(MSG_LISTEN);
		// The end of the prompt stopped below then matches nothing
		m_iPlayId = 0;

		if (m_oPsa != null)
		{
			m_oPsa.stop(0);
		}

		if (m_iListen != 0)
		{
			m_iListen = 0;
			m_oRec.stop();
			// Frees the round's recognizer and runs a pending reload
			dropRecognizer();
		}
	}

	private void startGreeting()
	{
		// Each greeting starts a dialog anew: no misses counted and no candidates held
		m_iRetry = 0;
		m_oRes.clear();
		m_oPsa.prepareSayCommand();
		changeState(VCState.VC_STATE_GREETING, null);
		speak(VCState.VC_STATE_MAIN_ASR);
	}

	private void speak(int iThen)
	{
		m_iThen = iThen;
		// The returned ID is what the play-end message carries in arg2
		m_iPlayId = m_oPsa.play();
	}

	private void onPlayEnd()
	{
		switch (m_iThen)
		{
		case VCState.VC_STATE_MAIN_ASR :
		case VCState.VC_STATE_CONFIRM_CALL_ASR :
		case VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR :
		case VCState.VC_STATE_DIGIT_ASR :
		case VCState.VC_STATE_DIGIT_CONFIRM_ASR :
		case VCState.VC_STATE_CONFIRM_HISTORYCALL_ASR :
		case VCState.VC_STATE_CONFIRM_EXECUTE_AP_ASR :
		case VCState.VC_STATE_CONFIRM_PLAY_ASR :
			listen(m_iThen);
			break;

		case VCState.VC_STATE_GREETING :
			// Reached after the no-phones prompt: the dialog starts over
			startGreeting();
			break;

		case VCState.VC_STATE_EXIT :
			// The exit beep plays after the goodbye prompt, then the screen gets the exit state
			Share.beep(Share.BEEP_CUST_EXIT);
			changeState(VCState.VC_STATE_EXIT, null);
			break;

		case VCState.VC_STATE_DIAL :
			// A service context needs NEW_TASK to start an activity
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + m_sDial))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			changeState(VCState.VC_STATE_STAND_BY, null);
			break;

		case VCState.VC_STATE_CALL_HISTORY :
			startActivity(new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			changeState(VCState.VC_STATE_STAND_BY, null);
			break;

		case VCState.VC_STATE_EXECUTE_AP :
			// Package 0 is the app that execute announced
			DBObjectInfo.ApplicationInfo oApp = (DBObjectInfo.ApplicationInfo) m_oRes.getPackage(0).extraInfo;

			startActivity(new Intent(Intent.ACTION_MAIN).setClassName(oApp.packageName, oApp.className)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			changeState(VCState.VC_STATE_STAND_BY, null);
			break;

		case VCState.VC_STATE_PLAY :
			playMusic(m_oRes.getPackage(0));
			changeState(VCState.VC_STATE_STAND_BY, null);
			break;

		case VCState.VC_STATE_PLAY_MUSIC :
		case VCState.VC_STATE_MP3_PAUSE :
		case VCState.VC_STATE_MP3_RESUME :
		case VCState.VC_STATE_MP3_PREVIOUS :
		case VCState.VC_STATE_MP3_NEXT :
			// Sent before stand-by: the activity drops its music agent when it leaves
			final String[] asAct = { MscAgent.ACT_PLAY, MscAgent.ACT_PAUSE, MscAgent.ACT_RESUME,
					MscAgent.ACT_PREV, MscAgent.ACT_NEXT };

			// The five states must follow VC_STATE_PLAY_MUSIC in the array's order; e.g.
			// VC_STATE_MP3_RESUME is VC_STATE_PLAY_MUSIC + 2 and sends ACT_RESUME
			sendMusic(asAct[m_iThen - VCState.VC_STATE_PLAY_MUSIC], null, null);
			changeState(VCState.VC_STATE_STAND_BY, null);
			break;

		case VCState.VC_STATE_STAND_BY :
			changeState(VCState.VC_STATE_STAND_BY, null);
			break;

		default :
			// The message stays on the screen
			break;
		}
	}

	private void listen(int iAsr)
	{
		// With the activity gone no round starts, and the dialog waits on its last prompt
		if (!m_bActivityOn)
		{
			return;
		}

		if (!m_oRec.isAvailable())
		{
			// The recognizer becomes available once its thread runs
			m_oHandler.sendMessageDelayed(m_oHandler.obtainMessage(MSG_LISTEN, iAsr, 0), LISTEN_RETRY_MS);
			return;
		}

		// Reset for each round, so dropRecognizer and onRecogEnd see the engine of this round
		m_bDigit = false;

		switch (iAsr)
		{
		case VCState.VC_STATE_MAIN_ASR :
			m_hRecog = m_hMain;
			break;

		case VCState.VC_STATE_CONFIRM_CALL_ASR :
			// Built from the found contacts, so a name or an ordinal can pick one
			m_hRecog = m_oVoc.createConfirmRecognizer(m_hLex, m_oRes.getContactCount(), getContacts());
			break;

		case VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR :
			// Built from the bit set of the contact's phone types, so only places the contact has
			// can be said
			m_hRecog = m_oVoc.createPlaceRecognizer(m_hLex, getPhoneMap(m_oRes.getContact(0)),
					m_oRes.getContact(0));
			break;

		case VCState.VC_STATE_DIGIT_ASR :
			m_bDigit = true;
			// The Digit engine, not Vsr: m_bDigit makes the destroy and the reading use it too
			m_hRecog = m_oVoc.createDigitRecognizer();
			break;

		case VCState.VC_STATE_DIGIT_CONFIRM_ASR :
			m_hRecog = m_oVoc.createDigitConfirmRecognizer(m_hLex, m_oRes.getPhoneNumberCount());
			break;

		case VCState.VC_STATE_CONFIRM_HISTORYCALL_ASR :
			// Built with no list
			m_hRecog = m_oVoc.createConfirmRecognizer(m_hLex);
			break;

		default :
			// Confirming an app or music by yes or its ordinal
			m_hRecog = m_oVoc.createConfirmRecognizer(m_hLex, m_oRes.getPackageCount(), null);
			break;
		}

		if (!m_bDigit)
		{
			// The rejection level applies to Vsr recognizers only
			Vsr.SetRejectionLevel(m_hRecog, m_iRejLevel);
		}

		// Set before the start, so the end message's arg2 matches this state
		m_iListen = iAsr;

		if (m_bDigit)
		{
			m_oRec.startDigit(m_hRecog, iAsr);
		}
		else
		{
			m_oRec.start(m_hRecog, iAsr);
		}
	}

	private void dropRecognizer()
	{
		// The main recognizer is kept for the next round; the others belong to one round only
		if (m_hRecog != 0 && m_hRecog != m_hMain)
		{
			if (m_bDigit)
			{
				Digit.DestroyRecognizer(m_hRecog);
			}
			else
			{
				Vsr.DestroyRecognizer(m_hRecog);
			}
		}
		m_hRecog = 0;

		// The main recognizer is idle now, so a deferred reload can run
		if (m_bReload)
		{
			loadCommands();
		}
	}

	private void onRecogEnd(int iRtn)
	{
		int iAsr = m_iListen;
		int iRes = Vocabulary.RES_NO_RESULT;

		// Cleared first, so the handler drops any further end of this round
		m_iListen = 0;

		if (iRtn == VCMessage.MSG_RECOGNIZE_OK)
		{
			// The result is read before dropRecognizer destroys the handle it comes from
			iRes = m_bDigit ? m_oVoc.normalizeDigit(m_hRecog) : m_oVoc.normalize(m_hRecog);
		}
		dropRecognizer();

		Log.i("Recognition end: %d, result %d in state %d", iRtn, iRes, iAsr);

		if (iRtn == VCMessage.MSG_RECOGNIZE_ABORT)
		{
			// An aborted round ends with no prompt and no state change
			return;
		}

		if (iRtn == VCMessage.MSG_RECOGNIZE_FAIL || iRtn == VCMessage.MSG_RECOGNIZE_OPEN_WAVE_FAIL)
		{
			// Both failures show the same error
			sendError(VCMessage.MSG_RECOGNIZE_OPEN_WAVE_FAIL);
			return;
		}

		switch (iRes)
		{
		case Vocabulary.RES_SINGLE_COMMAND :
			// The Hopper message is only stored; MSG_SEND_HOPPER_MESSAGE sends it
			m_oHopper.setMessage(m_oVoc.getHopperSingleMessage(m_oVoc.getSingleCommandID()), m_oVoc.getCentralCommand());
			onCommand(iAsr, m_oVoc.getSingleCommandID());
			break;

		case Vocabulary.RES_GRAMMAR_COMMAND :
			// The Hopper client gets the command's pre and post parts as its message, the name as its variable
			m_oHopper.setMessage((m_oVoc.getHopperPreCommandMessage(m_oVoc.getPreCommandID()) + " "
					+ m_oVoc.getHopperPostCommandMessage(m_oVoc.getPostCommandID())).trim(), m_oVoc.getCentralCommand());
			// Names with a category are only valid in the main state; elsewhere they count as a
			// miss
			if (iAsr == VCState.VC_STATE_MAIN_ASR)
			{
				onGrammar();
			}
			else
			{
				sayAgain(iAsr);
			}
			break;

		case Vocabulary.RES_DIGIT :
			onDigits();
			break;

		default :
			sayAgain(iAsr);
			break;
		}
	}

	private void sayAgain(int iAsr)
	{
		if (++m_iRetry > MAX_SAY_AGAIN)
		{
			// Give up
			m_oPsa.prepareClose();
			changeState(VCState.VC_STATE_CLOSE, null);
			// The close prompt ends in stand-by, with no further round
			speak(VCState.VC_STATE_STAND_BY);
		}
		else
		{
			m_oPsa.prepareSayAgain();

			// Only the main state shows a say-again screen; confirm states keep their list on
			// screen
			if (iAsr == VCState.VC_STATE_MAIN_ASR)
			{
				changeState(VCState.VC_STATE_SAY_AGAIN, null);
			}
			// Listens again in the same state once the prompt ends
			speak(iAsr);
		}
	}

	private void onCommand(int iAsr, int iCmd)
	{
		// Goodbye ends the dialog from any state
		if (iCmd == SingleCommandID.CMD_GOODBYE)
		{
			m_oPsa.prepareGoodbye();
			speak(VCState.VC_STATE_EXIT);
		}
		else if (iAsr == VCState.VC_STATE_MAIN_ASR)
		{
			onMainCommand(iCmd);
		}
		else if (iCmd == SingleCommandID.CMD_CANCEL)
		{
			startGreeting();
		}
		else if (iCmd == SingleCommandID.CMD_RE_DIGIT && iAsr == VCState.VC_STATE_DIGIT_CONFIRM_ASR)
		{
			askDigits();
		}
		else if (iCmd == SingleCommandID.CMD_YES && iAsr == VCState.VC_STATE_CONFIRM_HISTORYCALL_ASR)
		{
			// m_oPhone is the phone callHistory announced
			dialPhone(m_oPhone);
		}
		else if (iCmd == SingleCommandID.CMD_YES && iAsr == VCState.VC_STATE_CONFIRM_CALL_ASR
				&& m_oRes.getContactCount() == 1)
		{
			dialPhone(m_oPhone);
		}
		else if (iCmd == SingleCommandID.CMD_YES && iAsr != VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR)
		{
			choose(iAsr, 0);
		}
		else if (iCmd >= SingleCommandID.CMD_FIRST && iCmd <= SingleCommandID.CMD_FIFTH
				&& choose(iAsr, iCmd - SingleCommandID.CMD_FIRST))
		{
			// Chosen by its ordinal
		}
		else if (iAsr == VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR && getPlacePhone(iCmd) != null)
		{
			// Example: home picks the contact's first home phone; a place the contact lacks gets
			// sayAgain
			dialPhone(getPlacePhone(iCmd));
		}
		else
		{
			sayAgain(iAsr);
		}
	}

	private void onMainCommand(int iCmd)
	{
		switch (iCmd)
		{
		case SingleCommandID.CMD_DIGIT_DIAL :
			askDigits();
			break;

		case SingleCommandID.CMD_HELP :
			changeState(VCState.VC_STATE_HELP, null);
			sendBroadcast(new Intent(VCAction.ACTION_OPEN_HELP));
			break;

		case SingleCommandID.CMD_PLAY_MUSIC :
		case SingleCommandID.CMD_MP3_PAUSE :
		case SingleCommandID.CMD_MP3_RESUME :
		case SingleCommandID.CMD_MP3_PREVIOUS :
		case SingleCommandID.CMD_MP3_NEXT :
			// Commands and states share their order, so CMD_MP3_PAUSE becomes VC_STATE_MP3_PAUSE
			controlMusic(VCState.VC_STATE_PLAY_MUSIC + iCmd - SingleCommandID.CMD_PLAY_MUSIC);
			break;

		case SingleCommandID.CMD_TIME :
			// Short time style in the default locale; the same text is shown and spoken
			String sTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
			Bundle oExtra = new Bundle();

			oExtra.putString(VCAction.ExtraName.EXTRA_NAME_STRING_VALUE, sTime);
			m_oPsa.prepareTimeNow(sTime);
			changeState(VCState.VC_STATE_TIME, oExtra);
			speak(0);
			break;

		case SingleCommandID.CMD_REDIAL :
		case SingleCommandID.CMD_CALLBACK :
			// Redial takes the last outgoing call, callback the last incoming one
			callHistory(iCmd == SingleCommandID.CMD_REDIAL);
			break;

		case SingleCommandID.CMD_CALL_HISTORY :
			m_oPsa.prepareCallHistory();
			changeState(VCState.VC_STATE_CALL_HISTORY, null);
			speak(VCState.VC_STATE_CALL_HISTORY);
			break;

		default :
			sayAgain(VCState.VC_STATE_MAIN_ASR);
			break;
		}
	}

	private void askDigits()
	{
		m_oPsa.prepareSayNumber();
		changeState(VCState.VC_STATE_DIGIT_SPEECH, null);
		speak(VCState.VC_STATE_DIGIT_ASR);
	}

	private void onDigits()
	{
		int iCnt = m_oVoc.getDigitNBestsCount();
		// The engine's N-best numbers; each gets its rank as ID, so the row tapped and the ID
		// agree
		VCPhoneNumber[] aoNum = new VCPhoneNumber[iCnt];
		Bundle oExtra = new Bundle();

		m_oRes.clear();

		for (int i = 0; i < iCnt; i++)
		{
			aoNum[i] = new VCPhoneNumber();
			aoNum[i].setID(i);
			aoNum[i].setNumber(m_oVoc.getDigit(i));
			m_oRes.addPhoneNumber(aoNum[i]);
		}

		// The best guess is the one spoken and shown
		oExtra.putString(VCAction.ExtraName.EXTRA_NAME_STRING_VALUE, m_oVoc.getDigit(0));
		oExtra.putParcelableArray(VCAction.ExtraName.EXTRA_NAME_ALL_PHONE_NUMBER, aoNum);
		m_oPsa.prepareDigitDial(m_oVoc.getDigit(0));
		changeState(VCState.VC_STATE_DIGIT_CONFIRM_SPEECH, oExtra);
		speak(VCState.VC_STATE_DIGIT_CONFIRM_ASR);
	}

	private void callHistory(boolean bRedial)
	{
		CallHistory oHist = new CallHistory(this);
		CallHistory.HistoryInfo oInfo = bRedial ? oHist.getRecentOut() : oHist.getRecentIncome();
		int iState = bRedial ? VCState.VC_STATE_REDIAL : VCState.VC_STATE_CALLBACK;
		Bundle oExtra = new Bundle();

		// No call in the log: the prompt says so and the dialog goes to stand-by
		if (oInfo == null)
		{
			oExtra.putString(VCAction.ExtraName.EXTRA_NAME_STRING_VALUE, null);
			m_oPsa.prepareNoHistoryCall();
			changeState(iState, oExtra);
			speak(VCState.VC_STATE_STAND_BY);
			return;
		}

		m_oPhone = oInfo.mPhone;

		// The name when the log has one, otherwise the number
		if (oInfo.mPersonName != null && oInfo.mPersonName.length() > 0)
		{
			oExtra.putString(VCAction.ExtraName.EXTRA_NAME_STRING_VALUE, oInfo.mPersonName);
			m_oPsa.prepareHistoryCall(oInfo.mPersonName);
		}
		else
		{
			oExtra.putString(VCAction.ExtraName.EXTRA_NAME_STRING_VALUE, m_oPhone.getNumber());
			m_oPsa.prepareHistoryCall(m_oPhone);
		}
		changeState(iState, oExtra);
		speak(VCState.VC_STATE_CONFIRM_HISTORYCALL_ASR);
	}

	private void controlMusic(int iState)
	{
		// With no music the prompt says so and nothing is sent
		boolean bEmpty = Share.isMusicEmpty(this);
		Bundle oExtra = new Bundle();

		oExtra.putBoolean(VCAction.ExtraName.EXTRA_NAME_MUSIC_IS_EMPTY, bEmpty);

		if (bEmpty)
		{
			m_oPsa.prepareNoMusic();
			changeState(iState, oExtra);
			speak(0);
			return;
		}

		switch (iState)
		{
		case VCState.VC_STATE_PLAY_MUSIC :
			m_oPsa.preparePlayMusic();
			break;

		case VCState.VC_STATE_MP3_PAUSE :
			m_oPsa.prepareMP3Pause();
			break;

		case VCState.VC_STATE_MP3_RESUME :
			m_oPsa.prepareMP3Resume();
			break;

		case VCState.VC_STATE_MP3_PREVIOUS :
			m_oPsa.prepareMP3Previous();
			break;

		default :
			// VC_STATE_MP3_NEXT, the only other state onMainCommand passes
			m_oPsa.prepareMP3Next();
			break;
		}
		changeState(iState, oExtra);
		// onPlayEnd sends the music control once the prompt ends
		speak(iState);
	}

	private void dial(String sNumber)
	{
		// Announced as plain dialling, with no phone type
		m_sDial = sNumber;
		m_oPsa.prepareDialing();
		speak(VCState.VC_STATE_DIAL);
	}

	private void dialPhone(VCPhoneNumber oPhone)
	{
		m_sDial = oPhone.getNumber();
		// Announced with the phone's type and label
		m_oPsa.prepareDialAtLocation(oPhone.getType(), oPhone.getTypeText());
		speak(VCState.VC_STATE_DIAL);
	}

	private void selectPhone(int iId, String sNumber)
	{
		VCContact oCnt = m_oRes.getContact(0);

		// A remote client gives only the phone's ID
		for (int i = 0; sNumber == null && oCnt != null && i < oCnt.getPhoneCount(); i++)
		{
			if (oCnt.getPhone(i).getID() == iId)
			{
				sNumber = oCnt.getPhone(i).getNumber();
			}
		}

		// An unknown ID dials nothing, and the dialog stays stopped
		if (sNumber != null)
		{
			dial(sNumber);
		}
	}

	// Picks the n-th entry of the list shown or spoken in the given state
	private boolean choose(int iState, int iIdx)
	{
		// Speech and ASR forms of a state share the list, so a tap during the prompt and an
		// ordinal said after it pick alike
		switch (iState)
		{
		case VCState.VC_STATE_DIGIT_CONFIRM_SPEECH :
		case VCState.VC_STATE_DIGIT_CONFIRM_ASR :
			// usePhoneNumber rejects an index outside the list
			if (!m_oRes.usePhoneNumber(iIdx))
			{
				return false;
			}
			dial(m_oRes.getPhoneNumber(0).getNumber());
			break;

		case VCState.VC_STATE_CONFIRM_CALL_SPEECH :
		case VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH :
		case VCState.VC_STATE_CONFIRM_CALL_ASR :
		case VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR :
			if (!m_oRes.useContact(iIdx))
			{
				return false;
			}
			// The call runs again with the phone type asked for in the spoken command
			callContact(m_iPlace);
			break;

		case VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH :
		case VCState.VC_STATE_CONFIRM_EXECUTE_AP_ASR :
			// Negative indexes are turned away here for apps and music; contacts and numbers rely
			// on their use calls
			if (iIdx < 0 || !m_oRes.usePackage(iIdx))
			{
				return false;
			}
			execute();
			break;

		case VCState.VC_STATE_CONFIRM_PLAY_SPEECH :
		case VCState.VC_STATE_CONFIRM_PLAY_ASR :
			if (iIdx < 0 || !m_oRes.usePackage(iIdx))
			{
				return false;
			}
			play();
			break;

		default :
			return false;
		}
		return true;
	}

	private void onGrammar()
	{
		// The pre command is the category (call, look for, execute or play), the post command an
		// optional place
		int iCat = m_oVoc.getPreCommandID();
		int iPost = m_oVoc.getPostCommandID();
		DatabaseMgr oDbm = new DatabaseMgr(this);

		m_oRes.clear();

		for (int i = 0; i < m_oVoc.getNBestCommandCount(); i++)
		{
			int iObj = m_oVoc.getNBestCommandID(i);

			if (iCat == PreCommandID.CMD_CALL || iCat == PreCommandID.CMD_LOOK_FOR)
			{
				// Contacts are read with their phones from the Daemon's data
				m_oRes.addContact(readContact(iObj, m_oVoc.getNBestCommand(i)));
			}
			else
			{
				// Object types 2 (apps) to 32 (playlists) by the ID's range 0x2... to 0x6...
				m_oRes.addPackage(oDbm.getObject(1 << ((iObj >>> 28) - 1), iObj, true), m_oVoc.getNBestCommand(i));
			}
		}
		oDbm.release();

		switch (iCat)
		{
		case PreCommandID.CMD_CALL :
			// Post commands home, mobile, work are phone types home, mobile, work
			m_iPlace = iPost == PostCommandID.CMD_AT_HOME ? PhoneType.PT_HOME
					: iPost == PostCommandID.CMD_AT_MOBILE ? PhoneType.PT_MOBILE
					: iPost == PostCommandID.CMD_AT_WORK ? PhoneType.PT_WORK : 0;
			callContact(m_iPlace);
			break;

		case PreCommandID.CMD_LOOK_FOR :
			Bundle oExtra = new Bundle();

			oExtra.putParcelableArray(VCAction.ExtraName.EXTRA_NAME_ALL_CONTACT, getContacts());
			m_oPsa.prepareFindContact(m_oRes.getContact(0), m_oRes.isByVoiceTag(0));
			changeState(VCState.VC_STATE_LOOK_FOR_SPEECH, oExtra);
			// The list stays on screen, with no round after the prompt
			speak(0);
			break;

		case PreCommandID.CMD_EXECUTE :
			execute();
			break;

		default :
			// Any other category is a music request
			play();
			break;
		}
	}

	private VCContact readContact(int iObj, String sName)
	{
		VCContact oCnt = new VCContact();
		PhonesReader oRdr = new PhonesReader(this);
		VCStaticIni oIni = VCStaticIni.getInstance(this);

		oCnt.setID(iObj);
		// openContact builds the contact's content URI from this ID
		oCnt.setDatabaseID(iObj - Daemon.OID_CONTACT_BASE);
		oCnt.setName(sName);

		// A contact the Daemon cannot read is returned with no phones
		if (oRdr.readDaemonContact(iObj) && oRdr.count() > 0)
		{
			for (oRdr.first(); !oRdr.isEOF(); oRdr.next())
			{
				VCPhoneNumber oPhone = new VCPhoneNumber();
				int iType = oRdr.getType();
				// The label of a phone is the word that picks it
				String sKey = iType == PhoneType.PT_HOME ? "IDS_CMD_HOME" : iType == PhoneType.PT_MOBILE ? "IDS_CMD_MOBILE"
						: iType == PhoneType.PT_WORK ? "IDS_CMD_BUSINESS" : "IDS_CMD_OTHER";

				oPhone.setID(oRdr.getID());
				oPhone.setType(iType);
				oPhone.setNumber(oRdr.getNumber());
				// Custom phones use their own label, the rest the command word, cut at the first
				// @; e.g. "a@b" gives "a"
				oPhone.setTypeText(iType == PhoneType.PT_CUSTOM ? oRdr.getCustomLabel()
						: oIni.getString("VCStaticCommand", sKey, "").split("@")[0]);
				oPhone.setPrimary(oRdr.isPrimary());
				oCnt.addPhone(oPhone);
			}
		}
		oRdr.release();

		return oCnt;
	}

	private VCContact[] getContacts()
	{
		// A copy in an array, as a bundle needs
		VCContact[] aoCnt = new VCContact[m_oRes.getContactCount()];

		for (int i = 0; i < aoCnt.length; i++)
		{
			aoCnt[i] = m_oRes.getContact(i);
		}
		return aoCnt;
	}

	private int getPhoneMap(VCContact oCnt)
	{
		int iMap = 0;

		for (int i = 0; i < oCnt.getPhoneCount(); i++)
		{
			// Phone types are bit flags: home and work phones give both bits, and repeats add
			// nothing
			iMap |= oCnt.getPhone(i).getType();
		}
		return iMap;
	}

	// The phone that a place command (home, mobile, work, other, n-th custom label) picks
	private VCPhoneNumber getPlacePhone(int iCmd)
	{
		VCContact oCnt = m_oRes.getContact(0);
		int iType = iCmd == SingleCommandID.CMD_HOME ? PhoneType.PT_HOME
				: iCmd == SingleCommandID.CMD_MOBILE ? PhoneType.PT_MOBILE
				: iCmd == SingleCommandID.CMD_WORK ? PhoneType.PT_WORK
				: iCmd == SingleCommandID.CMD_PHOEN_OTHER ? PhoneType.PT_OTHER : PhoneType.PT_CUSTOM;
		// Counts custom labels only; used only when iType is PT_CUSTOM
		int iCustom = iCmd - SingleCommandID.CMD_PHONE_CUSTOM_FIRST;

		for (int i = 0; i < oCnt.getPhoneCount(); i++)
		{
			VCPhoneNumber oPhone = oCnt.getPhone(i);

			// Compared, then decremented: with phones [custom A, home, custom B] and iCustom 1, A
			// makes it 0 and B matches
			if (oPhone.getType() == iType && (iType != PhoneType.PT_CUSTOM || iCustom-- == 0))
			{
				return oPhone;
			}
		}
		return null;
	}

	private void callContact(int iType)
	{
		VCContact oCnt = m_oRes.getContact(0);
		boolean bTag = m_oRes.isByVoiceTag(0);
		int iMap = getPhoneMap(oCnt);
		Bundle oExtra = new Bundle();
		int iState;
		int iPhState;

		m_oPhone = null;

		// Walked backwards so the lowest index that matches is kept; with no type asked and only
		// one phone, that phone is taken
		for (int i = oCnt.getPhoneCount() - 1; i >= 0; i--)
		{
			if (oCnt.getPhone(i).getType() == iType || (iType == 0 && oCnt.getPhoneCount() == 1))
			{
				m_oPhone = oCnt.getPhone(i);
			}
		}

		// The branches run in order: several contacts, no phones, a phone found, a place asked but
		// missing, then no place asked
		if (m_oRes.getContactCount() > 1)
		{
			// Several names: the list or an ordinal picks one
			iState = VCState.VC_STATE_CONFIRM_CALL_SPEECH;
			iPhState = VCMessage.MSG_CALL_SPEECH_AT_LOCATION;
			m_oPsa.prepareCallAtLocation(oCnt, bTag, 0);
		}
		else if (oCnt.getPhoneCount() == 0)
		{
			iState = VCState.VC_STATE_CONFIRM_CALL_SPEECH;
			iPhState = VCMessage.MSG_CALL_SPEECH_NO_PHONES;
			m_oPsa.prepareNoPhones(oCnt, bTag, false);
		}
		else if (m_oPhone != null)
		{
			iState = VCState.VC_STATE_CONFIRM_CALL_SPEECH;
			// The message code carries the found phone's type in its low bits
			iPhState = VCMessage.MSG_CALL_SPEECH_AT_LOCATION | m_oPhone.getType();
			m_oPsa.prepareCallAtLocation(oCnt, bTag, m_oPhone.getType());
		}
		else if (iType != 0)
		{
			iState = VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH;
			// The place asked for is missing: the prompt names it and asks for another
			iPhState = VCMessage.MSG_CALL_SPEECH_NO_LOCATION | iType;
			m_oPsa.prepareNoLocation(oCnt, bTag, iType, true);
		}
		else
		{
			iState = VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH;
			// The prompt lists the places the contact has
			iPhState = VCMessage.MSG_CALL_SPEECH_AT_LOCATIONS | iMap;
			m_oPsa.prepareCallLocations(oCnt, bTag, iMap);
		}

		oExtra.putInt(VCAction.ExtraName.EXTRA_NAME_PHONE_STATE, iPhState);
		oExtra.putString(VCAction.ExtraName.EXTRA_NAME_CONTACT_NAME, oCnt.getName());
		oExtra.putParcelableArray(VCAction.ExtraName.EXTRA_NAME_ALL_CONTACT, getContacts());
		changeState(iState, oExtra);

		if (iPhState == VCMessage.MSG_CALL_SPEECH_NO_PHONES)
		{
			// A contact with no phones cannot be called, so the dialog starts over after the
			// prompt
			speak(VCState.VC_STATE_GREETING);
		}
		else
		{
			speak(iState == VCState.VC_STATE_CONFIRM_CALL_SPEECH ? VCState.VC_STATE_CONFIRM_CALL_ASR
					: VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR);
		}
	}

	private void openContact(VCContact oCnt)
	{
		// Uses the database ID set in readContact
		startActivity(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(ContactMgr.getPeopleContentUri(),
				oCnt.getDatabaseID())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		changeState(VCState.VC_STATE_STAND_BY, null);
	}

	private void execute()
	{
		int iCnt = m_oRes.getPackageCount();
		DBObjectInfo oObj = m_oRes.getPackage(0);

		// One app: announced, then launched when the prompt ends
		if (iCnt == 1)
		{
			m_oPsa.prepareExecuteAP(oObj, m_oRes.isByVoiceTag(0));
			changeState(VCState.VC_STATE_EXECUTE_AP, null);
			speak(VCState.VC_STATE_EXECUTE_AP);
			return;
		}

		// The platform's ApplicationInfo carries each app's name and launch class to the screen,
		// under the contact list's key
		ApplicationInfo[] aoApp = new ApplicationInfo[iCnt];
		VCStaticIni oIni = VCStaticIni.getInstance(this);
		Bundle oExtra = new Bundle();

		for (int i = 0; i < iCnt; i++)
		{
			DBObjectInfo.ApplicationInfo oInfo = (DBObjectInfo.ApplicationInfo) m_oRes.getPackage(i).extraInfo;

			aoApp[i] = new ApplicationInfo();
			aoApp[i].name = m_oRes.getPackage(i).command;
			aoApp[i].packageName = oInfo.packageName;
			aoApp[i].className = oInfo.className;
		}

		// The prompt's front part, the app's name and its back part, joined by spaces
		oExtra.putString(VCAction.ExtraName.EXTRA_NAME_STRING_VALUE, String.format("%s %s %s",
				oIni.getString("VCStaticPrompt", "IDS_EXECUTE_F", ""), oObj.command,
				oIni.getString("VCStaticPrompt", "IDS_EXECUTE_B", "")));
		oExtra.putParcelableArray(VCAction.ExtraName.EXTRA_NAME_ALL_CONTACT, aoApp);
		m_oPsa.prepareConfirmExecuteAP(oObj, m_oRes.isByVoiceTag(0));
		changeState(VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH, oExtra);
		speak(VCState.VC_STATE_CONFIRM_EXECUTE_AP_ASR);
	}

	private void play()
	{
		int iCnt = m_oRes.getPackageCount();
		DBObjectInfo oObj = m_oRes.getPackage(0);

		// One item: announced, then played when the prompt ends
		if (iCnt == 1)
		{
			m_oPsa.preparePlay(oObj, m_oRes.isByVoiceTag(0));
			changeState(VCState.VC_STATE_PLAY, null);
			speak(VCState.VC_STATE_PLAY);
			return;
		}

		String[] asName = new String[iCnt];
		int[] aiType = new int[iCnt];
		final String[] asKey = { "IDS_SONGS", "IDS_ALBUMS", "IDS_ARTISTS", "IDS_PLAYLIST" };
		Bundle oExtra = new Bundle();

		for (int i = 0; i < iCnt; i++)
		{
			asName[i] = m_oRes.getPackage(i).command;
			aiType[i] = m_oRes.getPackage(i).objectType;
		}

		// Types 4, 8, 16, 32 are songs, albums, artists, playlists
		oExtra.putString(VCAction.ExtraName.EXTRA_NAME_STRING_VALUE, VCStaticIni.getInstance(this)
				.getString("VCSetting", asKey[Integer.numberOfTrailingZeros(oObj.objectType) - 2], ""));
		// Names and types reuse the contact and phone state keys
		oExtra.putStringArray(VCAction.ExtraName.EXTRA_NAME_CONTACT_NAME, asName);
		oExtra.putIntArray(VCAction.ExtraName.EXTRA_NAME_PHONE_STATE, aiType);
		m_oPsa.prepareConfirmPlay(oObj, m_oRes.isByVoiceTag(0));
		changeState(VCState.VC_STATE_CONFIRM_PLAY_SPEECH, oExtra);
		speak(VCState.VC_STATE_CONFIRM_PLAY_ASR);
	}

	private void playMusic(DBObjectInfo oObj)
	{
		int[][] aaiList;

		// Row 0: audio IDs, row 1: their album IDs
		switch (oObj.objectType)
		{
		case DatabaseMgr.DB_OBJ_MUSIC :
			// One song: one-element lists
			aaiList = new int[][] { { oObj.databaseID }, { ((DBObjectInfo.MusicInfo) oObj.extraInfo).albumID } };
			break;

		case DatabaseMgr.DB_OBJ_MUSIC_ALBUM :
			aaiList = Share.getSongListForAlbum(this, oObj.databaseID);
			break;

		case DatabaseMgr.DB_OBJ_MUSIC_ARTIST :
			aaiList = Share.getSongListForArtist(this, oObj.databaseID);
			break;

		default :
			// DB_OBJ_MUSIC_PLAYLIST and any other type are read as playlists
			aaiList = Share.getSongListForPlaylist(this, oObj.databaseID);
			break;
		}
		sendMusic(MscAgent.ACT_PLAYLST, aaiList[0], aaiList[1]);
	}

	private void changeState(int iState, Bundle oExtra)
	{
		Intent oIntent = new Intent(VCAction.ACTION_CHANGE_STATE);

		// selectPhoneNumber and the tap handling in onAction read this value
		m_iState = iState;

		if (oExtra != null)
		{
			oIntent.putExtras(oExtra);
		}
		// Put after the extras, so the state always wins over a key of the same name
		oIntent.putExtra(VCAction.ExtraName.EXTRA_NAME_STATE, iState);
		sendBroadcast(oIntent);
	}

	private void sendError(int iCode)
	{
		// The screen shows the error for the code
		sendBroadcast(new Intent(VCAction.ACTION_SHOW_ERROR).putExtra(VCAction.ExtraName.EXTRA_NAME_ERROR_CODE, iCode));
	}

	private void sendMusic(String sMethod, int[] aiPlay, int[] aiAlbum)
	{
		Intent oIntent = new Intent(VCAction.ACTION_MUSIC_CONTROL);

		oIntent.putExtra(VCAction.ExtraName.EXTRA_NAME_CONTROL_METHOD, sMethod);
		// Null for the simple controls; only ACT_PLAYLST sends song and album IDs
		oIntent.putExtra(VCAction.ExtraName.EXTRA_NAME_PLAY_LIST, aiPlay);
		oIntent.putExtra(VCAction.ExtraName.EXTRA_NAME_ALBUM_LIST, aiAlbum);
		sendBroadcast(oIntent);
	}
}
