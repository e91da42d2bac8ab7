/*
 * Runs the full-screen front end of a voice command service: it starts or wakes the recognition
 * service, then redraws one screen as that service broadcasts state changes and errors. ServAgent
 * receives those broadcasts and sends start and stop requests. It records each new state in
 * mState, which the list click handlers later check, and passes display work to UiPack. UiPack
 * shows exactly one layout of nine widgets at a time, filling it with prompt text that VCIni
 * assembles from ini sections. Lifecycle order matters: onResume acquires the wake lock, marks
 * mReallyStart and starts recognition, while onPause reverses each of those and broadcasts
 * ACTIVITY_OFF.
 */
package com.prilaren.cvc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.cvc.enums.PhoneType;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCMessage;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.cvc.ui.DigitNBestListAdapter;
import com.prilaren.cvc.ui.FindContactListAdapter;
import com.prilaren.cvc.ui.FmtTextView;
import com.prilaren.cvc.ui.MPhoneView;
import com.prilaren.cvc.ui.MultiPhoneAdapter;
import com.prilaren.cvc.ui.NBestListAdapter;
import com.prilaren.cvc.ui.NBestPhotoListAdapter;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.engine.VCUtil;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class VoiceCommanderActivity extends Activity
{
	/**
	 * Main-thread handler for delayed or posted UI work; it is created as a field initializer, so
	 * it binds to the thread that constructs the activity.
	 */
	class CvcHandler extends Handler
	{
		/**
		 * The four message codes are distinct; handleMessage ignores any other value of what.
		 */
		protected static final int MSG_RELAYOUT_TXT = 2;
		protected static final int MSG_RESTART_PROC = 4;
		protected static final int MSG_SHOW_MSG = 1;
		protected static final int MSG_STOP_CVC = 0;

		@Override
		public void handleMessage(Message msg)
		{
			// Each case does one job: stop recognition, show a toast, redraw the greeting text, or
			// kill this process.
			switch (msg.what)
			{
			case MSG_STOP_CVC :
				m_oServ.stopRecogProc();
				break;

			case MSG_SHOW_MSG :
				CharSequence chrStr;

				// The toast text is msg.obj when that is a CharSequence; otherwise arg1 must be a
				// valid string resource id, or getString throws.
				if (msg.obj != null && msg.obj instanceof CharSequence)
				{
					chrStr = (CharSequence) msg.obj;
				}
				else
				{
					chrStr = VoiceCommanderActivity.this.getString(msg.arg1);
				}

				// arg2 is passed as the Toast duration, so the sender should set it to
				// Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
				Toast.makeText(VoiceCommanderActivity.this, chrStr, msg.arg2).show();
				break;

			case MSG_RELAYOUT_TXT :
				m_oUiPkg.showMajorTxt(m_oIni.loadString("IDS_MAIN"));
				break;

			case MSG_RESTART_PROC :
				// Kills the whole app process. onKeyUp posts this code 100 ms after moving the
				// task to the back.
				Process.killProcess(Process.myPid());
				break;
			}
		}
	};

	/**
	 * Listens for the RESTART action and answers by asking the service to start recognition again,
	 * as the activity does itself. Unlike ServAgent, it registers without a permission argument.
	 */
	private class HopperAgent extends BroadcastReceiver
	{
		/**
		 * Stays true while the receiver is registered and becomes false after release(), so
		 * finalize unregisters only once.
		 */
		private boolean m_bHasRelease = true;

		public HopperAgent()
		{
			IntentFilter oIntf = new IntentFilter();

			// This is the only action in the filter, so onReceive does not need to check the
			// intent.
			oIntf.addAction("com.prilaren.cvc.RESTART");

			if (registerReceiver(this, oIntf) == null)
			{
				Log.w("Register receiver failed.");
			}
		}

		/**
		 * Unregisters from the activity context. It must run before that context is destroyed;
		 * onDestroy calls it for this reason.
		 */
		private void release()
		{
			VoiceCommanderActivity.this.unregisterReceiver(this);

			m_bHasRelease = false;
		}

		protected void finalize()
		{
			if (m_bHasRelease)
			{
				this.release();
			}
		}

		/**
		 * The true flag tells the service that the request comes from the visible activity, the
		 * same value onResume uses.
		 */
		public void onReceive(Context context, Intent intent)
		{
			m_oServ.startRecogProc(true);
		}
	}

	/**
	 * Item ids for the options menu built in onPrepareOptionsMenu and dispatched in
	 * onOptionsItemSelected. ABOUT and EXIT also have handlers, but only SETTINGS, HELP and ABOUT
	 * are added to the menu.
	 */
	private static class MainMenuID
	{
		private static final int MENU_ID_ABOUT = 3;

		private static final int MENU_ID_EXIT = 4;

		private static final int MENU_ID_HELP = 2;

		private static final int MENU_ID_SETTINGS = 1;
	}

	/**
	 * Two-way link to the recognition service. It receives state, error, progress, help and music
	 * broadcasts, and it sends START_CVC and STOP_CVC broadcasts or calls startService. The
	 * activity creates it in onCreate before any lifecycle call that uses m_oServ, and releases it
	 * in onDestroy.
	 */
	private class ServAgent extends BroadcastReceiver
	{
		private boolean m_bHasRelease = true;

		/**
		 * Only these nine actions reach onReceive, which tells them apart by action string.
		 */
		public ServAgent()
		{
			IntentFilter oIntf = new IntentFilter();

			oIntf.addAction("com.prilaren.cvc.CHANGE_STATE");
			oIntf.addAction("com.prilaren.cvc.SHOW_ERROR");
			oIntf.addAction("com.prilaren.cvc.SET_PROGRESS_MAX");
			oIntf.addAction("com.prilaren.cvc.SET_PROGRESS_POS");
			oIntf.addAction("com.prilaren.cvc.PROGRESS_START");
			oIntf.addAction("com.prilaren.cvc.PROGRESS_STOP");
			oIntf.addAction("com.prilaren.cvc.PROGRESS_INCREMENT_BY");
			oIntf.addAction("com.prilaren.cvc.OPEN_HELP");
			oIntf.addAction("com.prilaren.cvc.MUSIC_CONTROL");

			// Registered with the internal permission, so a broadcast is delivered here only if
			// its sender holds VCAction.PERMISSION_INTERNAL.
			if (registerReceiver(this, oIntf, VCAction.PERMISSION_INTERNAL, null) == null)
			{
				Log.e("Register receiver failed.");
			}
		}

		/**
		 * Maps a service state to a screen. Most branches read extras that only that state
		 * carries, under keys such as ContactName, AllContact or StringValue. States without a
		 * case leave the screen unchanged, although mState is still updated.
		 */
		private void handleChangeState(Bundle oParam)
		{
			int iState = oParam.getInt("com.prilaren.cvc.State");

			// mState is stored before the switch so that onItemClick and onPrepareOptionsMenu
			// judge later taps by the newest state, even for states that draw nothing.
			mState = iState;

			switch (iState)
			{
			case VCState.VC_STATE_START :
			case VCState.VC_STATE_INIT :
				// The non-cancelable spinner is created at most once. It appears only while
				// mReallyStart is true, that is between the end of onResume and onPause. It stays
				// up until a greeting-type state, an error, or onPause dismisses it.
				if (mProgressDialog == null && mReallyStart)
				{
					mProgressDialog = ProgressDialog.show(
							VoiceCommanderActivity.this, null,
							m_oIni.loadString("IDS_INITIALIZING"), true, false);
				}
				break;

			case VCState.VC_STATE_GREETING :
			case VCState.VC_STATE_MAIN_ASR :
			case VCState.VC_STATE_SAY_AGAIN :
				// The first listening state ends initialization, so the spinner is removed before
				// the greeting text is drawn.
				dismissProgressDialog();
				m_oUiPkg.showGreeting();
				break;

			case VCState.VC_STATE_CONFIRM_CALL_SPEECH :
			case VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH :
				m_oUiPkg.showConfirmCallSpeech(oParam
						.getInt("com.prilaren.cvc.PhoneState"), oParam
						.getString("com.prilaren.cvc.ContactName"), oParam
						.getParcelableArray("com.prilaren.cvc.AllContact"));
				break;

			case VCState.VC_STATE_DIGIT_SPEECH :
			case VCState.VC_STATE_DIGIT_ASR :
				m_oUiPkg.showDigitRecog();
				break;

			case VCState.VC_STATE_DIGIT_CONFIRM_SPEECH :
			case VCState.VC_STATE_DIGIT_CONFIRM_ASR :
				m_oUiPkg.showDigitConfirm(
						oParam.getString("com.prilaren.cvc.StringValue"),
						oParam.getParcelableArray("com.prilaren.cvc.AllPhoneNumber"));
				break;

			case VCState.VC_STATE_STAND_BY :
				// Standby sends the whole task to the back without finishing, so the activity and
				// its receivers stay alive.
				moveTaskToBack(true);
				break;

			case VCState.VC_STATE_LOOK_FOR_SPEECH :
				m_oUiPkg.showContactList(oParam
						.getParcelableArray("com.prilaren.cvc.AllContact"));
				break;

			case VCState.VC_STATE_TIME :
				m_oUiPkg.showTimeNow(oParam.getString("com.prilaren.cvc.StringValue"));
				break;

			case VCState.VC_STATE_CALL_HISTORY :
				m_oUiPkg.showCallHistory();
				break;

			case VCState.VC_STATE_REDIAL :
			case VCState.VC_STATE_CALLBACK :
				m_oUiPkg.showCallHistoryCall(oParam
						.getString("com.prilaren.cvc.StringValue"));
				break;

			case VCState.VC_STATE_EXIT :
				// The EXIT state finishes the activity; onPause and then onDestroy release the
				// receivers and the music agent.
				finish();
				break;

			case VCState.VC_STATE_PLAY_MUSIC :
			case VCState.VC_STATE_MP3_PAUSE :
			case VCState.VC_STATE_MP3_RESUME :
			case VCState.VC_STATE_MP3_PREVIOUS :
			case VCState.VC_STATE_MP3_NEXT :
				// All five music states share one screen; showMusicText picks the prompt by iState
				// unless the MusicIsEmpty flag is set.
				m_oUiPkg.showMusicText(iState, oParam
						.getBoolean("com.prilaren.cvc.MusicIsEmpty"));
				break;

			case VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH :
				m_oUiPkg.showConfirmExecuteApSpeech(oParam
						.getString("com.prilaren.cvc.StringValue"), oParam
						.getParcelableArray("com.prilaren.cvc.AllContact"));
				break;

			case VCState.VC_STATE_CONFIRM_PLAY_SPEECH :
				m_oUiPkg.showConfirmPlaySpeech(oParam
						.getString("com.prilaren.cvc.StringValue"),
						oParam.getStringArray("com.prilaren.cvc.ContactName"),
						oParam.getIntArray("com.prilaren.cvc.PhoneState"));
				break;

			default :
				break;
			}

			// switch (iState)
		}

		/**
		 * Turns an error code into a dialog or toast. onReceive has already dismissed the progress
		 * spinner before calling this. Codes not listed here are ignored.
		 */
		private void handleShowError(Bundle oDate)
		{
			int iErrCode = oDate.getInt("com.prilaren.cvc.ErrorCode");

			switch (iErrCode)
			{
			case VCMessage.MSG_RECOGNIZE_OPEN_WAVE_FAIL :
				showAlert(m_oIni.loadString("IDS_MSG_TEST_WAV_FAIL"),
						R.drawable.error);
				break;

			case VCMessage.MSG_ERR_ENGINE_NOT_FOUND :
				showAlert(m_oIni.loadString("IDS_MSG_NO_ENGINE"),
						R.drawable.error);
				break;

			case VCMessage.MSG_ERR_TEST_COMMAND_NOT_FOUND :
				showAlert(m_oIni.loadString("IDS_MSG_NO_TEST_CMD"),
						R.drawable.error);
				break;

			case VCMessage.MSG_ERR_CREATE_MAIN_RECOGNIZER_FAIL :
				showAlert(m_oIni.loadString("IDS_MSG_CREATE_RECG_FAIL"),
						R.drawable.error);
				break;

			// Code 103 expects an ExtraObject parcel of type ParcelCalnendar and shows its date
			// string in a long toast. Any other object, or none, shows nothing.
			case 103 :
				Parcelable oParc = oDate.getParcelable("com.prilaren.cvc.ExtraObject");

				if(oParc != null && oParc instanceof VoiceCommander.ParcelCalnendar)
				{
					VoiceCommander.ParcelCalnendar oCal = VoiceCommander.ParcelCalnendar.class.cast(oParc);

					Toast.makeText(VoiceCommanderActivity.this, String.format("Trial version with deadline: %s", oCal.getDateString()), Toast.LENGTH_LONG).show();
				}
				break;

			// Code 104 shows a fixed expiry alert with the error icon and the default OK button.
			case 104 :
				showAlert("The try version is expired!\nPlease contact Example Vendor Ltd.", R.drawable.error);
				break;

			case 105 :
				// Clearing this flag makes every later onPause broadcast KILL_SERV. The dialog
				// below sends the same broadcast when dismissed.
				m_bGoogleLicensingOk = false;
				dismissProgressDialog();
				showGoogleLicensingFailMsg();
				break;

			case 201 :
				{
					// For code 201 the trial dialog's OK button only moves the task to the back.
					// Its other buttons are wired inside showTrialMsg.
					DialogInterface.OnClickListener oListn = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							moveTaskToBack(true);
						}
					};

					showTrialMsg(oListn);
				}
				break;

			default :
				break;
			}

			// switch (iErrCode)
		}

		/**
		 * Same contract as HopperAgent.release: call once, before the activity context goes away.
		 */
		private void release()
		{
			VoiceCommanderActivity.this.unregisterReceiver(this);

			m_bHasRelease = false;
		}

		/**
		 * Asks an already running service to begin recognition. The boolean extra tells the
		 * service whether the visible activity made the request.
		 */
		private void startRecogProc(boolean bFromActivity)
		{
			Intent oIntt = new Intent("com.prilaren.cvc.START_CVC");

			// ---------------------------
			// The parameter specifies the activity status.
			// ---------------------------
			oIntt.putExtra("com.prilaren.cvc.ActivityState", bFromActivity);

			sendBroadcast(oIntt);
		}

		/**
		 * Starts recognition by the cheapest route. If the service is already started and reports
		 * itself running, a broadcast is enough; otherwise startService creates or restarts it
		 * with the same ActivityState extra. onCreate passes false on the busy-phone path and true
		 * otherwise.
		 */
		private void startServ(boolean bFromActivity)
		{
			ActivityManager oAmngr = (ActivityManager) VoiceCommanderActivity.this
					.getSystemService(Context.ACTIVITY_SERVICE);

			// Only the first 50 running services are examined, so the check misses the service if
			// it is not among them; in that case the startService path is taken.
			List<RunningServiceInfo> oLstServs = oAmngr.getRunningServices(50);

			boolean bAlive = false;
			ComponentName oCompName = new ComponentName(VoiceCommanderActivity.this,
					VoiceCommander.class);

			for (int i = 0; i < oLstServs.size(); i++)
			{
				RunningServiceInfo oInfo = oLstServs.get(i);

				// The service counts as alive only if it matches this component and was started; a
				// service that is merely bound does not count.
				if (oInfo.service.equals(oCompName) && oInfo.started)
				{
					bAlive = true;

					break;
				}
			}

			// Both tests must pass. A started service whose static isRunning() is false is still
			// started again through startService.
			if (bAlive && VoiceCommander.isRunning())
			{
				Log.i("[startCVCService] We start CVC service by sending intent !!");

				this.startRecogProc(bFromActivity);
			}
			else
			{
				Intent oIntSrv = new Intent();

				Log.i("[startCVCService] We start CVC service by calling startService() !!");

				oIntSrv.setComponent(oCompName);

				// ---------------------------
				// The parameter specifies the activity status.
				// ---------------------------
				oIntSrv.putExtra("com.prilaren.cvc.ActivityState", bFromActivity);

				// Uses the explicit component built above, so the intent reaches VoiceCommander
				// without any action matching.
				startService(oIntSrv);
			}

			// if (bAlive && VoiceCommander.isRunning())
		}

		/**
		 * Fire-and-forget broadcast; there is no confirmation that recognition actually stopped.
		 */
		private void stopRecogProc()
		{
			Intent oIntt = new Intent("com.prilaren.cvc.STOP_CVC");

			sendBroadcast(oIntt);
		}

		protected void finalize()
		{
			if (m_bHasRelease)
			{
				this.release();
			}
		}

		/**
		 * Each action reads its own extras from the bundle, so a sender must attach the keys that
		 * action expects.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String sAct = intent.getAction();
			Bundle oData = intent.getExtras();

			if (sAct.compareTo("com.prilaren.cvc.CHANGE_STATE") == 0)
			{
				handleChangeState(oData);
			}
			else if (sAct.compareTo("com.prilaren.cvc.SHOW_ERROR") == 0)
			{
				// Any error ends initialization, so the spinner is removed before the error dialog
				// appears.
				dismissProgressDialog();
				handleShowError(oData);
			}
			else if (sAct.compareTo("com.prilaren.cvc.SET_PROGRESS_MAX") == 0)
			{
				m_oUiPkg
						.setProgBarMaxVal(oData
								.getInt("com.prilaren.cvc.ProgressValue"));
			}
			else if (sAct.compareTo("com.prilaren.cvc.SET_PROGRESS_POS") == 0)
			{
				// SET_PROGRESS_POS sets an absolute position and clears the volume tint;
				// PROGRESS_INCREMENT_BY below adds to the position and tints by Volume.
				m_oUiPkg.setProgBarStep(oData.getInt("com.prilaren.cvc.ProgressValue"),
						false, oData.getInt("com.prilaren.cvc.Volume"));
			}
			else if (sAct.compareTo("com.prilaren.cvc.PROGRESS_INCREMENT_BY") == 0)
			{
				m_oUiPkg.setProgBarStep(oData.getInt("com.prilaren.cvc.ProgressValue"),
						true, oData.getInt("com.prilaren.cvc.Volume"));
			}
			else if (sAct.compareTo("com.prilaren.cvc.OPEN_HELP") == 0)
			{
				launchSubPage(PAGE_HELP);
			}
			else if (sAct.compareTo("com.prilaren.cvc.MUSIC_CONTROL") == 0
					&& m_oMsc != null)
			{
				// Music commands pass through only while a music agent exists; the else-if
				// condition above drops them when m_oMsc is null, for example after onPause
				// released it.
				String sMthName = oData.getString("com.prilaren.cvc.ControlMethod");

				int[] aiPlyLst = oData.getIntArray("com.prilaren.cvc.PlayList");
				int[] aiAlbum = oData.getIntArray("com.prilaren.cvc.AlbumList");

				m_oMsc.controlMusic(sMthName, aiPlyLst, aiAlbum);
			}
		}
	}

	/**
	 * Builds user-visible prompts from the static prompt ini and reads digit-dial limits from the
	 * dynamic profile. Most composite prompts follow the pattern front-part, argument, back-part,
	 * each joined by a single space.
	 */
	public class VCIni
	{
		/**
		 * Created lazily on the first call to getDigitLengthLimit and reused after that.
		 */
		private VCDynamicIni mDynamicProfile = null;

		/**
		 * Returns the allowed digit-string lengths from the DigitDial section, or null for no
		 * limit. Example: LegalDigitLength1=7, 2=0, 3=10, 4=0 gives {7, 10}. It also returns null
		 * when NoConstraint is 1 or when all four keys are 0 or missing.
		 */
		private byte[] getDigitLengthLimit()
		{
			byte[] abLengths = null;
			
			if (mDynamicProfile == null)
			{
				// Construction is serialized on VCUtil.class, the same lock loadString holds
				// around the static ini. The null test itself sits outside the lock.
				synchronized (VCUtil.class)
				{
					mDynamicProfile = new VCDynamicIni(VoiceCommanderActivity.this);
				}
			}

			if(mDynamicProfile.getInt("DigitDial", "NoConstraint", 0) == 1)
			{
				abLengths = null;
				return abLengths;
			}


	        // First pass only counts the positive keys, so the array can be sized exactly before
	        // the second pass fills it in key order.
	        int iCnt = 0;
	        for (int i = 1; i <= 4; i++)
	        {
	        	String sKey = "LegalDigitLength"
	        					+ String.valueOf(i);
	        	
	        	int iVal = mDynamicProfile.getInt("DigitDial", sKey, 0);
	        	
	        	if (iVal > 0)
	        	{
	        		iCnt++;
	        	}
	        }
	        
	        if (iCnt != 0)
	        {
	        	abLengths = new byte[iCnt];
	        }
	        else
	            return null;
	        
	        iCnt = 0;
	        for (int i = 1; i <= 4; i++)
	        {
	        	String sKey = "LegalDigitLength"
									+ String.valueOf(i);
	        	int iVal = mDynamicProfile.getInt("DigitDial", sKey, 0);
	        	
	        	if (iVal> 0)
	        	{
	        		// The cast to byte keeps the low 8 bits, so a configured length above 127
	        		// would come out negative; 0 or negative keys are skipped in both passes.
	        		abLengths[iCnt] = (byte) iVal;
	                iCnt++;
	        	}
			}	        
				
			return abLengths;
		}

		
		/**
		 * Short form of loadString that reads from the VCStaticPrompt section.
		 */
		private String loadString(String sName)
		{
			final String SEC = "VCStaticPrompt";
			
			return loadString(SEC, sName);
		}

		
		/**
		 * Never returns null: a missing ini instance or a missing key both yield "", so callers
		 * can test length() > 0 without a null check.
		 */
		private String loadString(String sSecNam, String sName)
		{			
			VCStaticIni oSini;
			
			synchronized (VCUtil.class)
			{				
				oSini = VCStaticIni.getInstance(VoiceCommanderActivity.this);
			}

			// The third argument of getString is the default used when the key is absent.
			return (oSini != null) ? oSini.getString(sSecNam, sName, "") : "";
		}

		
		/**
		 * Builds a two-line confirm prompt for calling a contact at one location. iLocation is
		 * compared by equality, so any combined or unknown value falls through to the generic
		 * IDS_CALL_F/B wording.
		 */
		public String getCallAtLocation(String sContactName, int iLocation)
		{
			String sFmtText = null;

			if (iLocation == PhoneType.PT_HOME)
			{
				sFmtText = String.format("%s %s %s\n%s",loadString("IDS_CALL_HOME_F"),
						sContactName,loadString("IDS_CALL_HOME_B"),loadString("IDS_CONFIRM_OR_CANCEL"));
			}
			else if (iLocation == PhoneType.PT_WORK)
			{
				sFmtText = String.format("%s %s %s\n%s",loadString("IDS_CALL_WORK_F"),
						sContactName,loadString("IDS_CALL_WORK_B"),loadString("IDS_CONFIRM_OR_CANCEL"));
			}
			else if (iLocation == PhoneType.PT_MOBILE)
			{
				sFmtText = String.format("%s %s %s\n%s",loadString("IDS_CALL_CELL_F"),
						sContactName,loadString("IDS_CALL_CELL_B"),loadString("IDS_CONFIRM_OR_CANCEL"));
			}
			else
			{
				sFmtText = String.format("%s %s %s\n%s",loadString("IDS_CALL_F"),
						sContactName, loadString("IDS_CALL_B"),
						loadString("IDS_CONFIRM_OR_CANCEL"));
			}

			// if / else if / else if / else
			return sFmtText;
		}

		
		public String getCallHistory()
		{
			return loadString("IDS_CALLHISTORY");
		}

		
		/**
		 * Builds the prompt for a contact with several numbers. iLocation is a bitmask: for
		 * example HOME|WORK selects the HW phrase, and HOME|WORK|MOBILE selects HWC. Any
		 * other-type or custom-typed labels are appended on a second line in parentheses.
		 */
		public String getCallLocations(String sContactName, int iLocation, VCContact oContact)
		{
			boolean bHome = (iLocation & PhoneType.PT_HOME) != 0;
			boolean bWork = (iLocation & PhoneType.PT_WORK) != 0;
			boolean bCell = (iLocation & PhoneType.PT_MOBILE) != 0;
			boolean bOther = (iLocation & PhoneType.PT_OTHER) != 0;
			boolean bDecPNumType = (iLocation & PhoneType.PT_CUSTOM) != 0;

			String sRetStr = "";

			// Only the two- and three-way home/work/mobile combinations set a first line. A single
			// location bit leaves sRetStr empty, so the result can begin with the newline added
			// below.
			if (bHome && bWork && bCell)
			{
				sRetStr = String.format("%s %s %s",loadString("IDS_CALL_HWC_F"),
						sContactName,loadString("IDS_CALL_HWC_B"));
			}
			else if (bHome && bWork)
			{
				sRetStr = String.format("%s %s %s",loadString("IDS_CALL_HW_F"),
						sContactName,loadString("IDS_CALL_HW_B"));
			}
			else if (bHome && bCell)
			{
				sRetStr = String.format("%s %s %s",loadString("IDS_CALL_HC_F"),
						sContactName,loadString("IDS_CALL_HC_B"));
			}
			else if (bWork && bCell)
			{
				sRetStr = String.format("%s %s %s",loadString("IDS_CALL_WC_F"),
						sContactName,loadString("IDS_CALL_WC_B"));
			}

			String sLocInfo = "";

			// The PT_OTHER bit adds one fixed label pair rather than one label for each number.
			if (bOther)
			{
				sLocInfo = loadString("IDS_OTHER_PHONES") + " "
							+ loadString("IDS_OTHER");
			}

			// Custom labels are read from each of the contact's numbers whose type is PT_CUSTOM.
			// They are joined by IDS_SEP_SYMBOL plus a space, with no separator before the first
			// label.
			if (oContact != null && bDecPNumType == true && oContact != null)
			{
				// The labels of the custom-typed numbers
				for (int i = 0; i < oContact.getPhoneCount(); ++i)
				{
					VCPhoneNumber oPhone = oContact.getPhone(i);

					if (oPhone.getType() == PhoneType.PT_CUSTOM)
					{
						if (sLocInfo.length() > 0)
						{
							sLocInfo += loadString("IDS_SEP_SYMBOL") + " "
									+ oPhone.getTypeText();
						}
						else
						{
							sLocInfo += oPhone.getTypeText();
						}
					}
				}

				// for (int i = 0; i < oContact.getPhoneCount(); ++i)
			}

			// if (oContact != null && bDecPNumType == true && oContact != null)

			if (sLocInfo.length() > 0)
			{
				// Example: other bit plus one custom number labelled Cabin gives first line +
				// "\n(" + other label + separator + " Cabin)".
				sRetStr += "\n(" + sLocInfo + ")";
			}

			return sRetStr;
		}

		
		/**
		 * Builds the no-number-at-that-location message for home, work or mobile only; any other
		 * iLocation returns "".
		 */
		public String getCallNoLocation(String sContactName, int iLocation)
		{
			String sFmtText = "";

			if (iLocation == PhoneType.PT_HOME)
			{
				sFmtText = String.format("%s %s %s",loadString("IDS_NO_HOMENUM_F"),
						sContactName, loadString("IDS_NO_HOMENUM_B"));
			}
			else if (iLocation == PhoneType.PT_WORK)
			{
				sFmtText = String.format("%s %s %s",loadString("IDS_NO_WORKNUM_F"),
						sContactName, loadString("IDS_NO_WORKNUM_B"));
			}
			else if (iLocation == PhoneType.PT_MOBILE)
			{
				sFmtText =String.format("%s %s %s",loadString("IDS_NO_CELLNUM_F"),
						sContactName, loadString("IDS_NO_CELLNUM_B"));
			}

			// if / else if
			return sFmtText;
		}

		
		/**
		 * Shows the recognized number on its own line above the confirm prompt.
		 */
		public String getDigitConfirm(String sNumberStr)
		{
			return String.format("%s\n%s",sNumberStr,loadString("IDS_CONFIRM_DIGIT_DIAL"));
		}

		
		/**
		 * Like the generic call prompt in getCallAtLocation, except that a blank line separates it
		 * from IDS_CONFIRM_OR_CANCEL.
		 */
		public String getHistoryCall(String sContactName)
		{
			return String.format("%s %s %s\n\n%s",loadString("IDS_CALL_F"),sContactName,
					loadString("IDS_CALL_B"),loadString("IDS_CONFIRM_OR_CANCEL"));
		}

		
		public String getMP3Next()
		{
			return loadString("IDS_NEXT");
		}

		
		public String getMP3Pause()
		{
			return loadString("IDS_PAUSE");
		}

		
		public String getMP3Previous()
		{
			return loadString("IDS_PREVIOUS");
		}

		
		public String getMP3Resume()
		{
			return loadString("IDS_RESUME");
		}

		
		/**
		 * Joins the two parts with no space and no contact name, because there is no history entry
		 * to name.
		 */
		public String getNoHistoryCall()
		{
			return String.format("%s%s",loadString("IDS_NO_NUM_F"), loadString("IDS_NO_NUM_B"));
		}

		
		public String getNoMusic()
		{
			return loadString("IDS_2NDCEN_NOMUSIC");
		}

		
		/**
		 * The contact name sits between the front and back parts, separated by single spaces.
		 */
		public String getNoPhones(String sContactName)
		{
			return String.format("%s %s %s",loadString("IDS_NO_NUM_F"),
					sContactName,loadString("IDS_NO_NUM_B"));
		}

		
		public String getPlayMusic()
		{
			return loadString("IDS_PLAY_MUSIC");
		}

		
		/**
		 * The overload with an argument wraps a media type or name; the no-argument form returns
		 * the plain IDS_PLAY_MUSIC text.
		 */
		public String getPlayMusic(String sDisplayName)
		{
			return String.format("%s %s %s",loadString("IDS_PLAY_F"),
					sDisplayName, loadString("IDS_PLAY_B"));
		}

		
		public String getStartApplication(String sDisplayName)
		{
			return String.format("%s %s %s",loadString("IDS_EXECUTE_F"),
					sDisplayName, loadString("IDS_EXECUTE_B"));
		}

		
		public String getTimeNow(String sDisplayName)
		{
			return String.format("%s %s %s",loadString("IDS_TIMENOW_F"),
					sDisplayName,loadString("IDS_TIMENOW_B"));
		}
	}

	/**
	 * Owns the nine widgets of the main layout and switches among screens. Every show method
	 * except showGreeting sets the visibility of all nine, and showGreeting does the same through
	 * showMajorTxt, so no widget keeps a stale state between screens. It also turns list taps and
	 * the restart button into broadcasts to the service.
	 */
	protected class UiPack implements View.OnClickListener, AdapterView.OnItemClickListener
	{
		// Widget of this view
		private ImageButton m_oBtn_Restart = null;

		private ProgressBar m_oProg = null;

		private ListView m_oLst_Find = null;

		private ListView m_oLst_Nbest = null;

		private ListView m_oLst_Loc = null;

		private ListView m_oLst_Dig = null;

		private FmtTextView m_oTxt_Main = null;

		private TextView m_oTxt_Msg = null;

		private ScrollView m_oScrol_Main = null;

		/**
		 * Tints the progress drawable red for loud input; MULTIPLY keeps the drawable's shading.
		 */
		private ColorFilter m_oCfLoud_Prog = new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY);

		/**
		 * Dark gray tint used for silence.
		 */
		private ColorFilter m_oCfSilence_Prog = new PorterDuffColorFilter(0xff444444, PorterDuff.Mode.MULTIPLY);

		/**
		 * Set to 90% of the progress maximum; restart clicks are ignored once progress reaches it.
		 * While it is still 0, before any maximum arrives, a visible bar always meets the
		 * condition, so clicks are ignored then too.
		 */
		private int m_iMaxRestartProg = 0;

		/**
		 * Must be constructed after setContentView, because every widget is looked up by id in the
		 * current layout.
		 */
		protected UiPack()
		{
			m_oBtn_Restart = (ImageButton) findViewById(R.id.BTN_RESTART);
			m_oLst_Find = (ListView) findViewById(R.id.LIST);
			m_oLst_Nbest = (ListView) findViewById(R.id.NBEST_LIST);
			m_oLst_Dig = (ListView) findViewById(R.id.DIGIT_LIST);
			m_oLst_Loc = (ListView) findViewById(R.id.MPHONE_LIST);
			m_oProg = (ProgressBar) findViewById(R.id.PROGRESS);
			m_oTxt_Main = (FmtTextView) findViewById(R.id.TEXT_COMMAND);
			m_oTxt_Msg = (TextView) findViewById(R.id.TEXT_MESSAGE);
			m_oScrol_Main = (ScrollView) findViewById(R.id.COMMAND_SCROLL);

			// ---------------------
			// Force the background of the listview to be transparent in the
			// case.
			// The other ListViews are the same situation.
			// ---------------------
			m_oLst_Find.setBackgroundColor(Color.TRANSPARENT);
			// Clearing the drawable as well as the color keeps no background behind the list
			// items.
			m_oLst_Find.setBackgroundDrawable(null);

			m_oLst_Nbest.setBackgroundColor(Color.TRANSPARENT);
			m_oLst_Nbest.setBackgroundDrawable(null);

			m_oLst_Loc.setBackgroundColor(Color.TRANSPARENT);
			m_oLst_Loc.setBackgroundDrawable(null);

			m_oLst_Dig.setBackgroundColor(Color.TRANSPARENT);
			m_oLst_Dig.setBackgroundDrawable(null);

			// This one object handles both the button click and the item clicks of all four lists,
			// telling them apart by view id.
			m_oBtn_Restart.setOnClickListener(this);
			m_oLst_Find.setOnItemClickListener(this);
			m_oLst_Nbest.setOnItemClickListener(this);
			m_oLst_Dig.setOnItemClickListener(this);
			m_oLst_Loc.setOnItemClickListener(this);
		}

		/**
		 * Restart request. Music is paused first so it does not play over the prompt, and
		 * recognition restarts unless the bar shows it is nearly finished.
		 */
		public void onClick(View view)
		{
			int iViewID = view.getId();

			if (iViewID == R.id.BTN_RESTART)
			{
				if (m_oMsc != null)
				{
					m_oMsc.pauseMusic();
				}

				// Example: maximum 200 sets the threshold to 180, so at progress 185 the click is
				// only logged.
				if (m_oProg.getVisibility() == View.VISIBLE
						&& m_oProg.getProgress() >= m_iMaxRestartProg)
				{
					Log
							.w("Skip \"Restart\" clicking, because recognizing almost to finished: %d / %d",
									m_oProg.getProgress(), m_oProg.getMax());
				}
				else
				{
					m_oServ.startRecogProc(true);
				}

				// if / else
			}
			else
			{
				Log.e("Unknown view: 0x%08x", iViewID);
			}
		}

		/**
		 * Sends the user's pick to the service, but only when mState matches what that list is
		 * showing. A tap in any other state is logged and dropped, so no broadcast goes out.
		 */
		public void onItemClick(AdapterView<?> oAdptView, View view, int iPos,
				long lId)
		{
			int iViewID = oAdptView.getId();
			String sAct = null;
			Bundle oParam = null;

			// In the find list, the row position is sent as SelectIndex with the FIND_CONTACT
			// action.
			if (iViewID == R.id.LIST)
			{
				if (mState == VCState.VC_STATE_LOOK_FOR_SPEECH)
				{
					sAct = "com.prilaren.cvc.FIND_CONTACT";
					oParam = new Bundle();

					oParam.putInt("com.prilaren.cvc.SelectIndex", iPos);
				}
				else
				{
					Log.w("Invalid state: %d", mState);
				}
			}
			else if (iViewID == R.id.NBEST_LIST)
			{
				// Arrays.binarySearch requires this array to be in ascending order of the VCState
				// values, so any state added here must keep that order. The same holds for the two
				// arrays below.
				int[] aiAvaState = { VCState.VC_STATE_CONFIRM_CALL_SPEECH, VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH,
						VCState.VC_STATE_CONFIRM_CALL_ASR, VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR,
						VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH, VCState.VC_STATE_CONFIRM_PLAY_SPEECH };

				// ---------------------------
				// If a list item clicked in this state, we send a intent to
				// service to mark it selected and notify the user is satisfied
				// with this result.
				// ---------------------------
				if (Arrays.binarySearch(aiAvaState, mState) >= 0)
				{
					sAct = "com.prilaren.cvc.SELECT_CONTACT";
					oParam = new Bundle();

					oParam.putInt("com.prilaren.cvc.SelectIndex", iPos);
				}
				else
				{
					Log.w("Invalid state: %d", mState);
				}

				// if (Arrays.binarySearch(aiAvaState, mState) >= 0)
			}
			else if (iViewID == R.id.DIGIT_LIST)
			{
				// Both digit-confirm states are accepted. showDigitConfirm forces mState to the
				// speech variant in any case.
				int[] aiAvaState = { VCState.VC_STATE_DIGIT_CONFIRM_SPEECH, VCState.VC_STATE_DIGIT_CONFIRM_ASR };

				// ---------------------------
				// If a list item clicked in this state, we send a intent to
				// service to mark it selected and notify the user is satisfied
				// with this result.
				// ---------------------------
				if (Arrays.binarySearch(aiAvaState, mState) >= 0)
				{
					sAct = "com.prilaren.cvc.SELECT_DIGIT";
					oParam = new Bundle();

					oParam.putInt("com.prilaren.cvc.SelectIndex", iPos);
				}
				else
				{
					Log.w("Invalid state: %d", mState);
				}

				// if (Arrays.binarySearch(aiAvaState, mState) >= 0)
			}
			else if (iViewID == R.id.MPHONE_LIST)
			{
				int[] aiAvaState = { VCState.VC_STATE_CONFIRM_CALL_SPEECH, VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH,
						VCState.VC_STATE_CONFIRM_CALL_ASR, VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR };

				if (Arrays.binarySearch(aiAvaState, mState) >= 0)
				{
					// For the phone list the view itself carries the phone id and number. The id,
					// not the row position, goes out as SelectIndex, along with PhoneNo.
					MPhoneView oPhvew = (MPhoneView) view;
					sAct = "com.prilaren.cvc.SELECT_PHONE";
					oParam = new Bundle();

					oParam.putInt("com.prilaren.cvc.SelectIndex", oPhvew.getPhoneId());
					oParam.putString("com.prilaren.cvc.PhoneNo", oPhvew.getNumber());
				}
				else
				{
					Log.w("Invalid state: %d", mState);
				}
			}
			else
			{
				Log.e("Unknown AdapterView: 0x%08x", iViewID);
			}

			// sAct stays null on every rejected or unknown path, so nothing is broadcast then.
			if (sAct != null)
			{
				Intent oIntent = new Intent(sAct);

				if (oParam != null)
				{
					oIntent.putExtras(oParam);
				}

				sendBroadcast(oIntent);
			}
		}

		/**
		 * Passes the music-availability flag to the formatted text view, which decides which
		 * marked items to show.
		 */
		protected void setHideableTxtShown(boolean bShow)
		{
			m_oTxt_Main.setShowHideableItem(bShow);
		}

		/**
		 * A maximum of 0 or less is logged and ignored, keeping both the old maximum and the old
		 * restart threshold.
		 */
		protected void setProgBarMaxVal(int iMax)
		{
			if (iMax <= 0)
			{
				Log.e("Invalid value: %d", iMax);
			}
			else
			{
				// Integer arithmetic truncates: a maximum of 15 gives 15 * 90 / 100 = 13.
				m_iMaxRestartProg = iMax * 90 / 100;

				m_oProg.setMax(iMax);
				m_oProg.invalidate();
			}

			// if / else
		}

		/**
		 * Updates the recognition progress bar. bAutoStepping chooses between adding iVal and
		 * setting it, and in the adding mode also tints the bar by iVolume.
		 */
		protected void setProgBarStep(int iVal, boolean bAutoStepping,
				int iVolume)
		{
			// Volume of 75 or more counts as loud; 0 or less counts as silence; anything between
			// leaves the bar untinted.
			final int HIGH_VOLUME = 75;
			final int SILENCE_VOLUME = 0;

			// Updates are dropped while the bar is hidden, so a screen without a bar never builds
			// up hidden progress.
			if (m_oProg.getVisibility() != View.VISIBLE)
			{
				Log.e("Progress bar not visible");
				return;
			}

			if (iVal < 0)
			{
				Log.e("Invalid value: %d", iVal);
				return;
			}

			// incrementProgressBy adds to the current value, while setProgress replaces it.
			if (bAutoStepping)
			{
				m_oProg.incrementProgressBy(iVal);
			}
			else
			{
				m_oProg.setProgress(iVal);
			}

			if (bAutoStepping)
			{
				ColorFilter oCf;

				if (iVolume >= HIGH_VOLUME)
				{
					oCf = m_oCfLoud_Prog;
				}
				else if (iVolume <= SILENCE_VOLUME)
				{
					// ---------------------------
					// The silence volume
					// ---------------------------
					oCf = m_oCfSilence_Prog;
				}
				else
				{
					oCf = null;
				}

				m_oProg.getProgressDrawable().setColorFilter(oCf);
			}
			else
			{
				// An absolute position always clears any tint left over from an earlier increment.
				m_oProg.getProgressDrawable().setColorFilter(null);
			}

			m_oProg.invalidate();
		}

		/**
		 * Plain message screen for call history, with no progress bar and no restart button.
		 */
		protected void showCallHistory()
		{
			m_oTxt_Main.setVisibility(View.GONE);
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility(View.GONE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility(View.GONE);
			m_oBtn_Restart.setVisibility(View.GONE);
			m_oTxt_Msg.setText(m_oIni.getCallHistory());
		}

		/**
		 * A null name means there is nothing to call back: the no-history text is shown and the
		 * progress bar is hidden. A name shows the call prompt with the bar visible.
		 */
		protected void showCallHistoryCall(String sContactName)
		{
			m_oTxt_Main.setVisibility(View.GONE);
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility(View.GONE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility((sContactName == null) ? View.GONE
					: View.VISIBLE);
			m_oBtn_Restart.setVisibility(View.GONE);
			m_oTxt_Msg
					.setText((sContactName != null) ? m_oIni
							.getHistoryCall(sContactName) : m_oIni
							.getNoHistoryCall());
		}

		/**
		 * Builds the confirm-call screen. The flag bits in iPhoneType choose the message, and the
		 * contacts array chooses an optional list: several contacts give an n-best list, while one
		 * contact with several numbers gives a phone list.
		 */
		protected void showConfirmCallSpeech(int iPhoneType,
				String sContactName, Parcelable[] aoContact)
		{
			String sMsg = null;
			NBestListAdapter oAdpt = null;
			MultiPhoneAdapter oMpAdpt = null;
			boolean bShowProg = true;
			boolean bShowRes = false;

			// The restart button appears whenever at least one contact came with the state,
			// whatever message is chosen.
			bShowRes = aoContact != null && aoContact.length > 0;

			VCContact oCont = null;

			if (aoContact != null && aoContact.length >= 1)
			{
				oCont = (VCContact) aoContact[0];
			}

			// The flags are tested in priority order: no phones, then no location, then one
			// location, then several. Only the first bit that is set decides the message.
			if ((iPhoneType & VCMessage.MSG_CALL_SPEECH_NO_PHONES) != 0)
			{
				// -------------------
				// No any phone number to use
				// -------------------
				bShowProg = false;
				sMsg = m_oIni.getNoPhones(sContactName);
			}

			else if ((iPhoneType & VCMessage.MSG_CALL_SPEECH_NO_LOCATION) != 0)
			{
				// -------------------
				// There is no specified number on requested location.
				// -------------------
				bShowProg = false;
				// Masking strips the flag bits and leaves the phone-type bits that the VCIni
				// builders compare against PhoneType.
				sMsg = m_oIni.getCallNoLocation(sContactName, iPhoneType
						& VCMessage.MSG_CALL_SPEECH_PHONETYPE_MASK);
			}

			else if ((iPhoneType & VCMessage.MSG_CALL_SPEECH_AT_LOCATION) != 0)
			{
				// -------------------
				// There are legal number on requested location and that number
				// may be only one.
				// -------------------
				sMsg = m_oIni.getCallAtLocation(sContactName, iPhoneType
						& VCMessage.MSG_CALL_SPEECH_PHONETYPE_MASK);
			}

			else if ((iPhoneType & VCMessage.MSG_CALL_SPEECH_AT_LOCATIONS) != 0)
			{
				// -------------------
				// We have more than one phone number to use.
				// -------------------
				sMsg = m_oIni.getCallLocations(sContactName, iPhoneType
						& VCMessage.MSG_CALL_SPEECH_PHONETYPE_MASK, oCont);
			}
			else
			{
				Log.e("Invalid state: %d", iPhoneType);
			}
			// if / else if / else if / else

			if (aoContact != null && aoContact.length > 1)
			{
				// More than one contact fills the n-best list in the service's order, and the bar
				// is forced visible even after a no-phone message.
				oAdpt = new NBestListAdapter(VoiceCommanderActivity.this);

				for (Parcelable oParc : aoContact)
				{
					oAdpt.addItem((VCContact) oParc);
				}

				bShowProg = true;
			}
			else if (aoContact != null && aoContact.length == 1 && oCont != null)
			{
				// With a single contact, the phone list appears only when it has more than one
				// number; one number shows just the text.
				int iLen = oCont.getPhoneCount();

				if (iLen > 1)
				{
					oMpAdpt = new MultiPhoneAdapter(VoiceCommanderActivity.this);

					for (int i = 0; i < iLen; ++i)
					{
						oMpAdpt.addItem(oCont.getPhone(i));
					}

					bShowProg = true;
				}
			}
			// if / else if

			m_oTxt_Main.setVisibility(View.GONE);
			// The n-best list and the phone list are never both shown, because only one of the two
			// adapters can be non-null.
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility((oAdpt != null) ? View.VISIBLE
					: View.GONE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility((oMpAdpt != null) ? View.VISIBLE
					: View.GONE);
			m_oProg.setVisibility(bShowProg ? View.VISIBLE : View.GONE);
			m_oBtn_Restart.setVisibility((bShowRes) ? View.VISIBLE : View.GONE);
			m_oTxt_Msg.setText(sMsg);

			if (oAdpt != null)
			{
				// Focus and selection go to the first row so a trackball or d-pad can pick an
				// entry at once.
				m_oLst_Nbest.setAdapter(oAdpt);
				m_oLst_Nbest.setFocusableInTouchMode(true);
				m_oLst_Nbest.requestFocus();
				m_oLst_Nbest.setItemsCanFocus(true);
				m_oLst_Nbest.setSelection(0);

				// The hint toast appears only with the n-best list, not with the phone list.
				Toast.makeText(VoiceCommanderActivity.this,
						m_oIni.loadString("IDS_MSG_NBEST_HINT"),
						Toast.LENGTH_LONG).show();
			}
			else if (oMpAdpt != null)
			{
				m_oLst_Loc.setAdapter(oMpAdpt);
				m_oLst_Loc.setFocusableInTouchMode(true);
				m_oLst_Loc.requestFocus();
				m_oLst_Loc.setItemsCanFocus(true);
				m_oLst_Loc.setSelection(0);
			}
			// if (oAdpt != null) else if (oMpAdpt != null)
		}

		/**
		 * Lists candidate applications for confirmation by wrapping each ApplicationInfo in a
		 * VCContact. The array must hold ApplicationInfo objects, because each entry is cast to
		 * that type.
		 */
		protected void showConfirmExecuteApSpeech(String sResult,
				Parcelable[] aoResArg)
		{
			NBestPhotoListAdapter oAdpt = new NBestPhotoListAdapter(
					VoiceCommanderActivity.this, NBestPhotoListAdapter.TYPE_APP);

			// A null array is treated as empty, which still shows an empty list and the message.
			int iLen = aoResArg != null ? aoResArg.length : 0;

			for (int i = 0; i < iLen; ++i)
			{
				ApplicationInfo oAi = (ApplicationInfo) aoResArg[i];
				StringBuffer sb = new StringBuffer();
				// The name packs three length chars and then the name, package and class strings.
				// Example: name "Mail", package "a.b", no class gives chars 4, 3, 0 followed by
				// "Maila.b", so a reader can split the text by those lengths.
				VCContact oContact = new VCContact();

				// Encode the three name lengths as chars, followed by the names themselves
				oContact.setName(sb.append(
						(char) ((oAi.name != null) ? oAi.name.length() : 0))
						.append(
								(char) ((oAi.packageName != null) ? oAi.packageName
										.length() : 0)).append(
								(char) ((oAi.className != null) ? oAi.className
										.length() : 0)).append(
								(oAi.name != null) ? oAi.name : "").append(
								(oAi.packageName != null) ? oAi.packageName
										: "").append(
								(oAi.className != null) ? oAi.className : "")
						.toString());
				
				// -1 is stored as the request phone type for application entries, unlike the music
				// entries built below.
				oContact.setRequestPhoneType(-1);
				oAdpt.addItem(oContact);
			}

			m_oTxt_Main.setVisibility(View.GONE);
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility(View.VISIBLE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility(View.GONE);
			m_oBtn_Restart.setVisibility(View.GONE);
			m_oTxt_Msg.setText(sResult);

			m_oLst_Nbest.setAdapter(oAdpt);
			m_oLst_Nbest.setFocusableInTouchMode(true);
			m_oLst_Nbest.requestFocus();
			m_oLst_Nbest.setItemsCanFocus(true);
			m_oLst_Nbest.setSelection(0);
		}

		/**
		 * Lists candidate media items. Each name is paired with the state at the same index, and
		 * the header text wraps sMediaType.
		 */
		protected void showConfirmPlaySpeech(String sMediaType,
				String[] asMediaName, int[] aiPhoneState)
		{
			NBestPhotoListAdapter oAdpt = new NBestPhotoListAdapter(VoiceCommanderActivity.this, NBestPhotoListAdapter.TYPE_MUSIC);

			int iNameLen = asMediaName != null ? asMediaName.length : 0;
			int iPhoneStateLen = aiPhoneState != null ? aiPhoneState.length : 0;
			// Pairs are cut to the shorter array: 3 names and 2 states give 2 rows, and a null
			// array gives none.
			int iLen = Math.min(iNameLen, iPhoneStateLen);

			for (int i = 0; i < iLen; ++i)
			{
				VCContact oContact = new VCContact();

				oContact.setName(asMediaName[i]);
				oContact.setRequestPhoneType(aiPhoneState[i]);
				oAdpt.addItem(oContact);
			}

			m_oTxt_Main.setVisibility(View.GONE);
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility(View.VISIBLE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility(View.GONE);
			m_oBtn_Restart.setVisibility(View.GONE);
			m_oTxt_Msg.setText(m_oIni.getPlayMusic(sMediaType));

			m_oLst_Nbest.setAdapter(oAdpt);
			m_oLst_Nbest.setFocusableInTouchMode(true);
			m_oLst_Nbest.requestFocus();
			m_oLst_Nbest.setItemsCanFocus(true);
			m_oLst_Nbest.setSelection(0);
		}

		/**
		 * Shows matches for a find-contact request. A row tap later sends FIND_CONTACT with the
		 * row position, which onItemClick accepts only in the look-for state.
		 */
		protected void showContactList(Parcelable[] aoContact)
		{
			FindContactListAdapter oAdpt = new FindContactListAdapter(
					VoiceCommanderActivity.this);

			int iLen = aoContact != null ? aoContact.length
					: 0;

			for (int i = 0; i < iLen; ++i)
			{
				oAdpt.addItem((VCContact) aoContact[i]);
			}

			m_oTxt_Main.setVisibility(View.GONE);
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.VISIBLE);
			m_oLst_Nbest.setVisibility(View.GONE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility(View.GONE);
			// Restart stays available here, unlike the other list screens, so the user can speak
			// the search again.
			m_oBtn_Restart.setVisibility(View.VISIBLE);
			m_oTxt_Msg.setText(m_oIni.loadString("IDS_SELECT"));

			m_oLst_Find.setAdapter(oAdpt);
			m_oLst_Find.setFocusableInTouchMode(true);
			m_oLst_Find.requestFocus();
			m_oLst_Find.setItemsCanFocus(true);
			m_oLst_Find.setSelection(0);
		}

		/**
		 * Shows the recognized digits for confirmation. An alternatives list appears only when
		 * more than one number came back.
		 */
		protected void showDigitConfirm(String sMajorTxt,
				Parcelable[] aoNumberList)
		{
			// A single number, an empty array or null all mean no alternatives, so the adapter
			// stays null and the digit list stays hidden.
			boolean bIsExistsAlter = aoNumberList != null && aoNumberList.length > 1;
			DigitNBestListAdapter oDnAdpt = bIsExistsAlter ? new DigitNBestListAdapter(
					VoiceCommanderActivity.this)
					: null;

			// mState is overwritten with the speech variant even when the service reported the ASR
			// variant. Both are in onItemClick's digit list of accepted states, so taps are still
			// accepted.
			mState = VCState.VC_STATE_DIGIT_CONFIRM_SPEECH;

			if (bIsExistsAlter)
			{
				for (Parcelable oPobj : aoNumberList)
				{
					oDnAdpt.addItem((VCPhoneNumber) oPobj);
				}
			}
			// if (bIsExistsAlter)

			m_oTxt_Main.setVisibility(View.GONE);
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility(View.GONE);
			m_oLst_Dig.setVisibility(bIsExistsAlter ? View.VISIBLE : View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility(View.VISIBLE);
			m_oBtn_Restart.setVisibility(View.VISIBLE);
			m_oTxt_Msg.setText(m_oIni.getDigitConfirm(sMajorTxt));

			if (bIsExistsAlter)
			{
				m_oLst_Dig.setAdapter(oDnAdpt);
				m_oLst_Dig.setFocusableInTouchMode(true);
				m_oLst_Dig.requestFocus();
				m_oLst_Dig.setItemsCanFocus(true);
				m_oLst_Dig.setSelection(0);

				Toast.makeText(VoiceCommanderActivity.this,
						m_oIni.loadString("IDS_MSG_NBEST_HINT"),
						Toast.LENGTH_LONG).show();
			}
			// if (bIsExistsAlter)
		}

		/**
		 * Prompts for a spoken number and lists the allowed lengths, or the no-limit text when
		 * getDigitLengthLimit returns null.
		 */
		protected void showDigitRecog()
		{
			byte[] abLegLen = m_oIni.getDigitLengthLimit();
			StringBuffer sMsg = new StringBuffer(m_oIni.loadString("IDS_SAY_NUMBER"));

			sMsg.append("\n");
			sMsg.append(m_oIni.loadString("IDS_VALID_DIGIT_NUMBER"));

			if (abLegLen != null && abLegLen.length > 0)
			{
				final int SUBLEN = abLegLen.length;

				for (int i = 0; i < SUBLEN; ++i)
				{
					if (i > 0)
					{
						sMsg.append(", ");
					}

					// Each byte is appended as a decimal number; for example {7, 10} adds "7, 10"
					// after the valid-length label.
					sMsg.append(abLegLen[i]);
				}
			}
			else
			{
				sMsg.append(m_oIni.loadString("IDS_NO_LENGTH_LIMIT"));
			}

			// if(abLegLen != null && abLegLen.length > 0) else

			m_oTxt_Main.setVisibility(View.GONE);
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility(View.GONE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility(View.VISIBLE);
			m_oBtn_Restart.setVisibility(View.VISIBLE);
			m_oTxt_Msg.setText(sMsg);
		}

		/**
		 * Called on every resume and for greeting-type states. The fixed fallback text covers a
		 * missing IDS_MAIN prompt, and the title changes only when IDS_APP_TITLE is present.
		 */
		protected void showGreeting()
		{
			String sTitle = m_oIni.loadString("IDS_APP_TITLE");
			String sMsg = m_oIni.loadString("IDS_MAIN");

			showMajorTxt((sMsg != null && sMsg.length() > 0) ? sMsg : "Initiating");

			if (sTitle != null && sTitle.length() > 0)
			{
				setTitle(sTitle);
			}
		}

		/**
		 * Main listening screen: scrolling formatted text, a bar reset to 0 for a new recognition
		 * pass, and the restart button.
		 */
		protected void showMajorTxt(String sText)
		{
			m_oTxt_Main.setVisibility(View.VISIBLE);
			m_oScrol_Main.setVisibility(View.VISIBLE);
			m_oTxt_Msg.setVisibility(View.GONE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility(View.GONE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility(View.VISIBLE);
			m_oProg.setProgress(0);
			m_oBtn_Restart.setVisibility(View.VISIBLE);

			if (sText != null)
			{
				m_oTxt_Main.setFormateText(sText);
			}

			// The hidden message view gets a single space, so stale text is not kept behind the
			// scenes.
			m_oTxt_Msg.setText(" ");
		}

		/**
		 * Music feedback screen. An empty library takes priority over the state; a state outside
		 * the five music cases leaves the message null.
		 */
		protected void showMusicText(int iState, boolean bIsEmpty)
		{
			String sMsg = null;

			if (bIsEmpty)
			{
				sMsg = m_oIni.getNoMusic();
			}
			else
			{
				switch (iState)
				{
				case VCState.VC_STATE_PLAY_MUSIC :
					sMsg = m_oIni.getPlayMusic();
					break;

				case VCState.VC_STATE_MP3_PAUSE :
					sMsg = m_oIni.getMP3Pause();
					break;

				case VCState.VC_STATE_MP3_RESUME :
					sMsg = m_oIni.getMP3Resume();
					break;

				case VCState.VC_STATE_MP3_PREVIOUS :
					sMsg = m_oIni.getMP3Previous();
					break;

				case VCState.VC_STATE_MP3_NEXT :
					sMsg = m_oIni.getMP3Next();
					break;

				default :
					break;
				}

				// switch (iState)
			}

			// if (bIsEmpty) else

			m_oTxt_Main.setVisibility(View.GONE);
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility(View.GONE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility(View.GONE);
			m_oBtn_Restart.setVisibility(View.GONE);
			m_oTxt_Msg.setText(sMsg);
		}

		/**
		 * Shows the time string from the service inside the time prompt, with no controls.
		 */
		protected void showTimeNow(String sTimeMsg)
		{
			m_oTxt_Main.setVisibility(View.GONE);
			m_oScrol_Main.setVisibility(View.GONE);
			m_oTxt_Msg.setVisibility(View.VISIBLE);
			m_oLst_Find.setVisibility(View.GONE);
			m_oLst_Nbest.setVisibility(View.GONE);
			m_oLst_Dig.setVisibility(View.GONE);
			m_oLst_Loc.setVisibility(View.GONE);
			m_oProg.setVisibility(View.GONE);
			m_oBtn_Restart.setVisibility(View.GONE);
			m_oTxt_Msg.setText(m_oIni.getTimeNow(sTimeMsg));
		}
	}

	/**
	 * Page codes also serve as request codes for startActivityForResult, so onActivityResult knows
	 * exactly these three.
	 */
	private static final int PAGE_ABOUT = 1;

	private static final int PAGE_HELP = 2;

	private static final int PAGE_SET = 3;

	/**
	 * Lifecycle markers. m_iTrack only rises through Math.max until onPause resets it: after
	 * onCreate it is 4, and onStart and onResume keep it at 4. After a pause, onStart sets 2 and
	 * onResume keeps 2.
	 */
	private static final int TRACK_NONE = 0;

	private static final int TRACK_ONCREATE = 4;

	private static final int TRACK_ONRESUME = 1;

	private static final int TRACK_ONSTART = 2;
	/**
	 * Static so other classes can query it through isMusicServAvailable; each onResume that
	 * creates a music agent refreshes it.
	 */
	private static boolean m_bMscServ = false;
	/**
	 * True from onCreate until the end of onDestroy; isAlive reports it.
	 */
	private static boolean mbIsExist = false;
	private CvcHandler mHandler = new CvcHandler();
	/**
	 * Null until onCreate takes the idle-phone path. Finishing inside onCreate skips onResume and
	 * onPause, so acquire and release never see null.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private ServAgent m_oServ = null;
	private HopperAgent m_oHopper = null;
	private VCIni m_oIni = new VCIni();
	private MscAgent m_oMsc = null;
	private UiPack m_oUiPkg = null;
	private ProgressDialog mProgressDialog = null;

	/**
	 * Last state broadcast by the service. Item clicks and menu preparation check against it.
	 */
	private int mState = VCState.VC_STATE_GREETING;

	/**
	 * True only between the end of onResume and onPause. It gates the initializing spinner so that
	 * state broadcasts arriving while not visible show no dialog.
	 */
	private boolean mReallyStart = false;

	/**
	 * Set when Settings is launched so the following onPause keeps the music agent. onPause clears
	 * it again.
	 */
	private boolean mbStartSetting = false;

	/**
	 * True between onResume and onPause; onNewIntent uses it to finish when a voice-command intent
	 * arrives while the screen is showing.
	 */
	private boolean m_bIsShown = false;

	private int m_iTrack = TRACK_NONE;

	/**
	 * Cleared by error code 105; while false, every onPause asks the service to exit.
	 */
	private boolean m_bGoogleLicensingOk = true;

	/**
	 * Safe to call repeatedly. The reference is cleared so that the next START or INIT state can
	 * create a new dialog.
	 */
	private void dismissProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public static boolean isAlive()
	{
		return mbIsExist;
	}

	public static boolean isMusicServAvailable()
	{
		return m_bMscServ;
	}

	/**
	 * Opens About, Help or Settings with the page code as request code; an unknown code is only
	 * logged.
	 */
	private void launchSubPage(int iPageCode)
	{
		// So this function is only used to open "sub" pages.
		Intent oIntent = null;

		switch (iPageCode)
		{
		case PAGE_ABOUT :
			oIntent = new Intent(this, About.class);
			break;

		case PAGE_HELP :
			oIntent = new Intent();
			// Help is addressed by a class name within this package rather than a class literal.
			oIntent.setClassName(this.getPackageName(),
					"com.prilaren.cvc.CVCHelp");
			break;

		case PAGE_SET :
			oIntent = new Intent(this, VocabSetting.class);
			// Marks that the pause about to happen is for Settings, so onPause keeps m_oMsc.
			mbStartSetting = true;
			break;

		default :
			Log.e("Invalid page code: %d", iPageCode);
			break;
		}

		// switch (iPageCode)

		if (oIntent != null)
		{
			startActivityForResult(oIntent, iPageCode);
		}
	}

	/**
	 * Short form with no title and no click listener; the title falls back as described below.
	 */
	private void showAlert(String sMsg, int iIcn)
	{
		this.showAlert(null, sMsg, iIcn, null);
	}

	/**
	 * Builds a one-button alert. An empty title becomes the activity's local class name, and an
	 * empty IDS_OK becomes the platform OK string.
	 */
	private void showAlert(String sTitle, String sMsg, int iIcn,
			OnClickListener oListn)
	{
		AlertDialog.Builder oBldr = new Builder(this);
		String sText = m_oIni.loadString("IDS_OK");
		String sAlrTitle = null;

		oBldr.setMessage(sMsg);

		// ----------------------------------------
		// If title null to use the activity title.
		// ----------------------------------------
		sAlrTitle = (sTitle != null && sTitle.length() > 0) ? sTitle
				: this.getLocalClassName();
		oBldr.setTitle(sAlrTitle);

		oBldr.setPositiveButton((sText != null && sText.length() > 0) ? sText
				: this.getString(android.R.string.ok), oListn);
		oBldr.setIcon(iIcn);
		oBldr.show();
	}

	/**
	 * Licensing failure dialog. OK and cancel both broadcast KILL_SERV, and onPause sends it again
	 * while the licensing flag is false.
	 */
	private void showGoogleLicensingFailMsg()
	{
		DialogInterface.OnCancelListener oLiCancel = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				Intent sendIntet = new Intent("com.prilaren.cvc.KILL_SERV");
				sendBroadcast(sendIntet);
			}
		};

		OnClickListener oLiOk = new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent sendIntet = new Intent("com.prilaren.cvc.KILL_SERV");
				sendBroadcast(sendIntet);
			}
		};

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.app_name));
		alert.setIcon(R.drawable.error);
		alert.setMessage("Google Market Licensing Check Error! Please buy the Sample Speech Assistant on market.");
		alert.setPositiveButton(android.R.string.ok, oLiOk);
		alert.setOnCancelListener(oLiCancel);
		alert.show();
	}


	/**
	 * Trial dialog whose days count from the last-modified time of the installed package file,
	 * with a limit of 15 days. oListn handles OK, which is offered only while time remains.
	 */
	private void showTrialMsg(OnClickListener oListn)
	{
		// Milliseconds; the arithmetic below stays in range, since 15 * 24 * 3600 * 1000 =
		// 1,296,000,000 fits in an int.
		long lLastModified = new File(this.getPackageResourcePath())
				.lastModified();

		// ---------------------------------
		// 15 days
		// ---------------------------------
		long lTrialDay = lLastModified + 15 * 24 * 3600 * 1000
				- System.currentTimeMillis();

		String sMsg = null;

		// More than a day left shows rounded days: 3.5 days remaining gives 4. Between 0 and 1 day
		// uses the today text, and less than 0 the over text.
		if (lTrialDay > 24 * 3600 * 1000)
		{
			sMsg = String.format(
					m_oIni.loadString("IDS_TRIAL_MSG"),
					Math.round((double) lTrialDay / (24 * 3600 * 1000)));
		}
		else if (lTrialDay >= 0)
		{
			sMsg = m_oIni.loadString("IDS_TRIAL_MSG_TODAY");
		}
		else
		{
			sMsg = m_oIni.loadString("IDS_TRIAL_MSG_OVER");
		}

		String sTitle = getString(R.string.app_name);
		String sBuy = m_oIni.loadString("IDS_TRIAL_BUY");

		AlertDialog.Builder oBldr = new Builder(this);

		// Dismissing the dialog without a button finishes the activity.
		OnCancelListener oCnsl = new OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				VoiceCommanderActivity.this.finish();
			}
		};

		OnClickListener oBtnListn = new OnClickListener()
		{
			public void onClick(DialogInterface oDlg, int iWhich)
			{
				// The negative button, labelled with IDS_TRIAL_BUY, opens a non-cancelable
				// uninstall notice. Its OK button reuses this listener with a positive code, so it
				// takes the else branch.
				if (iWhich == DialogInterface.BUTTON_NEGATIVE)
				{
					Builder oBldr = new Builder(VoiceCommanderActivity.this);

					oBldr.setTitle(getString(R.string.app_name));
					oBldr.setMessage(m_oIni.loadString("IDS_TRIAL_UNINSTALL"));
					oBldr.setPositiveButton(android.R.string.ok, this);
					oBldr.setIcon(android.R.drawable.ic_dialog_alert);
					oBldr.setCancelable(false);
					oBldr.show();
				}
				else
				{
					try
					{
						// Opens the IDS_TRIAL_BUY_URL address in any app that can view it; when
						// none can, the failure is only logged.
						Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(m_oIni.loadString("IDS_TRIAL_BUY_URL")));

						startActivity(oIntent);
					}
					catch (ActivityNotFoundException e)
					{
						Log.d("can't open Activity: " + e.toString());
					}

					// The activity finishes whether or not the viewer opened.
					VoiceCommanderActivity.this.finish();
				}

				// if (iWhich == DialogInterface.BUTTON_NEGATIVE) else
			}
		};

		oBldr.setTitle(sTitle);
		oBldr.setMessage(sMsg);

		if (lTrialDay >= 0)
		{
			// Once the trial is over, no OK button is offered, leaving only the negative button or
			// a cancel, and both finish the activity.
			oBldr.setPositiveButton(android.R.string.ok, oListn);
		}

		oBldr.setNegativeButton(sBuy, oBtnListn);
		oBldr.setIcon(android.R.drawable.ic_dialog_alert);
		oBldr.setOnCancelListener(oCnsl);
		oBldr.show();
	}

	/**
	 * The sub-pages return nothing that is used; the switch only logs request codes it does not
	 * know.
	 */
	protected void onActivityResult(int iReqCode, int iResCode, Intent oData)
	{
		Log.i("onActivityResult()");

		switch (iReqCode)
		{
		case VoiceCommanderActivity.PAGE_ABOUT :
		case VoiceCommanderActivity.PAGE_HELP :
		case VoiceCommanderActivity.PAGE_SET :
			break;

		default :
			Log.e("Unknown code: %d, %d", iReqCode, iResCode);
			break;
		}

		// switch (iReqCode)

		super.onActivityResult(iReqCode, iResCode, oData);
	}

	/**
	 * Back keeps the activity alive in the background instead of finishing it.
	 */
	public void onBackPressed()
	{
		if (moveTaskToBack(true) != true)
		{
			Log.w("Move to back failed.");
		}
	}

	/**
	 * Sets up the window and receivers, then either leaves at once because a call is active, or
	 * prepares the wake lock and starts the service. Recognition itself begins in onResume.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Lets the screen appear over the keyguard, wake the display and stay on while the
		// activity is in front.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		mReallyStart = false;

		setIntent(getIntent());

		mbIsExist = true;
		// UiPack must come after setContentView, and ServAgent must come before the busy check,
		// because both branches call m_oServ.startServ.
		m_oUiPkg = new UiPack();
		m_oServ = new ServAgent();

		// ---------------------

		// If phone is ringing, or phone is in the call state , we finish
		// activity.
		TelephonyManager oTeleMngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// With a call ringing or active, the service is still started with false, but the activity
		// finishes. Finishing inside onCreate goes straight to onDestroy, so m_oHopper and
		// mWakeLock stay null.
		if (oTeleMngr.getCallState() != TelephonyManager.CALL_STATE_IDLE)
		{
			Log.i("Phone is in busy !!");

			Toast.makeText(this, m_oIni.loadString("IDS_PHONE_BUSY"),
					Toast.LENGTH_LONG).show();
			m_oServ.startServ(false);
			this.finish();
		}
		else
		{
			// The volume keys adjust the system stream while this screen is in front.
			setVolumeControlStream(AudioManager.STREAM_SYSTEM);

			PowerManager oPowMngr = (PowerManager) getSystemService(Context.POWER_SERVICE);

			// The lock wakes the screen on acquire and leaves it on a little after release; the
			// class name is its tag.
			mWakeLock = oPowMngr.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, getClass().getName());
			// Not reference-counted, so the single release in onPause frees it however often
			// onResume acquired it.
			mWakeLock.setReferenceCounted(false);

			m_oHopper = new HopperAgent();
			m_oServ.startServ(true);

			m_iTrack = TRACK_ONCREATE;
		}
	}

	/**
	 * Releases in reverse of setup. The null checks cover the busy-phone path, where m_oHopper was
	 * never created.
	 */
	protected void onDestroy()
	{
		if (m_oServ != null)
		{
			m_oServ.release();
			m_oServ = null;
		}

		if (m_oHopper != null)
		{
			m_oHopper.release();
			m_oHopper = null;
		}

		MscAgent.releaseInst(m_oMsc);

		m_oMsc = null;

		super.onDestroy();

		// Cleared after super.onDestroy, so isAlive stays true until teardown completes.
		mbIsExist = false;
	}

	/**
	 * When ToolKit.getOSVer() is below 200, back key-down is routed to onBackPressed by hand. The
	 * matching key-up is consumed in onKeyUp.
	 */
	public boolean onKeyDown(int iKeyCode, KeyEvent oEvt)
	{
		boolean bConsume = false;

		if (iKeyCode == KeyEvent.KEYCODE_BACK
				&& ToolKit.getOSVer() < 200)
		{
			this.onBackPressed();
		}
		else
		{
			bConsume = super.onKeyDown(iKeyCode, oEvt);
		}

		return bConsume;
	}

	/**
	 * Key-up handling: back is swallowed on the same OS versions, Search sends the task back and
	 * kills the process, and the S key opens Settings.
	 */
	public boolean onKeyUp(int iKeyCode, KeyEvent oEvt)
	{
		boolean bConsume = false;

		if (iKeyCode == KeyEvent.KEYCODE_BACK
				&& ToolKit.getOSVer() < 200)
		{
			// So here do nothing
			bConsume = true;
		}
		else if (iKeyCode == KeyEvent.KEYCODE_SEARCH)
		{
			// ---------------------------
			// Move to back, then kill the process shortly afterwards.
			// ---------------------------
			this.moveTaskToBack(false);
			// The 100 ms delay gives the move-to-back time to take effect before MSG_RESTART_PROC
			// kills the process.
			mHandler.sendMessageDelayed(mHandler
					.obtainMessage(CvcHandler.MSG_RESTART_PROC), 100);
			bConsume = true;
		}
		else if (iKeyCode == KeyEvent.KEYCODE_S)
		{
			this.launchSubPage(PAGE_SET);
			bConsume = true;
		}
		else
		{
			bConsume = super.onKeyUp(iKeyCode, oEvt);
		}

		return bConsume;
	}

	/**
	 * A VOICE_COMMAND intent arriving while the screen is shown closes it. Any other intent
	 * replaces the stored one.
	 */
	protected void onNewIntent(Intent oIntent)
	{
		if (m_bIsShown && Intent.ACTION_VOICE_COMMAND.equals(oIntent.getAction()))
		{
			Log.w("Close activity, because got VOICE_COMMAND intent");

			this.finish();
		}
		else
		{
			setIntent(oIntent);
			super.onNewIntent(oIntent);
		}
	}

	/**
	 * Always falls through to the superclass result after handling the known ids.
	 */
	public boolean onOptionsItemSelected(MenuItem oItem)
	{
		switch (oItem.getItemId())
		{
		case MainMenuID.MENU_ID_SETTINGS :
			this.launchSubPage(PAGE_SET);
			break;

		case MainMenuID.MENU_ID_HELP :
			this.launchSubPage(PAGE_HELP);
			break;

		case MainMenuID.MENU_ID_ABOUT :
			this.launchSubPage(PAGE_ABOUT);
			break;

		case MainMenuID.MENU_ID_EXIT :
			this.finish();
			break;
		}

		// switch (oItem.getItemId())

		return super.onOptionsItemSelected(oItem);
	}

	/**
	 * Stops recognition and undoes onResume in order: flags, the licensing kill, the music agent
	 * unless Settings opened, the ACTIVITY_OFF notice, the wake lock, the lifecycle marker and the
	 * spinner.
	 */
	protected void onPause()
	{
		m_bIsShown = false;

		// Stopping before mReallyStart is cleared means the service hears about the pause before
		// any more state broadcasts are handled.
		m_oServ.stopRecogProc();

		mReallyStart = false;

		if (!m_bGoogleLicensingOk)
		{
			Intent sendIntet = new Intent("com.prilaren.cvc.KILL_SERV");
			sendBroadcast(sendIntet);
		}

		// When Settings is opening, the music agent is kept so onResume only pauses music rather
		// than building a new agent.
		if (!mbStartSetting)
		{
			MscAgent.releaseInst(m_oMsc);
			m_oMsc = null;
		}

		// ----------------------
		// We notify the CVCService that the activity is gone.
		// ----------------------
		sendBroadcast(new Intent("com.prilaren.cvc.ACTIVITY_OFF"));

		mbStartSetting = false;
		mWakeLock.release();

		m_iTrack = TRACK_NONE;
		dismissProgressDialog();

		super.onPause();
	}

	/**
	 * Redraws the greeting after every resume, so the screen never reopens on a stale list or
	 * prompt.
	 */
	protected void onPostResume()
	{
		super.onPostResume();

		m_oUiPkg.showGreeting();
	}

	/**
	 * Builds the menu only in the greeting and say-again states; in any other state the menu is
	 * left as it was. It returns true in every case, so the menu can always open.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (mState == VCState.VC_STATE_GREETING || mState == VCState.VC_STATE_SAY_AGAIN)
		{
			menu.clear();
			menu.add(Menu.NONE, MainMenuID.MENU_ID_SETTINGS, Menu.NONE,
					m_oIni.loadString("IDS_SETTING"))
					.setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(Menu.NONE, MainMenuID.MENU_ID_HELP, Menu.NONE,
					m_oIni.loadString("IDS_HELP"))
					.setIcon(android.R.drawable.ic_menu_help);
            menu.add(Menu.NONE, MainMenuID.MENU_ID_ABOUT, Menu.NONE,
                    m_oIni.loadString("IDS_ABOUT"))
                    .setIcon(android.R.drawable.ic_menu_info_details);
			// Opening the menu stops recognition 250 ms later through the handler, so a spoken
			// command does not run under the menu.
			mHandler.sendMessageDelayed(mHandler
					.obtainMessage(CvcHandler.MSG_STOP_CVC), 250);
		}

		return true;
	}

	/**
	 * Repeats the busy-phone check when coming back from stopped, finishing instead of resuming
	 * during a call.
	 */
	protected void onRestart()
	{
		TelephonyManager oTeleMngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (oTeleMngr.getCallState() != TelephonyManager.CALL_STATE_IDLE)
		{
			Log.i("Phone is in busy !!");
			Toast.makeText(this, m_oIni.loadString("IDS_PHONE_BUSY"),
					Toast.LENGTH_LONG).show();
			this.finish();
		}

		super.onRestart();
	}

	/**
	 * Brings the screen back into use. It sets up or pauses music, notifies the service, takes the
	 * wake lock, and starts recognition last.
	 */
	protected void onResume()
	{
		m_bIsShown = true;
		super.onResume();

		// Raises the priority of the calling thread, which is the main thread, to the
		// urgent-display level.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

		// An existing agent is only paused; otherwise a new one is built and the support flag may
		// be set from the ini first.
		if (m_oMsc != null)
		{
			m_oMsc.pauseMusic();
		}
		else
		{
			if (!MscAgent.isMscFuncSup())
			{
				String sIsSupport = m_oIni.loadString("Main", "IDS_MSCFUNC_AVA");
				boolean bIsSupport = false;

				// Support is enabled by "1" or by "true" in any letter case under
				// Main/IDS_MSCFUNC_AVA; since loadString returns "" for a missing key, an absent
				// key leaves it off.
				if (sIsSupport != null
						&& ("1".equals(sIsSupport) || "true"
								.equalsIgnoreCase(sIsSupport)))
				{
					bIsSupport = true;
				}

				MscAgent.setMscFuncSup(bIsSupport);
			}

			// if (!MscAgent.isMscFuncSup())

			m_oMsc = MscAgent.createInst(this);
			// A null agent counts as no player, which also hides the formatted text's hideable
			// items.
			m_bMscServ = m_oMsc != null ? m_oMsc.isPlayerAvailable() : false;
			m_oUiPkg.setHideableTxtShown(m_bMscServ);
		}

		// if(m_oMsc != null) else
		sendBroadcast(new Intent("com.prilaren.cvc.ACTIVITY_ON"));

		// Math.max keeps a higher marker from onCreate or onStart; see the track constants.
		m_iTrack = Math.max(m_iTrack, TRACK_ONRESUME);

		mWakeLock.acquire();

		// Set just before recognition starts, so the INIT or START broadcast it triggers can show
		// the initializing spinner.
		mReallyStart = true;

		m_oServ.startRecogProc(true);
	}

	/**
	 * Records the start marker unless onCreate's higher marker is already set.
	 */
	protected void onStart()
	{
		m_iTrack = Math.max(m_iTrack, TRACK_ONSTART);

		super.onStart();
	}
}
