/*
 * Lets the user record one spoken sample per line of a digit-dialing adaptation script, save
 * per-line feature files and track which lines are done. onCreate opens an 8 kHz engine handle,
 * plus a 16 kHz one where supported, and turns the engine's script into list rows, while onResume
 * reloads the trained flags from the dynamic ini. Record arms the recorder callback, which feeds
 * audio to the engines and posts outcomes to ActionHandler; that handler plays the take back, asks
 * for confirmation, saves it and starts the next untrained line. onPause persists changed flags,
 * releases both handles and may launch model training.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvc.PlayStreamAudio;
import com.prilaren.cvc.R;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.Digit;
import com.prilaren.utility.AdvIconifiedTextListAdapter;
import com.prilaren.utility.AudioRecorder;
import com.prilaren.utility.IconifiedText;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class DigitTrainPage extends Activity
{
	
	/**
	 * Id of the single context-menu entry, checked in onContextItemSelected.
	 */
	private static final int MENU_DEL = 0;
	
	/**
	 * Message codes handled by ActionHandler; the recorder callback and the confirm dialog post
	 * them so widget and dialog work goes through the handler created in onCreate.
	 */
	private static final int MSG_REC_ADD_SAMPLES_OK = 1;
	private static final int MSG_REC_DISMISS_RECORDER = 2;
	private static final int MSG_UI_SETSEL = 3;
	private static final int MSG_REC_NEXT = 4;
	private static final int MSG_REC_CONFIRM = 5;
	
	/**
	 * Sentinel strings used in the dynamic ini; both "NULL" and "" mean nothing is stored.
	 */
	public static final String VALUE_NULL = "NULL";
	public static final String VALUE_EMPTY = "";
	/**
	 * Values stored under KEY_USE_MODEL; isDigitModelUsed compares against VALUE_MODEL_USE.
	 */
	public static final int VALUE_MODEL_UNUSE = 0;
	public static final int VALUE_MODEL_USE = 1;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String BUND_KEY_IDX_SCRIPT = "com.prilaren.VocabSetting.DigitTrainPage.Script_idx";
	private static final String BUND_TRAIN_CHANGE="com.prilaren.VocabSeting.DigigtTrainPage.bTrainChange";
	
	/**
	 * KEY_TRAINED_IDX holds the trained line indexes joined by "@", for example "3@2@0".
	 */
	public static final String MODEL_SECTION = "DigitDial";
	public static final String KEY_USE_MODEL = "UseAdaptedModel";
	public static final String KEY_TRAINED_IDX = "CurrTrainIndex";
	
	/**
	 * Set in onCreate and cleared in onDestroy; used as the Context for feature file paths, the
	 * temporary wave file and toasts while the page exists.
	 */
	public static DigitTrainPage m_oLastInst=null;
		
	private List<IconifiedText> m_listScript = null;
	private AdvIconifiedTextListAdapter m_listAdp = null;

	/**
	 * One flag per script line, reloaded in onResume; m_iTrained counts the true flags and must be
	 * kept in step by every path that flips one.
	 */
	private boolean[] m_bTrained = null;
	private int m_iTrained = 0;
	private Drawable m_iconUntrain = null;
	private Drawable m_iconTrained = null;
	/**
	 * Index of the current script line, the one Record trains; -1 means none, and Record is then
	 * disabled.
	 */
	private int m_iIdx = -1;
	
	/**
	 * First visible list position kept across recreation and re-applied through m_oRun_SetIdx
	 * after onResume.
	 */
	private int m_iLastIdx_Script = -1;
	/**
	 * Dirty flag: when set, onPause persists m_bTrained and may start model training.
	 */
	private boolean m_bTrainChanged = false;
	/**
	 * Set once the recorder dialog has been created; the dismiss message and onSaveInstanceState
	 * act on that dialog only while it is set.
	 */
	private boolean m_bHasDialog = false;
	/**
	 * Set by onSaveInstanceState so that the following onPause does not launch model training;
	 * onPause clears it again.
	 */
	private boolean m_bScreenSwitch = false;

	private ListView m_oList_Script = null;
	private TextView m_oLabel_Num = null;
	private Button m_oBtn_Train = null;
	private Button m_oBtn_DelModel = null;
	private CheckBox m_oChkBox_Use = null;
	private AudioRecorder m_oRec = null;
	private ActionHandler m_oAct = null;

	/**
	 * Engine handles, 0 meaning not open; the 16k handle stays 0 on devices without 16 kHz
	 * support.
	 */
	private int m_hDigVsr16k = 0;
	private int m_hDigVsr8k = 0;
	
	/**
	 * -1 disarms the recorder callback, which then ignores every buffer; the Record button sets it
	 * to 0 to arm it.
	 */
	private int mRecordingCount = -1;		// Record # of 640 buffer during recording
	
	private FileOutputStream m_streamFile_RecBuf = null;
	private DataOutputStream m_streamData_RecBuf = null;
	private boolean m_bModelUse = false; 
	/**
	 * True between a successful StartSetAdaptData and the matching stop, so the guarded stop paths
	 * run only while adaptation is active.
	 */
	private boolean m_bStartAdapt = false;
	
	/**
	 * Reference counting is turned off in onCreate, so a single release undoes any number of
	 * acquires.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Number of fed buffers after which a take is abandoned as a timeout, checked against
	 * mRecordingCount in the recorder callback.
	 */
	private static final int NUM_CALLBACK_TIMEOUT = 125;	

	public static final String FEATURE_FILENAME = "DigFea_%d.acf";
	public static final String MODEL_FILENAME = "DigitModel.bin";
	
	/**
	 * A tap makes the row the current line and marks it with the adapter's indexed icon; Record is
	 * enabled because a row index is never negative.
	 */
	private AdapterView.OnItemClickListener ItemClickListener_List = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> l, View v, int position, long id)
		{
			m_iIdx = position;
			m_listAdp.setIndexedItm(m_iIdx, true);
			m_oBtn_Train.setEnabled(m_iIdx >= 0);
		}

	};

	/**
	 * Same as a tap, but returns false so the list still opens the context menu registered in
	 * onCreate, whose delete entry acts on m_iIdx.
	 */
	private AdapterView.OnItemLongClickListener ItemLongClickListener_List = new AdapterView.OnItemLongClickListener(){

		public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
		{
			m_iIdx = position;
			m_listAdp.setIndexedItm(m_iIdx, true);
			m_oBtn_Train.setEnabled(m_iIdx >= 0);
			return false;
		}
		
	};

    /**
     * Starts one take for m_iIdx; m_iIdx must be >= 0, which the disabled Record button and the
     * check in MSG_REC_NEXT enforce.
     */
    private View.OnClickListener  BtnClickListener_Rec = new View.OnClickListener(){

        public void onClick(View v)
        {
        	IconifiedText oSel = (IconifiedText)m_listAdp.getItem(m_iIdx);
    		String szExtraPrompt = VocabSetting.getStringFromStaticIni("IDS_EXTRA_LINE");
        	// Setting the count to 0 arms the callback; until then it is -1 and every buffer is
        	// dropped.
        	mRecordingCount = 0;
			// The prompt is the record-after-beep text, the line in quotes, and the extra line
			// after a blank line only when that string is non-empty.
			m_oRec.setMessage(String.format("%s\n\"%s\"%s",
					VocabSetting.getStringFromStaticIni("IDS_RECORD_AFTER_BEEP"),
					oSel.getText(), 
					(szExtraPrompt != null && szExtraPrompt.length() > 0) ? String.format("\n\n%s", szExtraPrompt) : ""));
			m_oRec.setProgressMax(6.0f);
			// Released again by MSG_REC_DISMISS_RECORDER or by onPause.
			mWakeLock.acquire();
			// The dialog is shown before recording starts; onCreateDialog builds it from the
			// recorder.
			showDialog(AudioRecorder.ID_DIALOG_DIGIT_TRAIN);
			m_oRec.startRecording(true);
        }
    	
    };

   private View.OnClickListener  BtnClickListener_DelModel = new View.OnClickListener(){

        public void onClick(View v)
        {
    		// Only asks for confirmation; the deletion itself runs in DelDlgListener.
    		showDialog(AudioRecorder.ID_DIALOG_CONFIRM);
        }
    	
    };

    private View.OnClickListener ClickListener_UseModel = new View.OnClickListener(){

		public void onClick(View v)
		{
			// Persists the checkbox state at once; updateCurrentStatus enables the box only when
			// every line is trained.
			m_bModelUse = m_oChkBox_Use.isChecked();
			VocabSetting.setIntToDynamicIni(
					MODEL_SECTION, KEY_USE_MODEL, m_bModelUse ? VALUE_MODEL_USE: VALUE_MODEL_UNUSE);
		}
    	
    }; 
	
	/**
	 * Shared by both buttons of the delete-model dialog; only the positive button (BUTTON1)
	 * changes anything.
	 */
	private DialogInterface.OnClickListener DelDlgListener = new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which)
		{
			File f = null;
			// Walks the flags from the last index down and deletes the feature file of each
			// trained line; untrained lines are skipped.
			int i = m_bTrained.length - 1;

			if(which == DialogInterface.BUTTON1) {
				for(; i >=0 ; i--) {
					if(m_bTrained[i]) {
						f = new File(getFeatureFilename(m_oLastInst, i));
						if(f != null)
							f.delete();
						f = null;
					}
				}
				// Closes and reopens each handle in its own mode, so the page continues with fresh
				// engine handles.
				releaseDigitEngine(m_hDigVsr8k, false);
				m_hDigVsr8k = getDigitEngine(false);
				if(Utility.isSupport16KSampleRate()) {
					releaseDigitEngine(m_hDigVsr16k, true);
					m_hDigVsr16k = getDigitEngine(true);
				}

				// Resets in-memory state to nothing trained, so the first untrained line becomes 0
				// when the list is non-empty.
				Arrays.fill(m_bTrained, false);
				m_iTrained = 0;
				m_iIdx = getFirstUntrained();
				m_listAdp.setIndexedItm(m_iIdx, true);
				m_oChkBox_Use.setChecked(false);
				m_bModelUse = false;
				m_oBtn_Train.setEnabled(true);
				// The model file entry and the use flag are reset in the ini now; the trained
				// indexes are written later by onPause because m_bTrainChanged is set.
				VocabSetting.setStringToDynamicIni(MODEL_SECTION, "AdaptModelFile", VALUE_NULL);
				VocabSetting.setIntToDynamicIni(MODEL_SECTION, KEY_USE_MODEL, VALUE_MODEL_UNUSE);
				updateCurrentStatus();
				m_bTrainChanged = true;
			}

		}
		
	};
	
	/**
	 * Opens an adaptation handle for the first language the engine reports, in 8 kHz or 16 kHz
	 * mode; returns 0 when no language is reported, OpenAdaptation fails or an exception is
	 * thrown. Each handle is later closed with releaseDigitEngine using the same mode flag.
	 */
	protected static int getDigitEngine(boolean bIs16k) {
		int handle = 0;
		
		try {
			Digit.SetDigitUse16kModel(bIs16k);
			
			// Room for up to 10 language ids; only the first one is used.
			short[] p_uLang = new short[10];
			if(Digit.GetSupportLang(p_uLang) > 0) {
				Log.d("[getDigitEngine] lang id=%d", p_uLang[0]);
				handle = Digit.OpenAdaptation(p_uLang[0], null, null);
				if(handle == 0) {
					Log.e("[getDigitEngine] Digit VSR is null");
				}
			} else {
				Log.e("[getDigitEngine] no support Digit engine");
				handle = 0;
			}
		} catch(Exception e) {
			Log.e("[getDigitEngine] fail", e);
		}

		return handle;
	}
	
	/**
	 * Builds the absolute path of a line's feature file in the app files directory; with a null
	 * context only the bare file name is returned.
	 */
	protected static String getFeatureFilename(Context context, int iIndex) {
		StringBuffer sb = new StringBuffer();
		String strFeatureFilename = Utility.getLangFileName(context,
				String.format(FEATURE_FILENAME, iIndex), '.', true);
		if(context != null)
			sb.append(context.getFilesDir().getAbsolutePath()).append(File.separator);
		return sb.append(strFeatureFilename).toString();
	}
	
	protected static String getModelFilename(Context context) {
		// Same layout as getFeatureFilename, for the single model file.
		String strModelFilename = Utility.getLangFileName(context, MODEL_FILENAME, '.', true);
		if(context != null)
			return context.getFilesDir().getAbsolutePath() + File.separator + strModelFilename;
		else
			return strModelFilename;
	}
	
	protected static boolean isDigitModelUsed() {
		// Any stored value other than VALUE_MODEL_USE counts as not used.
		return VocabSetting.getIntFromDynamicIni(MODEL_SECTION, 
				KEY_USE_MODEL) == VALUE_MODEL_USE;
	}
	
	/**
	 * Table entry mapping a script token (m_szSrc) to display text (m_szDst), with an empty
	 * replacement stored as null. It is both the element type of the sorted table and, through
	 * compare, the comparator that binary-searches that table with a char[] piece of script.
	 */
	private static class ExtraDigiInfo implements Comparable<Object>, Comparator<Object> {
		private String m_szSrc = null;
		private String m_szDst = null;
		
		private ExtraDigiInfo(String szSrc, String szDst) {
			m_szSrc = szSrc;
			m_szDst = (szDst != null && szDst.length() > 0) ? szDst : null;
		}
		
		/**
		 * <p><b>说明：</b>在两个对象之间比较。${@link ExtraDigiInfo}类对象具过滤规则的无序特性。
		 * </p>
		 * <p><b>参数说明：</b><br>
		 * o1 - 第一个对象<br>
		 * o2 - 第二个对象</p>
		 * <p><b>返回值：</b><br>
		 * o1 &lt; o2 : 小于0<br>
		 * o1 = o2 : 0<br>
		 * o1 &gt; o2 : 大于0</p>
		 */
		public int compare(Object o1, Object o2)
		{
			// Gives -1 when neither argument is an ExtraDigiInfo. Arrays.binarySearch passes the
			// table element first and the char[] key second, so key lookups go through compareTo.
			int iRet = -1;
			if(o1 != null && o1 instanceof ExtraDigiInfo) {
				iRet = ((ExtraDigiInfo)o1).compareTo(o2);
			} else if(o2 != null && o2 instanceof ExtraDigiInfo) {
				iRet = ((ExtraDigiInfo)o2).compareTo(o1) * -1;
			}
			
			return iRet;
		}
	
		public int compareTo(Object o) {
			// Between entries, those without a replacement sort before those with one, and each
			// group is ordered by source string, so "10" falls between "1" and "2".
			int iRet = -1;
			if(o == null) {
				iRet = 1;
			} else if(o instanceof ExtraDigiInfo) {
				ExtraDigiInfo oCmp = (ExtraDigiInfo)o;
				iRet = (m_szDst != null) ? 
						((oCmp.m_szDst != null) ? m_szSrc.compareTo(oCmp.m_szSrc) : 1) : 
						((oCmp.m_szDst != null) ? -1 : m_szSrc.compareTo(oCmp.m_szSrc));
			} else if(o instanceof char[]) {
				// Against a key, an entry without a replacement always reports itself smaller,
				// steering the search past the null group at the front of the sorted table.
				if(m_szDst == null) {
					iRet = -1;
				} else {
					// A key matches when it starts with the source and no digit follows it: key
					// "12" against entry "1" fails because '2' follows, so the search moves on to
					// entry "12"; key "1" against "1" matches.
					String szSrc = new String((char[])o);
					iRet = 	szSrc.startsWith(m_szSrc) && 
							((szSrc.length() <= m_szSrc.length()) || !Character.isDigit(szSrc.charAt(m_szSrc.length()))) ?
							0 : m_szSrc.compareTo(szSrc);
				}
			} else {
				// Any other argument type is rejected.
				throw new ClassCastException(String.format(
						"Unable to translates %s to compatable type", o.getClass().toString()));
			}
			
			return iRet;
		}

	}

	
	/**
	 * Turns each engine script line into display text: adjacent digits are grouped in pairs and
	 * each piece is replaced by its table text when that text is non-empty, with "-" becoming a
	 * space. For example "3-12" reads as pieces "3", "-" and "12" and becomes the texts for 3 and
	 * 12 separated by a space. Every row starts with the untrained icon.
	 */
	private List<IconifiedText> loadDigitTrainScript(int hVSR)
	{
		List<IconifiedText> l = new ArrayList<IconifiedText>();
		Object[] p_oExtraScript = new Object[] {
			new ExtraDigiInfo("-", " "),
			new ExtraDigiInfo("0", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_0")),
			new ExtraDigiInfo("1", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_1")),
			new ExtraDigiInfo("2", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_2")),
			new ExtraDigiInfo("3", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_3")),
			new ExtraDigiInfo("4", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_4")),
			new ExtraDigiInfo("5", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_5")),
			new ExtraDigiInfo("6", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_6")),
			new ExtraDigiInfo("7", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_7")),
			new ExtraDigiInfo("8", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_8")),
			new ExtraDigiInfo("9", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_9")),
			new ExtraDigiInfo("10", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_10")),
			new ExtraDigiInfo("11", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_11")),
			new ExtraDigiInfo("12", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_12")),
			new ExtraDigiInfo("13", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_13")),
			new ExtraDigiInfo("14", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_14")),
			new ExtraDigiInfo("15", VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_15")) };

		// One shared buffer; each line is read up to its first 0 char.
		char[] p_cScript = new char[128];
		StringBuffer sb = new StringBuffer();
		// Any entry serves as the comparator, because compare never looks at its receiver.
		Comparator<Object> oCmp = (ExtraDigiInfo)p_oExtraScript[0];
		
		// Line 0 query returns the total number of script lines
		int iScriptCount = Digit.GetScript(hVSR, (short)0, p_cScript);
		// A negative count is only logged; the loop below then adds no rows and the list stays
		// empty.
		if(iScriptCount < 0)
			Log.w("[loadDigitTrainScript] GetScript fail", iScriptCount);
		// Sorting with compareTo gives the order the comparator's key search relies on.
		Arrays.sort(p_oExtraScript);
		
		for(int i=0; i < iScriptCount; i++) {
			// Refills the shared buffer with line i before it is split.
			Digit.GetScript(hVSR, (short)i, p_cScript);
			int p = 0;
			int j = -1;
			
			sb.setLength(0);
			while(p_cScript[p] != 0) {
				int cnt = 1; 
				char p_cPiece[];
				// Two consecutive digits form one piece, and the first test keeps p + 1 inside the
				// buffer; anything else is a one-char piece.
				if((p <= p_cScript.length - 2) && 
						p_cScript[p + 1] != 0 && 
						Character.isDigit(p_cScript[p]) && 
						Character.isDigit(p_cScript[p + 1])) {
					p_cPiece = new char[2];
					p_cPiece[0] = p_cScript[p];
					p_cPiece[1] = p_cScript[p + 1];
					cnt = p_cPiece.length;
				} else {
					p_cPiece= new char[1];
					p_cPiece[0] = p_cScript[p];
				}
				
				// A negative result means no entry matched, and the piece is copied unchanged.
				j = Arrays.binarySearch(p_oExtraScript, p_cPiece, oCmp);
				if(j < 0)
					sb.append(p_cPiece);
				else
					sb.append(((ExtraDigiInfo)p_oExtraScript[j]).m_szDst);
				
				// Advances past the one or two chars just consumed.
				p += cnt;
			}
			
			l.add(new IconifiedText(sb.toString(), m_iconUntrain));
		}
		
		sb = null;
		
		return l;
	}
	
	/**
	 * Static reader of the same "@"-joined list, returning the indexes in stored order with no
	 * range check. A missing, empty or "NULL" value gives an empty array, and the first unparsable
	 * token ends parsing while keeping earlier ones, so "3@x@0" gives [3].
	 */
	protected static Integer[] loadTrainedIndex(){
		Integer[] p_i = new Integer[0];
		ArrayList<Integer> al = new ArrayList<Integer>(16);
		String s = VocabSetting.getStringFromDynamicIni(MODEL_SECTION, KEY_TRAINED_IDX);
		String szToken = null;
		if(s == null || s.compareTo(VALUE_EMPTY) == 0 || s.compareTo(VALUE_NULL) == 0)
			return p_i;
		
		Integer i = null;
		StringTokenizer st = new StringTokenizer(s, "@");
		while(st.hasMoreElements()) {
			try {
				szToken = st.nextToken();
				i = new Integer(szToken);
			} catch(NoSuchElementException nsee) {
				Log.e("[loadTrainedStates] nextToken fail", nsee);
				break;
			} catch(NumberFormatException nfe) {
				Log.e("[loadTrainedStates] valueOf %s fail", nfe, szToken);
				break;
			}
			
			al.add(i);
		} // Eof while
		
		// The zero-length array only supplies the element type, so toArray allocates one of the
		// right size.
		return al.toArray(p_i);
	
	}

	/**
	 * Builds one flag per line from the stored list and recounts m_iTrained; out-of-range indexes
	 * are skipped and the first unparsable token ends parsing. Example: "5@2@0" with nTotal 4 sets
	 * flags 0 and 2 and gives m_iTrained 2.
	 */
	private boolean[] loadTrainedStates(int nTotal){
		String szToken = null;
		boolean[] p_b = new boolean[nTotal];
		String s = VocabSetting.getStringFromDynamicIni(MODEL_SECTION, KEY_TRAINED_IDX);
		Arrays.fill(p_b, false);
		m_iTrained = 0;
		Log.i("[loadTrainedStates] Got trained index: \"%s\"", s);
		
		if(s == null || s.compareTo(VALUE_EMPTY) == 0 || s.compareTo(VALUE_NULL) == 0)
			return p_b;
		
		int i = 0;
		StringTokenizer st = new StringTokenizer(s, "@");
		while(st.hasMoreElements()) {
			try {
				szToken = st.nextToken();
				i = Integer.valueOf(szToken);
			} catch(NoSuchElementException nsee) {
				Log.e("[loadTrainedStates] nextToken fail", nsee);
				break;
			} catch(NumberFormatException nfe) {
				Log.e("[loadTrainedStates] valueOf fail %s", nfe, szToken);
				break;
			}
			
			if(i >= 0 && i < p_b.length) {
				p_b[i] = true;
				m_iTrained++;
			} 
		} // Eof while

		return p_b;
	}
	
	/**
	 * Closes a handle in the given mode; a 0 handle is ignored. Returns true only when
	 * CloseAdaptation reports 0.
	 */
	protected static boolean releaseDigitEngine(int hEngine, boolean b16k) {
		boolean bRet = false;
		if(hEngine != 0) {
			Digit.SetDigitUse16kModel(b16k);
			int r = Digit.CloseAdaptation(hEngine);
			
			if(r != 0) {
				Log.e("[releaseDigitEngine] CloseAdaptation fail: %d", r);
			} else {
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	/**
	 * Writes the adaptation feature of line i to its feature file and returns true only when the
	 * file was fully written. Each engine is queried twice: first with a null buffer to get the
	 * length, then with a buffer of that size, which must return 0.
	 */
	private boolean saveFeature(int hEngine8k, int hEngine16k, int i, boolean b16kSupport) {
		byte[] p_b8k = null;
		byte[] p_b16k = null;
		boolean bRet = false;
		int 	iFeatureLen8k = 0,
				iFeatureLen16k = 0,
				r8k = 0, r16k = 0;
		
		// Get feature by every SR mode 8k, 16k to discriminate difference between these two model
		Digit.SetDigitUse16kModel(false);				
		iFeatureLen8k = Digit.GetAdaptFeature(hEngine8k, i, null);
		if(b16kSupport) {
			Digit.SetDigitUse16kModel(true);
			iFeatureLen16k = Digit.GetAdaptFeature(hEngine16k, i, null);
		}
		
		String szFileName = getFeatureFilename(this, i);
		
		do
		{
			// Stops when a needed length is not positive; without 16 kHz support the 16k length
			// stays 0 and is not checked.
			if(iFeatureLen8k <= 0 || (b16kSupport && iFeatureLen16k <= 0)){
				Log.e("[saveFeature] GetAdaptFeature(%d) fail", i);
				break;
			}
			
			if(szFileName == null){
				Log.e("[saveFeature] GetAdaptFeature(%d) fail", i);
				break;
			}
			
			p_b8k = new byte[iFeatureLen8k];
			// Without 16 kHz support this is a zero-length array, and r16k stays 0.
			p_b16k = new byte[iFeatureLen16k];

			Digit.SetDigitUse16kModel(false);				
			r8k = Digit.GetAdaptFeature(hEngine8k, i, p_b8k);
			if(b16kSupport) {
				Digit.SetDigitUse16kModel(true);
				r16k = Digit.GetAdaptFeature(hEngine16k, i, p_b16k);
			}
			
			if(r8k != 0 || r16k != 0){
				Log.e("[saveFeature] GetAdaptFeature(%d) fail", i);
				break;
			}
			
			DataOutputStream stream = null;
			try {
				// Layout is the 8k length, the 16k length (0 without 16 kHz), the 8k bytes, then
				// the 16k bytes when supported; lengths 300 and 500 give 4 + 4 + 300 + 500 = 808
				// bytes.
				stream = new DataOutputStream(new FileOutputStream(szFileName));
				stream.writeInt(iFeatureLen8k);	// write feature length 8k first
				stream.writeInt(iFeatureLen16k);	// write feature 16k length
				stream.write(p_b8k);			// write feature content
				if(b16kSupport)
					stream.write(p_b16k);
				stream.close();
				bRet = true;
			} catch (IOException e) {
				Log.e("", e);
				if(stream != null)
					try	{stream.close();} catch (IOException e2){}
			}
			
			
		}while(false);
	
		p_b16k = p_b8k = null;
		
		return bRet;
	}
	
	/**
	 * Clears every flag and the dirty flag but leaves m_iTrained and the feature files as they
	 * are; returns false when the list or the flags are not loaded yet.
	 */
	public boolean cleanAllTrainedState()
	{
		boolean bRet = true;
		
		do {
			if(m_listScript == null) {
				Log.w("[cleanAllTrainedState] Error: Script list is empty");
				bRet = false;
				break;
			}
			
			if(m_bTrained == null) {
				Log.w("[cleanAllTrainedState] Error: Script training state not initiated");
				bRet = false;
				break;
			}
			
			Arrays.fill(m_bTrained, false);
			m_bTrainChanged = false;
			
		} while(false);
		
		return bRet;
	}
	
	/**
	 * Lowest untrained index, or -1 when every line is trained.
	 */
	public int getFirstUntrained() {
		return getNextUntrained(-1);
	}
	
	/**
	 * Finds the lowest untrained index at or after idx, else the lowest one before idx, else -1.
	 * An idx below 0, or at or past the last line, is treated as 0. Example: 5 lines with 0, 1 and
	 * 3 trained, idx 1 gives 2, and idx 4 resets to 0 and also gives 2. After a save, MSG_REC_NEXT
	 * passes the just-trained index, which is skipped because its flag is now set.
	 */
	public int getNextUntrained(int idx) {
		int idxRet = -1, i;
		
		if(idx < 0 || (idx >= (m_listScript.size() - 1)) )
			idx = 0;
		
		for(i = m_listScript.size() - 1; i >= idx; i--) {
			if(!isTrained(i) && (idxRet < 0 || i < idxRet))
				idxRet = i;
		}
		
		// The wrap-around pass below idx runs only when nothing at or above idx is untrained.
		if(idxRet < 0)
			for(i = idx - 1; i >= 0; i--) {
				if(!isTrained(i) && (idxRet < 0 || i < idxRet))
					idxRet = i;
			}
		
		return idxRet;
	}
	
	/**
	 * False before the flags are loaded; iIdx must lie inside the flags array.
	 */
	public boolean isTrained(int iIdx){
		return (m_bTrained != null && m_bTrained[iIdx]);
	}
	
	/**
	 * Stores trained indexes highest first, joined by "@": flags set at 0, 2 and 3 give "3@2@0",
	 * and no trained line gives "", which readers treat as none. Clears the dirty flag.
	 */
	private void saveTrainedStates(boolean[] p_b) {
		StringBuilder sb = new StringBuilder();
		boolean bHasOne = false;

		if(p_b != null) {
			for(int i = p_b.length - 1; i >= 0; i--) {
				if(p_b[i]) {
					sb.append(bHasOne ? "@" : VALUE_EMPTY).append(Integer.toString(i));
					bHasOne = true;
				}
			}
		}
		
		Log.i("[saveTrainedStates] Set trained index: \"%s\"", sb.toString());
		VocabSetting.setStringToDynamicIni(MODEL_SECTION, KEY_TRAINED_IDX, sb.toString());
		m_bTrainChanged = false;
	}
	
	/**
	 * Sets one flag and marks the state dirty, rejecting an index outside the script or flags that
	 * are not loaded. m_iTrained is not adjusted here, so callers must do it.
	 */
	public boolean setTrainedState(int iIdx, boolean bState) {
		boolean bRet = true;
		
		do {
			if(m_bTrained == null) {
				Log.w("[setTrainedState] Error: Script training state not initiated");
				bRet = false;
				break;
			}
			
			if(iIdx < 0 || m_listScript == null || iIdx >= m_listScript.size()) {
				Log.w("[setTrainedState] Error: Script index(%d) out of bound (0 to %d)", 
						iIdx, (m_listScript != null) ? m_listScript.size() : 0);
				bRet = false;
				break;
			}
	
			m_bTrained[iIdx] = bState;
			m_bTrainChanged = true;
		} while(false);
		
		return bRet;		
	}
	
	/**
	 * Redraws icons from m_bTrained, scrolls to the current line or row 0, and shows trained/total
	 * such as "3/16". Delete is enabled when any line is trained and the use checkbox only when
	 * all are. m_bTrained needs at least as many entries as the adapter.
	 */
	private void updateCurrentStatus() {
		int itmCnt = m_listAdp.getCount();
		
		for(int i = 0; i < itmCnt; i++) {
			m_listAdp.setIcon((m_bTrained[i] ? m_iconTrained : m_iconUntrain), i);
		}
		m_oList_Script.setSelection((m_iIdx >= 0) ? m_iIdx : 0);
		m_oLabel_Num.setText(m_iTrained + "/" + itmCnt);
		
		if(m_oBtn_DelModel != null) {
			m_oBtn_DelModel.setEnabled(m_iTrained > 0);
		}

		if(m_oChkBox_Use != null) {
			m_oChkBox_Use.setEnabled(m_iTrained >= m_listScript.size());
			m_oChkBox_Use.setChecked(m_bModelUse);
		}
	}
	
	/**
	 * Optionally stops the recorder, then disarms the callback, then optionally stops adaptation
	 * on both engines with false.
	 */
	private void stopAction(boolean bStopRecorder, boolean bStopEngine) {
		if(bStopRecorder) {
			m_oRec.stopRecording();
		}

		mRecordingCount = -1;
		if(bStopEngine) {
			Digit.SetDigitUse16kModel(false);
			Digit.StopSetAdaptData(m_hDigVsr8k, false);
			
			if(Utility.isSupport16KSampleRate()) {
				Digit.SetDigitUse16kModel(true);
				Digit.StopSetAdaptData(m_hDigVsr16k, false);
			}
		}
	}

	/**
	 * Called for each audio buffer: bFirst opens the temp wave file and starts adaptation for
	 * m_iIdx, bLast ends the take, and other buffers are fed to the engines. Results reach the UI
	 * as m_oAct messages. iRet only decides whether the temp file is closed at the end; the
	 * callback returns 0 on every path.
	 */
	private AudioRecorder.AudioRecorderCallback AudioRecListener = new AudioRecorder.AudioRecorderCallback(){

		@Override
		public int OnAudioRecListener(short[] p_buff8k, int iSampleLength, boolean bFirst, boolean bLast)
		{
			short[] p_buff16k = null;
			int r8k = 0, r16k = 0, iRet = 0;

			// With 16 kHz support the incoming buffer goes to the 16k engine, and a converted 8k
			// copy feeds the 8k engine and the wave file.
			if(Utility.isSupport16KSampleRate()) {	
				p_buff16k = p_buff8k;
				p_buff8k = Utility.convert16kAudioTo8k(p_buff16k);
			}

			do {
				// Before Record, or after a finished, failed or stopped take, buffers are dropped.
				if(mRecordingCount == -1) {
					iRet = 0;
					break;
				}
				
				if(bFirst) {
					Log.i("[OnAudioRecListener] Callback first into");

					try	{
						// Temp wave file in private storage, played back by
						// MSG_REC_ADD_SAMPLES_OK; if it cannot be created, audio is simply not
						// saved and adaptation goes on.
						m_streamFile_RecBuf = m_oLastInst.openFileOutput("DigitTrain.wav", MODE_PRIVATE);
						m_streamData_RecBuf = new DataOutputStream(m_streamFile_RecBuf);
						ToolKit.writeTempWaveHeader(m_streamData_RecBuf);
					} catch (IOException e) {
						Log.e("Create temporary file fail", e);
						if(m_streamData_RecBuf != null)
							try	{m_streamData_RecBuf.close();} catch (IOException e2){}
						
						m_streamData_RecBuf = null;
					}

					Digit.SetDigitUse16kModel(false);
					r8k = Digit.StartSetAdaptData(m_hDigVsr8k, (short)m_iIdx);
					if(Utility.isSupport16KSampleRate()) {
						Digit.SetDigitUse16kModel(true);
						r16k = Digit.StartSetAdaptData(m_hDigVsr16k, (short)m_iIdx);
					}

					// Either engine failing to start aborts the take without stopping adaptation,
					// shows the system-fail text and dismisses after 300 ms.
					if(r8k != 0 || r16k != 0) {
						Log.e("Callback first DigitStartSetAdaptData fail, ret8k=%d, ret16k=%d", r8k, r16k);
						stopAction(true, false);
						m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_SYS_FAIL"));
						m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 300);
						iRet = 1;
						break;
					}
					
					m_bStartAdapt = true;
					Log.i("[OnAudioRecListener] Callback first leave");
				}
				
				// STOP RECORD PROCESS 
				if(bLast) {
					// Stops adaptation only if it was started; these stops pass false, unlike the
					// success path.
					if(m_bStartAdapt) {
						Log.d("[DigitTrain] StopSetAdapt");
						Digit.SetDigitUse16kModel(false);
						Digit.StopSetAdaptData(m_hDigVsr8k, false);
						if(Utility.isSupport16KSampleRate()) {
							Digit.SetDigitUse16kModel(true);
							Digit.StopSetAdaptData(m_hDigVsr16k, false);
						}
						m_bStartAdapt = false;
					}
					
					// A length of 1 on the last call marks a user break, which shows a message and
					// dismisses after 3 s; any other length just ends the take.
					switch(iSampleLength){
					case 1:		// user break
						stopAction(false, true);
						Log.i("[OnAudioRecListener] Got user recording break!");
						m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_USER_BREAK"));
						m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 3000);
						iRet = 1;
						break;
					default:
						iRet = 0;
						break;
					}
					break;
				}
	
				// Callback    ADDED TO ENGINE
				try	{
					// The file receives the 8k stream in both modes.
					if(m_streamData_RecBuf != null)
						m_streamData_RecBuf.write(
								ToolKit.convShortArray2ByteArray(p_buff8k, 0, p_buff8k.length));
				} catch (IOException e)	{
					Log.e("Write temporary wave file failed", e);
				}
					
				// Counts fed buffers, both for the timeout and for the wave header size.
				++mRecordingCount;
				Digit.SetDigitUse16kModel(false);
				r8k = Digit.SetAdaptData(m_hDigVsr8k, p_buff8k, p_buff8k.length);
				if(Utility.isSupport16KSampleRate()) {
					Digit.SetDigitUse16kModel(true);
					r16k = Digit.SetAdaptData(m_hDigVsr16k, p_buff16k, p_buff16k.length);
				} else {
					// Without 16 kHz support the 16k result is forced to finished, so only the 8k
					// engine decides.
					r16k = Digit.DigitRecog_Msg_Viterbi_Finished;
				}
	
				// Finished: the engine has enough data
				if(r8k == Digit.DigitRecog_Msg_Viterbi_Finished && r16k == Digit.DigitRecog_Msg_Viterbi_Finished) {
					// Statement: End record process
					Log.i("[OnAudioRecListener] Callback DigitSetAdaptData ret OK");
					// m_bStartAdapt stays true here so that MSG_REC_ADD_SAMPLES_OK can stop
					// adaptation with true.
					m_oRec.stopRecording();
	
					if(m_streamData_RecBuf != null)	{
						try	{
							// Data size is count × 1280 bytes, that is 640 two-byte samples per
							// buffer; 10 buffers give 12800.
							ToolKit.writeTempWaveHeaderSize(
									m_streamFile_RecBuf, m_streamData_RecBuf, 
									mRecordingCount * (640 * 2));
							m_streamData_RecBuf.close();
						} catch (IOException e)	{
							Log.e("[OnAudioRecListener] Finish output stream fail", e);
						}
					}
					else {
						Log.w("[OnAudioRecListener] Warning: The output stream not found");
					}
					
					// Disarms the callback so buffers arriving before the recorder stops are
					// ignored.
					m_streamData_RecBuf = null;
					mRecordingCount = -1;
						
					// Invoke confirm dialog
					m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_ADD_SAMPLES_OK));
					iRet = 0;
					break;
				} 
				
				// Not by user condition failed  : the SR engine call back      
				if(r8k == Digit.DigitRecog_Msg_Viterbi_Timeout || r16k == Digit.DigitRecog_Msg_Viterbi_Timeout ||
						mRecordingCount >= NUM_CALLBACK_TIMEOUT) {
					// Either engine reporting a timeout, or mRecordingCount reaching 125 buffers,
					// ends the take here.
					Log.w("Callback addSample timeout");
					stopAction(true, true);
					m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_TIMEOUT"));
					m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000);
					iRet = 1;
					break;
				}
	
				// Keep feeding the engine
				if(r8k == Digit.DigitRecog_Msg_Viterbi_Need_More_Samples || r16k == Digit.DigitRecog_Msg_Viterbi_Need_More_Samples) {
					// If either engine wants more audio, recording continues; this also covers one
					// engine finished and the other not.
					iRet = 0;
					break;
				}
				
				// Any other result combination is treated as a failure.
				Log.e("Callback addSample ret fail, ret8k=%d, ret16k=%d", r8k, r16k);
				stopAction(true, true);
				m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_SYS_FAIL"));
				m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000);
				iRet = 1;
			} while(false);
	
			
			// After an abort or the last buffer, the temp file is closed if still open.
			if(iRet != 0 || bLast) {
				if(m_streamData_RecBuf != null) {
					try {
						m_streamData_RecBuf.close();
					} catch(IOException ie) {
						Log.w("Close temporary file failed", ie);
					}
					m_streamData_RecBuf = null;
				}
			}

			return 0;
		}
	};
	
	/**
	 * Posted from onResume after super.onResume, so the scroll restore runs later through the
	 * handler.
	 */
	private Runnable m_oRun_SetIdx = new Runnable() {

		public void run()
		{
			m_oAct.sendMessage(m_oAct.obtainMessage(MSG_UI_SETSEL));
		}
		
	};

	/**
	 * Builds the engines, script, list and widgets with their focus order, restores the scroll
	 * position and dirty flag, and creates the recorder for the supported rate. onResume relies on
	 * m_listScript set here.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set before any dialog, callback or file path uses it.
		m_oLastInst=this;
		m_bTrainChanged=false;
		
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		
		setContentView(R.layout.page_digittrain);
		
		m_iconUntrain = getResources().getDrawable(R.drawable.null_icon2);
		m_iconTrained = getResources().getDrawable(R.drawable.trained2);
		
		m_hDigVsr8k = getDigitEngine(false);
		m_hDigVsr16k = Utility.isSupport16KSampleRate() ? getDigitEngine(true) : 0;

		// Lines come from the 8k handle, and both engines are trained with the same m_iIdx.
		m_listScript = loadDigitTrainScript(m_hDigVsr8k);
		m_bModelUse = isDigitModelUsed();
		
		AdvIconifiedTextListAdapter.setIndexedIcon(getResources().getDrawable(R.drawable.current));
		m_listAdp = new AdvIconifiedTextListAdapter(this);
		m_listAdp.setListItems(m_listScript);
		
		m_oList_Script = (ListView)findViewById(R.id.listDigitTrain);
		m_oList_Script.setAdapter(m_listAdp);
		m_oList_Script.setOnItemClickListener(ItemClickListener_List);
		m_oList_Script.setOnItemLongClickListener(ItemLongClickListener_List);
		m_oList_Script.setNextFocusLeftId(R.id.btnDigitTrain);
		m_oList_Script.setNextFocusRightId(R.id.btnDigitTrain);
		registerForContextMenu(m_oList_Script);
		
		m_oBtn_Train = (Button)findViewById(R.id.btnDigitTrain);
		m_oBtn_Train.setOnClickListener(BtnClickListener_Rec);
		m_oBtn_Train.setText(VocabSetting.getStringFromStaticIni("IDS_RECORD"));
		m_oBtn_Train.setNextFocusLeftId(R.id.listDigitTrain);
		m_oBtn_Train.setNextFocusRightId(R.id.btnDelDigitModel);
		
		m_oBtn_DelModel = (Button)findViewById(R.id.btnDelDigitModel);
		m_oBtn_DelModel.setOnClickListener(BtnClickListener_DelModel);
		m_oBtn_DelModel.setText(VocabSetting.getStringFromStaticIni("IDS_DELETE_MODEL"));
		m_oBtn_DelModel.setNextFocusLeftId(R.id.btnDigitTrain);
		m_oBtn_DelModel.setNextFocusRightId(R.id.useDigitModel);
		
		m_oChkBox_Use = (CheckBox)findViewById(R.id.useDigitModel);
		m_oChkBox_Use.setText(VocabSetting.getStringFromStaticIni("IDS_USE_ADAPTED_SA_MODEL"));
		m_oChkBox_Use.setOnClickListener(ClickListener_UseModel);
		m_oChkBox_Use.setNextFocusLeftId(R.id.btnDelDigitModel);
		m_oChkBox_Use.setNextFocusRightId(R.id.listDigitTrain);
		m_oChkBox_Use.setChecked(false);
		
		m_oLabel_Num = (TextView)findViewById(R.id.digitTrain_trainNum);
		((TextView)findViewById(R.id.digitTrain_temp01)).setText(VocabSetting.getStringFromStaticIni("IDS_DIGIT_MODEL_ADAPT"));
		
		setTitle(getIntent().getStringExtra(VocabSetting.INTENT_FIELD_PAGE_TIT)); //set the middle text on the title bar
		// Present after recreation; m_iLastIdx_Script drives m_oRun_SetIdx in onResume.
		if(savedInstanceState != null) {
			m_iLastIdx_Script = savedInstanceState.getInt(BUND_KEY_IDX_SCRIPT, -1);
			m_bTrainChanged= savedInstanceState.getBoolean(BUND_TRAIN_CHANGE, false);
		}
		
		// The 16 kHz recorder uses a buffer twice the 640 used at 8 kHz.
		if(Utility.isSupport16KSampleRate()) {
			m_oRec = new AudioRecorder(this,
					AudioRecListener, 
					5, 
					640 * 2, 
					AudioRecorder.AUDIO_FORMAT.REC_16K, AudioRecorder.AUDIO_FORMAT.REC_16K, 
					R.drawable.btn_stop_record);
		} else {
			m_oRec = new AudioRecorder(this,
					AudioRecListener, 
					5, 
					640, 
					AudioRecorder.AUDIO_FORMAT.REC_8K, AudioRecorder.AUDIO_FORMAT.REC_8K, 
					R.drawable.btn_stop_record);
		}
		m_oRec.setTitle(VocabSetting.getStringFromStaticIni("IDS_RECORD"));
		
		m_oAct = new ActionHandler();
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on, dimmed, during a take; released when the dialog is dismissed or in
		// onPause.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | 
			PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());
		mWakeLock.setReferenceCounted(false);
	}

	/**
	 * Created in onCreate, so its messages run on the main thread where dialogs and widgets are
	 * touched.
	 */
	class ActionHandler extends Handler
	{
		public void handleMessage(Message msg){
			switch(msg.what)
			{
			case MSG_REC_ADD_SAMPLES_OK:
				// The success path stops adaptation with true on each engine, unlike the abort
				// paths.
				if(m_bStartAdapt) {
					Log.d("[DigitTrain] StopSetAdapt");
					Digit.SetDigitUse16kModel(false);
					Digit.StopSetAdaptData(m_hDigVsr8k, true);
					if(Utility.isSupport16KSampleRate()) {
						Digit.SetDigitUse16kModel(true);
						Digit.StopSetAdaptData(m_hDigVsr16k, true);
					}
					m_bStartAdapt = false;
				}
				// Dismisses now and confirms 100 ms later, after the recorder dialog is gone,
				// while the take plays back.
				m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER));
				// Ask for confirmation before saving the feature
				m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_CONFIRM), 100);
				// Play back the recorded sample
				PlayStreamAudio oPlayer = Utility.getPlayStreamAudio();
				oPlayer.clearItems();
				oPlayer.addWaveFileAudioItem(getFilesDir().getAbsolutePath() + "/DigitTrain.wav");
				oPlayer.play(false, false);
			break;
			
			case MSG_REC_CONFIRM:
				// Yes saves the feature and moves on; No leaves the line untrained and current, so
				// Record retries it.
				new AlertDialog.Builder(DigitTrainPage.this)
				.setCancelable(false)
				.setTitle(VocabSetting.getStringFromStaticIni("IDS_DIGIT_TRAINER"))
				.setIcon(android.R.drawable.star_big_on)
				.setMessage(VocabSetting.getStringFromStaticIni("IDS_DIGIT_CONFIRM_REC"))
				.setPositiveButton(VocabSetting.getStringFromStaticIni("IDS_YES"), 
				new DialogInterface.OnClickListener(){
		
					public void onClick(DialogInterface dialog, int which)
					{
						if(!saveFeature(m_hDigVsr8k, m_hDigVsr16k, m_iIdx, 
								Utility.isSupport16KSampleRate())) {
							Toast.makeText(m_oLastInst,
									VocabSetting.getStringFromStaticIni("IDS_DG_SAVE_FAIL"), Toast.LENGTH_LONG).show();
							Log.e("[handleMessage] saveFeature fail: MSG_REC_ADD_SAMPLES_OK");
						} else {
							// The count grows only when the line was untrained, so re-recording a
							// trained line leaves it unchanged.
							if(!m_bTrained[m_iIdx])
								m_iTrained++;
							
							m_bTrained[m_iIdx] = true;
							
							// Once every line is trained, the adapted model is turned on.
							if(m_iTrained >= m_listScript.size()){
								m_bModelUse = true;
								VocabSetting.setIntToDynamicIni(MODEL_SECTION, 
										KEY_USE_MODEL, 
										m_bModelUse ? VALUE_MODEL_USE: VALUE_MODEL_UNUSE);	
							}
							
							updateCurrentStatus();
							m_bTrainChanged = true;
							// Chains straight into recording the next untrained line.
							m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_NEXT));
						}
					}
				})
				.setNegativeButton(
					VocabSetting.getStringFromStaticIni("IDS_NO")
					, null)
				.show();
				break;
		
			case MSG_REC_DISMISS_RECORDER:
				m_oRec.stopRecording();
				// The wake lock is released and the dialog dismissed only when the recorder dialog
				// exists.
				if(m_bHasDialog) {
					mWakeLock.release();
					dismissDialog(AudioRecorder.ID_DIALOG_DIGIT_TRAIN);
				}
				break;

			case MSG_UI_SETSEL:
			{
				// Restores the saved scroll position when one was recorded.
				if(m_iLastIdx_Script >= 0) {
					m_oList_Script.setSelection(m_iLastIdx_Script);
				}
				break;
			}
			
			case MSG_REC_NEXT:
			{
				// -1 means every line is trained; it disables Record and ends the chain.
				m_iIdx = getNextUntrained(m_iIdx);
				// update icon first
				m_listAdp.setIndexedItm(m_iIdx, true);
				m_oBtn_Train.setEnabled(m_iIdx >= 0);
				if(m_iIdx >= 0 ) {
					// change list focus and move
					if((m_iIdx < m_oList_Script.getFirstVisiblePosition()) || 
							(m_iIdx > m_oList_Script.getLastVisiblePosition()))
						m_oList_Script.setSelection(m_iIdx);
					// then start recording the next item
					BtnClickListener_Rec.onClick(m_oBtn_Train);
				}
				
				break;
			}

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	/**
	 * Builds the recorder dialog through AudioRecorder or the delete-model confirmation; other ids
	 * get null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog oDlg_Rec = null;
		if(id == AudioRecorder.ID_DIALOG_DIGIT_TRAIN) {
			// Drops a previously created recorder dialog before building a new one.
			if(m_bHasDialog)
				removeDialog(id);
		
			m_bHasDialog = true;
			oDlg_Rec = m_oRec.createDialog();
		} else if(id == AudioRecorder.ID_DIALOG_CONFIRM) {
			oDlg_Rec =  new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(VocabSetting.getStringFromStaticIni("IDS_DELETE"))
				.setIcon(android.R.drawable.star_big_on)
				.setMessage(VocabSetting.getStringFromStaticIni("IDS_DELETE_DIGIT_MODEL_CONFIRM"))
				.setPositiveButton(
						VocabSetting.getStringFromStaticIni("IDS_YES"), 
						DelDlgListener)
				.setNegativeButton(
						VocabSetting.getStringFromStaticIni("IDS_NO"), 
						DelDlgListener)
				.create();
		}
		
		return oDlg_Rec;
	}
	
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Ends a running take and drops the recorder dialog, then stores the first visible row and
		// the dirty flag, and sets m_bScreenSwitch so the next onPause skips model training.
		if ( m_bHasDialog )
		{
			m_oRec.stopRecording();
			removeDialog( AudioRecorder.ID_DIALOG_DIGIT_TRAIN );
			m_bHasDialog = false;
		}// Eof if
		
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(BUND_KEY_IDX_SCRIPT, m_oList_Script.getFirstVisiblePosition());
		if(m_bTrainChanged) {
			savedInstanceState.putBoolean(BUND_TRAIN_CHANGE, m_bTrainChanged);
			Log.d("[onSaveInstanceState]");
		}
		m_bScreenSwitch = true;
	}	
	
	protected void onDestroy()
	{
		// Keeps the scroll position and clears the static instance.
		m_iLastIdx_Script = m_oList_Script.getFirstVisiblePosition();
		
		m_oLastInst=null;	
		
		super.onDestroy();

	}

	protected void onPause()
	{
		// When dirty, persists the flags, stops any active adaptation, releases both handles and
		// starts model training if every line is trained and no configuration change is under way.
		// Handles are zeroed on both branches, so onResume reopens them.
		if(m_bTrainChanged) {
			// saved train state
			saveTrainedStates(m_bTrained);
			
			if(m_bStartAdapt) {
				Log.d("[DigitTrain] StopSetAdapt");
				Digit.SetDigitUse16kModel(false);
				Digit.StopSetAdaptData(m_hDigVsr8k, true);
				if(Utility.isSupport16KSampleRate()) {
					Digit.SetDigitUse16kModel(true);
					Digit.StopSetAdaptData(m_hDigVsr16k, true);
				}
				m_bStartAdapt = false;
			}
	
			releaseDigitEngine(m_hDigVsr8k, false);
			if(Utility.isSupport16KSampleRate()) {
				releaseDigitEngine(m_hDigVsr16k, true);
			}
			
			Log.d("[onPause] releaseDigitEngine");
			m_hDigVsr16k = 0;
			m_hDigVsr8k = 0;
									
			// if all items are trained, start digit model training
			if(!m_bScreenSwitch && m_iTrained >= m_listScript.size()) {
				// The result only chooses which toast is shown.
				if(!VocabSetting.startDigitTraining(0, null)) {
					Toast.makeText(this, VocabSetting.getStringFromStaticIni("IDS_SA_TRAIN_FAIL1"), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, VocabSetting.getStringFromStaticIni("IDS_SA_TRAIN_RUN"), Toast.LENGTH_LONG).show();
				}
			}
			
		} else {
			releaseDigitEngine(m_hDigVsr8k, false);
			if(Utility.isSupport16KSampleRate()) {
				releaseDigitEngine(m_hDigVsr16k, true);
			}
			
			m_hDigVsr16k = 0;
			m_hDigVsr8k = 0;
		}
		
		// Covers a pause while a take still holds the wake lock.
		if(mWakeLock != null && mWakeLock.isHeld())	{
			mWakeLock.release();
		}

		m_bScreenSwitch = false;
		super.onPause();
	}
	
	protected void onResume()
	{
		// Reopens any closed handle, reloads the flags from the ini that onPause wrote, selects
		// the first untrained line and refreshes the widgets.
		if(m_hDigVsr8k == 0) {
			m_hDigVsr8k = getDigitEngine(false);
		}
		
		if(Utility.isSupport16KSampleRate()) {
			if(m_hDigVsr16k == 0)
				m_hDigVsr16k = getDigitEngine(true);
		}

		// Reload the trained states of every script item
		m_bTrained = loadTrainedStates(m_listScript.size());
		
		m_iIdx = getFirstUntrained();
		m_listAdp.setIndexedItm(m_iIdx, true);
		m_oList_Script.setSelection(m_iIdx);
		updateCurrentStatus();
		m_oBtn_Train.setEnabled(m_iIdx >= 0);
		super.onResume();
		// Posted so the scroll restore runs after this method returns.
		if(m_iLastIdx_Script >= 0)
			m_oAct.post(m_oRun_SetIdx);
	}
	
	/**
	 * One delete entry, enabled only when the current line, set by the long press, is trained.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.clear();
		MenuItem it = menu.add(0, MENU_DEL, 0, VocabSetting.getStringFromStaticIni("IDS_DELETE_RECORD"));
		it.setIcon(R.drawable.delete);
		it.setEnabled(isTrained(m_iIdx));
	}


	/**
	 * Confirms, then removes the current line's feature file and marks it untrained through
	 * setTrainedState, which sets the dirty flag. It lowers the count and turns the adapted model
	 * off, since not every line is trained any more.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		Log.d("[onContextItemSelected] Menu item %d clicked at %d", item.getItemId(), m_iIdx);
		
		boolean bRet = false;
		
		switch(item.getItemId())
		{
		case MENU_DEL:
			new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(VocabSetting.getStringFromStaticIni("IDS_DELETE"))
			.setIcon(android.R.drawable.star_big_on)
			.setMessage(VocabSetting.getStringFromStaticIni("IDS_DELETE_RECORD_CONFIRM"))
			.setPositiveButton(VocabSetting.getStringFromStaticIni("IDS_YES"), 
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
					{
						File f = new File(getFeatureFilename(DigitTrainPage.this, m_iIdx));
						if(f != null)
							f.delete();
						f = null;
						m_listAdp.setIcon(m_iconUntrain, m_iIdx);
						setTrainedState(m_iIdx, false);
						// setTrainedState leaves the count alone, so it is lowered here.
						m_iTrained--;
						m_listAdp.setIndexedItm(m_iIdx, false);
						if(m_iTrained < m_listScript.size()) {
							m_bModelUse = false;
							VocabSetting.setIntToDynamicIni(MODEL_SECTION, 
									KEY_USE_MODEL, 
									m_bModelUse ? VALUE_MODEL_USE : VALUE_MODEL_UNUSE);	
						}
						updateCurrentStatus();
					}
				})
			.setNegativeButton(VocabSetting.getStringFromStaticIni("IDS_NO"), null)
			.show();
			bRet = true;
			break;
			
		default:
			bRet = false;
			break;
		}
		
		return bRet;
	}
	
}
