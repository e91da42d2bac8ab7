/*
 * Shows the database objects of one category (contacts, apps, or one of four music lists picked
 * from a spinner) and lets the user toggle each object's selection, hear its text through TTS, and
 * record, play or delete a voice tag for it. Lists are loaded from DatabaseMgr on first use and
 * cached per category. Recording runs through the AudioRecorder callback, which feeds two takes
 * into an 8 kHz Vsr trainer and, when supported, a 16 kHz one, then posts messages to
 * ActionHandler. The handler finishes training, GSM-encodes the first take and stores model ids
 * and audio. Every action works on the row in m_iIdx, so listeners must set it first.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvc.PlayStreamAudio;
import com.prilaren.cvc.R;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.GSMCodec;
import com.prilaren.engine.PlayStreamMgr;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.AudioRecorder;
import com.prilaren.utility.ChkTxtListTwoLineView;
import com.prilaren.utility.DBObjListAdapter;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.util.ArrayList;
import java.util.Collections;

public class VoiceTagPage extends Activity implements VocabSetting.OnDetermineTextReadable, ChkTxtListTwoLineView.OnItmChkBoxClickListener
{
	/**
	 * Points at the most recently created instance; onDestroy clears it only if it still points
	 * here, and ActionHandler uses it as the Toast context.
	 */
	public static VoiceTagPage m_oLastInst = null;

	/**
	 * Per-category caches filled by getCurrentTypeList. Null means not loaded yet; once loaded,
	 * this class never reloads a list.
	 */
	private ArrayList<DBObjectInfo> m_listCnt = null;
	private ArrayList<DBObjectInfo> m_listApp = null;
	private ArrayList<DBObjectInfo> m_listSongs = null;
	private ArrayList<DBObjectInfo> m_listAlbums = null;
	private ArrayList<DBObjectInfo> m_listArtists = null;
	private ArrayList<DBObjectInfo> m_listPlaylist = null;
	/**
	 * Adapter behind the list view. Its row positions are used as indices into the current cached
	 * list, so both must stay in the same order.
	 */
	private DBObjListAdapter m_listAdp = null;

	private ArrayAdapter<CharSequence> m_CateAdp = null;
	private SpinnerEx m_oSpin_Category = null;
	private ListView m_oList_VoiceTag = null;
	private TextView m_oTextView_Empty = null;
	private DatabaseMgr m_oDB = null;
	public static final int TYPE_CONTACT = 0;
	public static final int TYPE_APP = 1;
	public static final int TYPE_MUSIC = 2;
	/**
	 * Category read from the launching intent, one of the TYPE_ values; -1 until onCreate runs.
	 */
	private int m_iCat = -1;
	/**
	 * Row that context menu actions, checkbox toggles and the recorder work on; -1 means no valid
	 * row.
	 */
	private int m_iIdx = -1;
	private int m_iGroupIdx = -1;
	/**
	 * Restored from the saved state bundle and used by onResume and MSG_UI_SETSEL to bring back
	 * the spinner choice and the first visible row.
	 */
	private int m_iLastIdx_Category = 0;
	private int m_iLastIdx_VoiceTag = -1;
	/**
	 * True while a recorder dialog has been created and not removed; it guards dismissDialog and
	 * lets onCreateDialog drop a stale dialog.
	 */
	private boolean m_bHasDialog = false;
	private AudioRecorder m_oRec = null;
	private ActionHandler m_oAct = null;
	/**
	 * Counts callbacks that needed more samples in the current take; -1 makes the recorder
	 * callback ignore buffers, and more than NUM_CALLBACK_TIMEOUT ends the take with a timeout.
	 */
	private int mRecordingCount = -1;
	/**
	 * 0 during the first take and 1 during the second; passed to AddSyncTrainSample and decides
	 * whether samples are also stored in mWaveBuffer.
	 */
	private int mOrderTemplate = 0;
	/**
	 * 8 kHz samples of the first take, later GSM-encoded for playback. Allocated on the first
	 * buffer and dropped when the recorder is dismissed.
	 */
	private short[] mWaveBuffer = null;
	private int mWaveBufferIndex = 0;
	/**
	 * Set once in onCreate; while false, getCurrentTypeList returns no music lists.
	 */
	private boolean mIsSDCardReady = false;
	/********************************************************
	 * Definition of Action Code
	 ********************************************************/
	private final static int MENU_PLAY = 0;
	private final static int MENU_RECORD_VTAG = 1;
	private final static int MENU_PLAY_VTAG = 2;
	private final static int MENU_DELETE_VTAG = 3;
	private final static int MENU_SWITCH_SELECT = 4;
	private final static int MENU_SELECT_ALL = 5;
	private final static int MENU_UNSELECT_ALL = 6;

	private static final int MSG_REC_ABORT_TRAINING = 1;
	private static final int MSG_REC_START_SECOND = 2;
	private static final int MSG_REC_SUCCESS_TRAIN = 3;
	private static final int MSG_REC_SUCCESS_TRAIN2 = 4;
	private static final int MSG_REC_USER_BREAK = 5;
	private static final int MSG_REC_DISMISS_RECORDER = 6;
	private static final int MSG_REC_TIMEOUT = 7;
	private static final int MSG_UI_SETSEL = 8;
	/********************************************************
	 * Definition
	 ********************************************************/
	private static final String BUND_KEY_IDX_CATEGORY = "com.prilaren.VocabSetting.VoiceTagPage.Cate_idx";
	private static final String BUND_KEY_IDX_VOICETAG = "com.prilaren.VocabSetting.VoiceTagPage.VoTag_idx";
	private static final int ID_DIALOG_MUSIC_SPINNER = 1;

	private static final int MUSIC_TYPE_SONGS = 0;
	private static final int MUSIC_TYPE_ALBUMS = 1;
	private static final int MUSIC_TYPE_ARTISTS = 2;
	private static final int MUSIC_TYPE_PLAYLIST = 3;
	/********************************************************
	 * Definition of Recorder
	 ********************************************************/
	private final static int NUM_CALLBACK_TIMEOUT = 125;
	
	/**
	 * Capacity in 8 kHz samples for the first take, about 10.16 seconds at 8000 samples per
	 * second; each buffer is appended with System.arraycopy, so the take must fit.
	 */
	private static final int NUM_WAVE_BUFFER_SIZE = 81280;
	/********************************************************
	 * Action function
	 ********************************************************/
	private void createGenericPopupMenu (ContextMenu menu, DBObjectInfo dbobjInfo)
	{
		// The menu is rebuilt for the row in m_iIdx each time it opens.
		menu.clear();
		if (dbobjInfo != null)
		{
			String itmStr;
			String vtStr = VocabSetting.getStringFromStaticIni("IDS_RECORD_VTAG");
			menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, VocabSetting.getStringFromStaticIni("IDS_PLAY"))
				.setEnabled(VocabSetting.isStringReadable(dbobjInfo.command));
			if (vtStr != null && vtStr.length() > 0)
				menu.add(Menu.NONE, MENU_RECORD_VTAG, Menu.NONE, vtStr);
			// Playing or deleting a tag only makes sense once the object has one.
			if (dbobjInfo.trained)
			{
				menu.add(Menu.NONE, MENU_PLAY_VTAG, Menu.NONE, VocabSetting.getStringFromStaticIni("IDS_PLAY_VTAG"));
				menu.add(Menu.NONE, MENU_DELETE_VTAG, Menu.NONE, VocabSetting.getStringFromStaticIni("IDS_DELETE_VTAG"));
			}
			itmStr = VocabSetting.getStringFromStaticIni(dbobjInfo.selected ? "IDS_UNSELECT" : "IDS_SELECT");
			// The label flips between select and unselect; the item is enabled only when the
			// adapter marks the row checkable.
			menu.add(Menu.NONE, MENU_SWITCH_SELECT, Menu.NONE, itmStr).setEnabled(m_listAdp.getCheckable(m_iIdx));
		}
		else
			Log.e("DBObjectInfo is null");
	}
	
	/**
	 * Returns the current list's entry at m_iIdx. It returns null when no list is available, or
	 * when the index is out of range, which is also logged.
	 */
	private DBObjectInfo getCurrSelTagData ()
	{
		DBObjectInfo r = null;
		ArrayList<DBObjectInfo> tmpList = getCurrentTypeList();
		if (tmpList != null)
		{
			if (m_iIdx >= 0 && m_iIdx < tmpList.size())
				r = tmpList.get(m_iIdx);
			else
				Log.e("Invalid index: %d", m_iIdx);
		}
		return r;
	}
	
	/**
	 * @return Database object type of the current category
	 */
	private int getCurrentDBType ()
	{
		int r;
		// Maps the category, and for music the spinner position, to a DatabaseMgr type. For
		// example, music with spinner position 2 gives DB_OBJ_MUSIC_ARTIST; unknown values give
		// DB_OBJ_NONE.
		switch (m_iCat)
		{
			case TYPE_CONTACT:	{r = DatabaseMgr.DB_OBJ_PERSON;} break;
			case TYPE_APP:		{r = DatabaseMgr.DB_OBJ_APP;} break;
			case TYPE_MUSIC:
				{
					int musicCate = m_oSpin_Category.getSelectedItemPosition();
					switch (musicCate)
					{
						case MUSIC_TYPE_SONGS: {r = DatabaseMgr.DB_OBJ_MUSIC;} break;
						case MUSIC_TYPE_ALBUMS: {r = DatabaseMgr.DB_OBJ_MUSIC_ALBUM;} break;
						case MUSIC_TYPE_ARTISTS: {r = DatabaseMgr.DB_OBJ_MUSIC_ARTIST;} break;
						case MUSIC_TYPE_PLAYLIST: {r = DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST;} break;
						default: {r = DatabaseMgr.DB_OBJ_NONE;} break;
					}
				} break;
			default: {r = DatabaseMgr.DB_OBJ_NONE;} break;
		}
		return r;
	}
	
	/**
	 * Loads a category's list on first use and caches it. It returns null for music while storage
	 * is not ready, and for any category outside the switch. The spinner exists only on music
	 * pages, so only they reach the music branch.
	 */
	private ArrayList<DBObjectInfo> getCurrentTypeList ()
	{
		ArrayList<DBObjectInfo> r = null;
		switch (m_iCat)
		{
			case TYPE_APP: r = (m_listApp == null) ? (m_listApp = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_APP, false)) : m_listApp; break;
			case TYPE_CONTACT: r = (m_listCnt == null) ? (m_listCnt = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_PERSON, false)) : m_listCnt; break;
			case TYPE_MUSIC:
			{
				if (!mIsSDCardReady)
					r = null;
				else
				{
					int musicCate = m_oSpin_Category.getSelectedItemPosition();
                	switch (musicCate)
                	{
	                	case MUSIC_TYPE_SONGS: r = (m_listSongs == null) ? (m_listSongs = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_MUSIC, false)) : m_listSongs; break;
	                	case MUSIC_TYPE_ALBUMS: r = (m_listAlbums == null) ? (m_listAlbums = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_ALBUM, false)) : m_listAlbums; break;
	                	case MUSIC_TYPE_ARTISTS: r = (m_listArtists == null) ? (m_listArtists = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_ARTIST, false)) : m_listArtists; break;
	                	case MUSIC_TYPE_PLAYLIST: r = (m_listPlaylist == null) ? (m_listPlaylist = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, false)) : m_listPlaylist; break;
	                	default: r = null; break;
                	}
				}
			} break;
		}
		return r;
	}
	
	/**
	 * Gathers objects of all six types into one new list, passing true to getAllObject, while the
	 * page's own loads pass false. With trainedOnly set, untrained objects are skipped. A null
	 * DatabaseMgr yields an empty list, not null.
	 */
	private static ArrayList<DBObjectInfo> getData (DatabaseMgr dbMgr, boolean trainedOnly)
	{
		ArrayList<DBObjectInfo> outList = new ArrayList<DBObjectInfo>();
		int [] DB_TYPE_LIST = {DatabaseMgr.DB_OBJ_PERSON, DatabaseMgr.DB_OBJ_APP, DatabaseMgr.DB_OBJ_MUSIC, DatabaseMgr.DB_OBJ_MUSIC_ALBUM, DatabaseMgr.DB_OBJ_MUSIC_ARTIST, DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST};

		if (dbMgr == null)
			Log.e("[getData] Error: DatabaseMgr is null");
		else
		{
			for (int type : DB_TYPE_LIST)
			{
				ArrayList<DBObjectInfo> tmpList = dbMgr.getAllObject(type, true);
				if (tmpList != null)
				{
					for (DBObjectInfo dbObjInfo : tmpList)
						if (dbObjInfo.trained || !trainedOnly)
							outList.add(dbObjInfo);
				}
			}
		}
		return outList;
	}
	
	protected static ArrayList<DBObjectInfo> getTrainedTagDataList (Context ctx)
	{
		return getData(new DatabaseMgr(ctx), true);
	}
	
	/**
	 * Runs a menu action on row m_iIdx and does nothing while m_iIdx is negative. Unknown ids
	 * return false so the framework can handle them.
	 */
	private boolean onItemAction (int actItm)
	{
		boolean r = true;
		switch (actItm)
		{
			case MENU_PLAY:
				{
					if (m_iIdx >= 0)
					{
						DBObjectInfo dbObjInfo = getCurrSelTagData();
				   		// Speaks the command text through the shared stream player, replacing
				   		// anything queued.
				   		PlayStreamAudio pAudio = Utility.getPlayStreamAudio();
				   		pAudio.clearItems();
				   		pAudio.addTTSAudioItem(dbObjInfo.command, PlayStreamMgr.TTS_TYPE_NAME);
						pAudio.play(false, false);
					}
				} break;
			case MENU_RECORD_VTAG:
				{
					if (m_iIdx >= 0)
					{
						DBObjectInfo dbObjInfo = getCurrSelTagData();
						// Starts the first take: a count of 0 makes the callback accept buffers,
						// and template order 0 makes its first buffer allocate mWaveBuffer and
						// start the trainers.
						mRecordingCount = 0;
						mOrderTemplate = 0;
				   		m_oRec.setMessage("\"" + dbObjInfo.command + "\"\n" + VocabSetting.getStringFromStaticIni("IDS_FIRST_TAG"));
				   		m_oRec.setProgressMax(10.0F);
				   		// The dialog is shown before recording starts, so the recorder's messages
				   		// have somewhere to appear.
				   		showDialog(AudioRecorder.ID_DIALOG_VOICE_TAG);  // Recorder dialog
						m_oRec.startRecording(true);
					}
				} break;
				
			case MENU_PLAY_VTAG:
				{
					if (m_iIdx >= 0)
					{
						DBObjectInfo dbObjInfo = getCurrSelTagData();
						if (dbObjInfo.trained)
						{
							try
							{
								// Loads the stored GSM voice data into the object before it is
								// played; any exception is only logged.
								m_oDB.getObjectTrainedData(dbObjInfo, false);
								if (dbObjInfo.voiceData != null)
								{
									PlayStreamAudio pAudio = Utility.getPlayStreamAudio();
						       		pAudio.clearItems();
						       		pAudio.addGSMAudioItem(dbObjInfo.voiceData);
									pAudio.play(false, false);
								}
							}
							catch (Exception e)
							{
								Log.e("[onContextItemSelected] MENU_PLY: ", e);
							}
						}
					}
				} break;
				
			case MENU_DELETE_VTAG:
				{
					if (m_iIdx >= 0)
					{
						DBObjectInfo dbObjInfo = getCurrSelTagData();
						// The tag is cleared in memory and in the adapter before the database
						// delete. A failed delete is only logged, so the row still shows as
						// untrained.
						dbObjInfo.trained = false;
						// Without a tag, a row whose text cannot be read loses its checkbox.
						if (!VocabSetting.isStringReadable(dbObjInfo.command))
							m_listAdp.setCheckableEx(false, m_iIdx);
						m_listAdp.setTrained(false, m_iIdx);
						if (m_oDB.deleteTrainedData(dbObjInfo.objectType, dbObjInfo.objectID))
							Log.d("[onContextItemSelected] MENU_DEL -> Delete %d", dbObjInfo.objectID);
						else
							Log.w("[onContextItemSelected] MENU_DEL -> deleteTrainedData fail: %d", dbObjInfo.objectID);
					}
				} break;
				
			case MENU_SWITCH_SELECT:
				{
					// Uses the checkbox handler, so the menu toggle and a checkbox tap behave the
					// same.
					onItemChkBoxClick(m_oList_VoiceTag, m_iGroupIdx, m_iIdx);
				} break;
				
			default:
				{
					r = false;
				} break;
		}
		return r;
	}
	
	/**
	 * Inject trained data list to object database.
	 * @return false if any error occurred
	 */
	protected static boolean setTrainedTags (Context ctx, ArrayList<DBObjectInfo> trainedList)
	{
		// For each imported tag, finds an object of the same type and command, preferring one with
		// the same id, else the first such match. Example: an import of contact "Ann" with id 7
		// goes to id 7 when ids 3 and 7 both exist, and to id 3 when only that one does. Tags with
		// no match are skipped. The first failed write returns false, and earlier writes stay
		// stored.
		DatabaseMgr dbMgr = new DatabaseMgr(ctx);
		ArrayList<DBObjectInfo> objList = getData(dbMgr, false);
		
		for (DBObjectInfo tarObj : trainedList)
		{
			DBObjectInfo tmpObj = null;
			for (DBObjectInfo v : objList)
			{
				if (tarObj.objectType == v.objectType && tarObj.command.compareTo(v.command) == 0)
				{
					if (tarObj.objectID == v.objectID)
					{
						tmpObj = v;
						break;
					}
					if (tmpObj == null)
						tmpObj = v;
				}
			}
			
			if (tmpObj != null)
			{
				// Only the local copy is flagged; objList is not kept after this method.
				tmpObj.trained = true;
				if (!dbMgr.addTrainedData(tmpObj.objectType, tmpObj.objectID, tarObj.modelData, tarObj.voiceData))
				{
					Log.e("[setTrainedTags] addTrainedData() fail");
					return false;
				}
			}
		}
		
		return true;
	}
	
	/********************************************************
	 * Private function
	 ********************************************************/
	/**
	 * Show page content with category content changed
	 */
    private void showPage (int cat, boolean initUi)
    {
    	// Fills the adapter from the current category list, which may be null, then shows the
    	// empty-text view when no rows result.
    	m_listAdp.setListItems(getCurrentTypeList());
    	
	    if (m_listAdp.getCount() <= 0 ? true : false)
	    {
	    	m_oList_VoiceTag.setVisibility(View.GONE);
	    	// Contacts get their own empty message; every other category gets the generic one.
	    	if (cat == TYPE_CONTACT)
	    		m_oTextView_Empty.setText(VocabSetting.getStringFromStaticIni("IDS_NO_CONTACTS"));
			else
				m_oTextView_Empty.setText(VocabSetting.getStringFromStaticIni("IDS_NO_DATA"));
	    	m_oTextView_Empty.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	m_oTextView_Empty.setVisibility(View.GONE);
	    }
    }
    
	private void updateListArrayByDb ()
	{
		// Sorts the current category's cached list in place by command. Music lists loaded later
		// through the spinner are not sorted here.
		DBObjectInfo.DBObjectCommandComparator comp = new DBObjectInfo.DBObjectCommandComparator();
		ArrayList<DBObjectInfo> tmpList = getCurrentTypeList();
		if (tmpList == null)
		{
			Log.e("[updateListArrayByDb] Error: ArrayList for DBObjectInfo is null");
		}
		else
		{
			Collections.sort(tmpList, comp);
		}
	}

    
    /********************************************************
     * Callbacks
     ********************************************************/
	@Override
	public boolean OnCheckTxtReadable (String neededCheckTxt)
	{
		// Readability checks are delegated to VocabSetting, so the adapter and the menus agree.
		return VocabSetting.isStringReadable(neededCheckTxt);
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item)
   	{
		// Context menu item ids are the MENU_ action codes, so they go straight to onItemAction.
		int actItm = item.getItemId();
		Log.d("[onContextItemSelected] Menu item %d clicked at %d", actItm, m_iIdx);
		return onItemAction(actItm);
   	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		// The checkbox and voice-tag images are handed to ChkTxtListTwoLineView before any row
		// view is created.
		Drawable[] dwArray = new Drawable[] {this.getResources().getDrawable(R.drawable.btn_check_off_disable),
				  							 this.getResources().getDrawable(R.drawable.btn_check_off),
				  							 this.getResources().getDrawable(R.drawable.btn_check_on_disable),
				  							 this.getResources().getDrawable(R.drawable.btn_check_on),
	    			  						 this.getResources().getDrawable(R.drawable.btn_check_off_disable_focused),
	    			  						 this.getResources().getDrawable(R.drawable.btn_check_off_pressed),
	    			  						 this.getResources().getDrawable(R.drawable.btn_check_on_disable_focused),
	    			  						 this.getResources().getDrawable(R.drawable.btn_check_on_pressed)};
		ChkTxtListTwoLineView.setCheckBoxDrawable(dwArray);
		ChkTxtListTwoLineView.setVoiceTagDrawable(this.getResources().getDrawable(R.drawable.voicetag));
		
		int sdcardStatus = ToolKit.GetStorageCardStatus();
		// Read-only storage also counts as ready, since this page only reads the music lists.
		mIsSDCardReady = (sdcardStatus == ToolKit.ID_SD_OK || sdcardStatus == ToolKit.ID_SD_OK_READ_ONLY) ? true : false;
			
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		setContentView(R.layout.page_voicetag);
		// The category defaults to contacts (0) when the intent has no value.
		m_iCat = getIntent().getIntExtra(VocabSetting.INTENT_FIELD_VOICE_TAG, 0);
		// The bundle exists only when the activity is being recreated; it restores the spinner
		// position and the first visible row.
		if (savedInstanceState != null)
		{
			m_iLastIdx_Category = savedInstanceState.getInt(BUND_KEY_IDX_CATEGORY, 0);
			m_iLastIdx_VoiceTag = savedInstanceState.getInt(BUND_KEY_IDX_VOICETAG, -1);
		}
		m_listAdp = new DBObjListAdapter(this, this, this);
		m_oDB = new DatabaseMgr(this);
		// Only music pages get the spinner; other pages hide it and leave m_oSpin_Category null.
		if (m_iCat == TYPE_MUSIC)
		{
			m_CateAdp = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
			m_CateAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			m_CateAdp.add(VocabSetting.getStringFromStaticIni("IDS_SONGS"));
			m_CateAdp.add(VocabSetting.getStringFromStaticIni("IDS_ALBUMS"));
			m_CateAdp.add(VocabSetting.getStringFromStaticIni("IDS_ARTISTS"));
			m_CateAdp.add(VocabSetting.getStringFromStaticIni("IDS_PLAYLIST"));
			m_oSpin_Category = (SpinnerEx)findViewById(R.id.spinCategory);
			m_oSpin_Category.setOnItemSelectedListener(ItemSelectedListener_Category);
			m_oSpin_Category.setNextFocusRightId(R.id.listVoiceTag);
			m_oSpin_Category.setAdapter(m_CateAdp);
			// Selecting the restored position lets the category listener load the matching music
			// list.
			m_oSpin_Category.setSelection(m_iLastIdx_Category);
			m_oSpin_Category.setDialogID(ID_DIALOG_MUSIC_SPINNER);
			m_oSpin_Category.setCancelButtonString(VocabSetting.getStringFromStaticIni("IDS_CANCEL"));
		}
		else
			findViewById(R.id.spinCategory).setVisibility(View.GONE);
	    
        m_oList_VoiceTag = (ListView)findViewById(R.id.listVoiceTag);
        m_oList_VoiceTag.setOnItemLongClickListener(ItemLongClickListener_List);
        m_oList_VoiceTag.setOnItemClickListener(ItemClickListener_List);
        m_oList_VoiceTag.setOnItemSelectedListener(ItemSelectListener_List);
        m_oList_VoiceTag.setNextFocusLeftId(R.id.spinCategory);
        m_oList_VoiceTag.setAdapter(m_listAdp);
        registerForContextMenu(m_oList_VoiceTag);
        m_oTextView_Empty = (TextView)findViewById(R.id.emptyView);
        this.setTitle(getIntent().getStringExtra(VocabSetting.INTENT_FIELD_PAGE_TIT));
        
        // The recorder captures at 16 kHz when the device supports it, otherwise at 8 kHz; the
        // callback downsamples 16 kHz input so the 8 kHz trainer always gets data.
        Log.d("[onCreate] initiate recorder");
        /********************************************************
         * Initial Recorder
         ********************************************************/
        if (Utility.isSupport16KSampleRate())
            m_oRec = new AudioRecorder(this, AudioRecListener, 5, 640, AudioRecorder.AUDIO_FORMAT.REC_16K, AudioRecorder.AUDIO_FORMAT.REC_16K, R.drawable.btn_stop_record);
        else
            m_oRec = new AudioRecorder(this, AudioRecListener, 5, 640, AudioRecorder.AUDIO_FORMAT.REC_8K, AudioRecorder.AUDIO_FORMAT.REC_8K, R.drawable.btn_stop_record);
        m_oRec.setTitle(VocabSetting.getStringFromStaticIni("IDS_RECORD"));
        
	    m_oAct = new ActionHandler();
	    // Must be set before any recorder message arrives, because the abort Toast uses it as its
	    // context.
	    m_oLastInst = this;
	    // Sorting before showPage means the first display is already in command order.
	    updateListArrayByDb();
	    showPage(m_iCat, savedInstanceState == null);
	}
	
	@Override
   	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   	{
		// Only the list gets this menu. The click and long-click listeners set m_iIdx before it
		// opens, so it describes the tapped row.
		if (v == m_oList_VoiceTag)
		{
			DBObjectInfo dbObjInfo = getCurrSelTagData();
			createGenericPopupMenu(menu, dbObjInfo);
		}
   	}
	
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog d = null;
		
		switch (id)
		{
			case AudioRecorder.ID_DIALOG_VOICE_TAG:  // Recorder dialog
			{
    			// A recorder dialog left over from an earlier recording is removed, so the dialog
    			// is built fresh from createDialog.
    			if (m_bHasDialog)
    				removeDialog(id);
    			m_bHasDialog = true;
    			d = m_oRec.createDialog();
			} break;
			
			case ID_DIALOG_MUSIC_SPINNER:
			{
				d = m_oSpin_Category.createDialog(id);
			} break;
		}
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Select-all and unselect-all are enabled only while the current list has items.
		super.onCreateOptionsMenu(menu);
		menu.clear();
		
		ArrayList<DBObjectInfo> tmpList = getCurrentTypeList();
		boolean isEnable = (tmpList != null && tmpList.size() > 0);
		MenuItem mItmSelAll = menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, VocabSetting.getStringFromStaticIni("IDS_SELECT_ALL"));
		mItmSelAll.setIcon(R.drawable.ic_menu_multiselect);
		mItmSelAll.setEnabled(isEnable);
		MenuItem mItmUnSelAll = menu.add(Menu.NONE, MENU_UNSELECT_ALL, Menu.NONE, VocabSetting.getStringFromStaticIni("IDS_UNSELECT_ALL"));
		mItmUnSelAll.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		mItmUnSelAll.setEnabled(isEnable);
		return true;
	}
	
	@Override
	protected void onDestroy ()
	{
		Log.d("[onDestroy]");
		// Releases the page's DatabaseMgr; the static instance is cleared only if a newer instance
		// has not replaced it.
		m_oDB.release();
		if (m_oLastInst == this)
			m_oLastInst = null;
		super.onDestroy();
	}
	
	@Override
	public void onItemChkBoxClick (View groupView, int groupIndex, int childIndex)
	{
		// Sets m_iIdx as a side effect, so later menu actions target this row; an invalid row
		// resets it to -1.
		m_iIdx = childIndex;
		DBObjectInfo dbObjInfo = getCurrSelTagData();
		if (dbObjInfo == null)
			m_iIdx = -1;
		else
		{
			// Only checkable rows toggle. The flag is flipped in memory, then written to the
			// database and the adapter.
			if (m_listAdp.getCheckable(m_iIdx))
			{
				dbObjInfo.selected = !dbObjInfo.selected;
				m_oDB.changeSelect(dbObjInfo.objectType, dbObjInfo.objectID, dbObjInfo.selected);
				m_listAdp.setChecked(dbObjInfo.selected, m_iIdx);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.d("[onOptionsItemSelected] Item %d clicked", item.getItemId());
		int action = item.getItemId();
		boolean checked;
		switch (action)
		{
			case MENU_SELECT_ALL:
				{
					checked = true;
				} break;
			case MENU_UNSELECT_ALL:
				{
					checked = false;
				} break;
			default:
				{
					return false;
				}
		}
		// Applies the choice to every object of the current type, both in the adapter and in the
		// database.
		int objectType = getCurrentDBType();
		m_listAdp.setCheckedAll(checked);
		m_oDB.changeSelect(objectType, checked);
		return true;
	}
	
	@Override
	protected void onResume ()
	{
		Log.d("[onResume]");
		super.onResume();
		// Posts the restore so it runs after onResume returns. With the default category index of
		// 0, this is true on every resume unless a negative index was saved.
		if (m_iLastIdx_Category >= 0 || m_iLastIdx_VoiceTag >= 0)
			m_oAct.post(m_oRun_SetIdx);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		Log.d("[onSaveInstanceState]");
		// A recording cannot survive recreation, so it is stopped and its dialog removed before
		// state is saved.
		if (m_bHasDialog)
		{
			m_oRec.stopRecording();
			removeDialog(AudioRecorder.ID_DIALOG_VOICE_TAG);
			m_bHasDialog = false;
		}
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			// Both indices are saved only on music pages, the only pages with a spinner.
			if (m_oSpin_Category != null && m_oList_VoiceTag != null)
			{
				outState.putInt(BUND_KEY_IDX_CATEGORY, m_oSpin_Category.getSelectedItemPosition());
				outState.putInt(BUND_KEY_IDX_VOICETAG, m_oList_VoiceTag.getFirstVisiblePosition());
			}
		}
	}
	
	/********************************************************
	 * Receiver
	 ********************************************************/
	class ActionHandler extends Handler
	{
		@Override
		public void handleMessage (Message msg)
		{
			// Messages come from the recorder callback and from the handler itself, and each
			// training stage schedules the next one.
			switch (msg.what)
			{
				// The second take is done. The building message shows, recording stops, and after
				// 300 ms the model is built.
				case MSG_REC_SUCCESS_TRAIN:
				{
					m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_BUILD_TAG"));
					m_oRec.stopRecording();
					m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_SUCCESS_TRAIN2), 300);
				}
				break;

				case MSG_REC_SUCCESS_TRAIN2: // Combine data and save to db
				{
					DBObjectInfo dbObjInfo;
					int res;
					int res16k = 0;
					int[] ref_start = new int[1];
					int[] ref_length = new int[1];
					int[] ref_ext = new int[1];
					int[] ref_model_size = new int[1];

					// Closes both trainers into the same ref_ arrays. With 16 kHz support, the 16
					// kHz call overwrites ref_start and ref_length, so those values are in 16 kHz
					// samples.
					Vsr.SetVsrUse16kModel(false);
					res = Vsr.CloseSyncTrainer(VocabSetting.getVSR(false), ref_start, ref_length, ref_ext, ref_model_size);
					if (Utility.isSupport16KSampleRate())
					{
						Vsr.SetVsrUse16kModel(true);
						res16k = Vsr.CloseSyncTrainer(VocabSetting.getVSR(true), ref_start, ref_length, ref_ext, ref_model_size);
					}
					
					if (res != 0 || res16k != 0)
					{
						Log.w("[handleMessage] CloseSyncTrainer fail: 8k:%d 16k:%d", res, res16k);
						m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"));
						m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000);
					}
					else
					{
						int[] nIdArray = null;
						int[] nLengthArray = {0};
						
						dbObjInfo = getCurrSelTagData();
						Vsr.SetVsrUse16kModel(false);
						// A first call with only the length array gets the id count; the ids are
						// then read into an array of that size.
						res = Vsr.GetSDCommandByID(VocabSetting.getVSR(false), 0, null, null, null, nLengthArray, 1);
						if (res != 0)
						{
							Log.w("[handleMessage] GetSDCommandByID 8k fail: %d, %s, %d", dbObjInfo.objectID, dbObjInfo.command, res);
							m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"));
							m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000);
						}
						else
						{
							Log.i("[handleMessage] GetSDCommandByID 8k: %d, %s, %d", dbObjInfo.objectID, dbObjInfo.command, nLengthArray[0]);
							nIdArray = new int[nLengthArray[0]];
							Vsr.GetSDCommandByID(VocabSetting.getVSR(false), 0, null, null, nIdArray, null, 1);
							// Reset so that without 16 kHz support, modelData[1] is 0 and no 16
							// kHz ids are copied.
							nLengthArray[0] = 0;
							int[] nIdArray16k = null;
							if (Utility.isSupport16KSampleRate())
							{
								Vsr.SetVsrUse16kModel(true);
								res = Vsr.GetSDCommandByID(VocabSetting.getVSR(true), 0, null, null, null, nLengthArray, 1);
								if (res != 0)
								{
									Log.w("[handleMessage] GetSDCommandByID 16k fail: %d, %s, %d", dbObjInfo.objectID, dbObjInfo.command, res);
									m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"));
									m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000);
									// This break ends the whole message, not just the if.
									break;
								}
								else
								{
									Log.i("[handleMessage] GetSDCommandByID 16k: %d, %s, %d", dbObjInfo.objectID, dbObjInfo.command, nLengthArray[0]);
									nIdArray16k = new int[nLengthArray[0]];
									Vsr.GetSDCommandByID(VocabSetting.getVSR(true), 0, null, null, nIdArray16k, null, 1);
								}
							}
							
							// Layout: [8k count, 16k count, 8k ids..., 16k ids...]
							int[] modelData = new int[nIdArray.length + 2 + nLengthArray[0]];
							// Example: 8 kHz ids 11, 12, 13 and 16 kHz ids 21, 22 give {3, 2, 11,
							// 12, 13, 21, 22}.
							modelData[0] = nIdArray.length;
							modelData[1] = nLengthArray[0];
							System.arraycopy(nIdArray, 0, modelData, 2, nIdArray.length);
							if (nLengthArray[0] != 0)
								System.arraycopy(nIdArray16k, 0, modelData, nIdArray.length + 2, nLengthArray[0]);
							if (Utility.isSupport16KSampleRate())
							{
								// Converts the 16 kHz range to indices into the 8 kHz mWaveBuffer;
								// for example, start 3200 and length 16000 become 1600 and 8000.
								ref_start[0] /= 2;
								ref_length[0] /= 2;
							}
							// Encodes only the range the trainer reported as speech; a codec
							// handle is created and destroyed for each encode.
							int hCodec = GSMCodec.create();
							byte[] encodedWave = GSMCodec.encodeBuffer(hCodec, mWaveBuffer, ref_start[0], ref_length[0]);
							GSMCodec.destroy(hCodec);
							// On success, the object and the adapter row are marked trained and
							// checkable, the dialog closes after 2 s, and the new tag is played
							// back from the database.
							if (m_oDB.addTrainedData(dbObjInfo.objectType, dbObjInfo.objectID, modelData, encodedWave))
							{
								dbObjInfo.trained = true;
								dbObjInfo.voiceData = encodedWave;
								m_listAdp.setCheckableEx(true, m_iIdx);
								m_listAdp.setTrained(true, m_iIdx);
								m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_DONE"));
								m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000);
								onItemAction(MENU_PLAY_VTAG);
							}
							else
							{
								Log.w("[handleMessage] addTrainedData() fail");
								m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"));
								m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000);
							}
							
							// Single commands are cleared from both recognizers whether or not the
							// save succeeded.
							Vsr.SetVsrUse16kModel(false);
							Vsr.RemoveAllCommandEx(VocabSetting.getVSR(false), Vsr.CMD_TYPE_SINGLE);
							if (Utility.isSupport16KSampleRate())
							{
								Vsr.SetVsrUse16kModel(true);
								Vsr.RemoveAllCommandEx(VocabSetting.getVSR(true), Vsr.CMD_TYPE_SINGLE);
							}
						}
					}
				}
				break;
				
				case MSG_REC_ABORT_TRAINING:
				{
					// Shows a failure Toast, then falls through into the dismiss steps.
					Toast.makeText(VoiceTagPage.m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"),
								   Toast.LENGTH_SHORT).show();
					/*** Fall through */
				}
				case MSG_REC_DISMISS_RECORDER:
				{
					// Drops the stored take and stops recording; the dialog is dismissed only if
					// one exists.
					mWaveBuffer = null;
					m_oRec.stopRecording();
					
					if (m_bHasDialog)
						dismissDialog(AudioRecorder.ID_DIALOG_VOICE_TAG);
				}
				break;
				
				case MSG_REC_USER_BREAK:
				{
					// On user stop, both trainers are aborted and cleared, and the message stays
					// visible for 3 s before dismissal.
					m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_USER_BREAK"));
					Vsr.SetVsrUse16kModel(false);
					Vsr.AbortSyncTrainer(VocabSetting.getVSR(false));
					Vsr.RemoveAllCommandEx(VocabSetting.getVSR(false), Vsr.CMD_TYPE_SINGLE);
					if (Utility.isSupport16KSampleRate())
					{
						Vsr.SetVsrUse16kModel(true);
						Vsr.AbortSyncTrainer(VocabSetting.getVSR(true));
						Vsr.RemoveAllCommandEx(VocabSetting.getVSR(true), Vsr.CMD_TYPE_SINGLE);
					}
					sendMessageDelayed(obtainMessage(MSG_REC_DISMISS_RECORDER), 3000);
				}
				break;

				case MSG_REC_TIMEOUT:
				{
					// Same cleanup as a user stop; only the message differs.
					m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_TIMEOUT"));
					Vsr.SetVsrUse16kModel(false);
					Vsr.AbortSyncTrainer(VocabSetting.getVSR(false));
					Vsr.RemoveAllCommandEx(VocabSetting.getVSR(false), Vsr.CMD_TYPE_SINGLE);
					if (Utility.isSupport16KSampleRate())
					{
						Vsr.SetVsrUse16kModel(true);
						Vsr.AbortSyncTrainer(VocabSetting.getVSR(true));
						Vsr.RemoveAllCommandEx(VocabSetting.getVSR(true), Vsr.CMD_TYPE_SINGLE);
					}
					sendMessageDelayed(obtainMessage(MSG_REC_DISMISS_RECORDER), 3000);
				}
				break;
				
				case MSG_REC_START_SECOND:
				{
					// Switches to template 1 and resets the count so the callback accepts buffers
					// again; the trainers started for the first take stay open.
					DBObjectInfo dbObjInfo = getCurrSelTagData();
					String idStr = VocabSetting.getStringFromStaticIni("IDS_SECOND_TAG");
					String message;
					message = "\"" + dbObjInfo.command + "\"\n" + idStr;
					m_oRec.setMessage(message);
					mOrderTemplate = 1;
					mRecordingCount = 0;
					m_oRec.startRecording(false);
				}
				break;

				case MSG_UI_SETSEL:
					// Scrolls back to the saved first visible row, then falls through to default
					// handling.
					if (m_iLastIdx_VoiceTag >= 0)
						m_oList_VoiceTag.setSelection(m_iLastIdx_VoiceTag);
					/*** Fall through */
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
	/********************************************************
	 * Listener
	 ********************************************************/
    private AdapterView.OnItemSelectedListener ItemSelectedListener_Category = new AdapterView.OnItemSelectedListener ()
    {
    	@Override
		public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
    	{
    		// Loads the list for the new spinner position. A null list, such as when storage is
    		// not ready, leaves the adapter showing its previous items.
    		ArrayList<DBObjectInfo> tmpList = getCurrentTypeList();
    		if (tmpList != null)
    	    	m_listAdp.setListItems(tmpList);
    		m_iLastIdx_Category = position;
		}

		@Override
		public void onNothingSelected (AdapterView<?> arg0)
		{
			// Nothing to do
		}
    };
    
	private AdapterView.OnItemLongClickListener ItemLongClickListener_List = new AdapterView.OnItemLongClickListener ()
	{
		@Override
		public boolean onItemLongClick (AdapterView<?> parent, View v, int position, long id)
		{
			// Records the row and returns false so the context menu registered on the list still
			// opens.
			m_iIdx = position;
			return false;
		}
	};
	
	private AdapterView.OnItemClickListener ItemClickListener_List = new AdapterView.OnItemClickListener ()
	{
		@Override
		public void onItemClick (AdapterView<?> parent, View v, int position, long id)
		{
			// A tap records the row and triggers a long click, so a tap also opens the context
			// menu.
			m_iIdx = position;
			m_oList_VoiceTag.performLongClick();
		}
	};
	
	private AdapterView.OnItemSelectedListener ItemSelectListener_List = new AdapterView.OnItemSelectedListener ()
	{
		@Override
		public void onItemSelected (AdapterView<?> parent, View v, int position, long id)
		{
			// Keyboard or trackball focus also moves the target row.
			m_iIdx = position;
		}

		@Override
		public void onNothingSelected (AdapterView<?> parent)
		{
			return;
		}
	};
	
	private Runnable m_oRun_SetIdx = new Runnable ()
    {
		@Override
		public void run ()
		{
			// Hands the restore to the handler as MSG_UI_SETSEL.
			m_oAct.sendMessage(m_oAct.obtainMessage(MSG_UI_SETSEL));
		}		
    };

    private AudioRecorder.AudioRecorderCallback AudioRecListener = new AudioRecorder.AudioRecorderCallback ()
	{
		@Override
		public int OnAudioRecListener (short[] waveBuffer, int size, boolean firstBuff, boolean lastBuff)
		{
			// With 16 kHz capture, the original buffer goes to the 16 kHz trainer and a
			// downsampled copy to the 8 kHz trainer and mWaveBuffer.
			short[] waveBuffer16k = null;
			short[] waveBuffer8k = null;
			if (Utility.isSupport16KSampleRate())
			{
				waveBuffer16k = waveBuffer;
				waveBuffer8k = Utility.convert16kAudioTo8k(waveBuffer16k);
			}
			else
				waveBuffer8k = waveBuffer;
			
			int result;
			// A count of -1 means no take is running, so buffers are dropped.
			if (mRecordingCount == -1)
			{
				// mRecordingCount of -1 means recording has not yet started or has stopped
				return 0;
			}
			else if (mRecordingCount > NUM_CALLBACK_TIMEOUT)
			{
				// More than NUM_CALLBACK_TIMEOUT buffers without a finished take ends it, and the
				// handler reports the timeout.
				m_oRec.stopRecording();
				mRecordingCount = -1; // Stop counting callbacks
				m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_TIMEOUT));
			}
			else
			{
				// The first buffer of the first take allocates the wave store and starts both
				// trainers on the command text; a failure in either step aborts training.
				if (firstBuff && mOrderTemplate == 0)
				{
					try
					{
						mWaveBuffer = new short[NUM_WAVE_BUFFER_SIZE];
					}
					catch (Exception e)
					{
						Log.w("[OnAudioRecListener] Error: Alloc buffer for wave failed", e);
						m_oRec.stopRecording();
						mRecordingCount = -1;
						m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_ABORT_TRAINING));
						return 0;
					}
					mWaveBufferIndex = 0;
					DBObjectInfo dbObjInfo = getCurrSelTagData();
					
					Vsr.SetVsrUse16kModel(false);
					int res = Vsr.InitSyncTrainerEx(VocabSetting.getVSR(false), dbObjInfo.command, 0, 1);
					int res16k = 0;
					if (Utility.isSupport16KSampleRate())
					{
						Vsr.SetVsrUse16kModel(true);
						res16k = Vsr.InitSyncTrainerEx(VocabSetting.getVSR(true), dbObjInfo.command, 0, 1);
					}
					if (res != 0 || res16k != 0)
					{
						Log.w("[OnAudioRecListener] InitSyncTrainerEx fail: %d, %s, 8k: %d 16k: %d", dbObjInfo.objectID, dbObjInfo.command, res, res16k);
						m_oRec.stopRecording();
						mRecordingCount = -1;
						m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_ABORT_TRAINING));
						return 0;
					}
				}
				// A last buffer of size 1 is treated as the user stopping; other last buffers are
				// ignored and not fed to the trainers.
				if (lastBuff)
				{
					if (size == 1)
					{
						mRecordingCount = -1; // Stop counting callbacks
						m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_USER_BREAK));
					}
				}
				else
				{
					// Only the first take is kept for playback.
					if (mOrderTemplate == 0)
					{
						System.arraycopy(waveBuffer8k, 0, mWaveBuffer, mWaveBufferIndex, waveBuffer8k.length);
						mWaveBufferIndex += waveBuffer8k.length;
					}
					
					Vsr.SetVsrUse16kModel(false);
					result = Vsr.AddSyncTrainSample(VocabSetting.getVSR(false), waveBuffer8k, waveBuffer8k.length, (short)mOrderTemplate);
					int result16k = 0;
					if (Utility.isSupport16KSampleRate())
					{
						Vsr.SetVsrUse16kModel(true);
						result16k = Vsr.AddSyncTrainSample(VocabSetting.getVSR(true), waveBuffer16k, waveBuffer16k.length, (short)mOrderTemplate);
					}
					// Both trainers must return 0 to finish a take. If the 8 kHz one returns 0 and
					// the 16 kHz one needs more samples, neither branch matches and the count goes
					// up. Any other error code aborts training.
					if (result == 0 && result16k == 0)
					{
						m_oRec.stopRecording();
						mRecordingCount = -1;
						if (mOrderTemplate == 0)
							m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_START_SECOND));
						else
							m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_SUCCESS_TRAIN));
					}
					else if ((result != 0 && result != Vsr.VSR_ERR_NEED_MORE_SAMPLE) || (result16k != 0 && result16k != Vsr.VSR_ERR_NEED_MORE_SAMPLE))
					{
						Log.w("[OnAudioRecListener] AddSyncTrainSample fail: 8k:%d 16k:%d", result, result16k);
						m_oRec.stopRecording();
						mRecordingCount = -1;
						Vsr.SetVsrUse16kModel(false);
						Vsr.AbortSyncTrainer(VocabSetting.getVSR(false));
						if (Utility.isSupport16KSampleRate())
						{
							Vsr.SetVsrUse16kModel(true);
							Vsr.AbortSyncTrainer(VocabSetting.getVSR(true));
						}
						m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_ABORT_TRAINING));
					}
					else
						++mRecordingCount;
				}
			}
			return 0;
		}
	};
}
