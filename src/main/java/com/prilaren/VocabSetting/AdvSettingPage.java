/*
 * Activity page that lets the user pick a rejection level and back up or restore trained digit
 * data and voice tags to one binary file on external storage. The sensitivity spinner writes
 * straight to the dynamic ini. The backup/restore list opens a file picker built in
 * onCreateDialog, and the picker's OK listeners start a worker thread that runs writeCVCFile or
 * readCVCFile. The worker posts a result code to the m_oAct handler, which dismisses the shared
 * progress dialog and shows a toast. The dialog mode, the chosen path and whether a progress
 * dialog was open survive recreation through saved instance state and onPostResume.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvc.R;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.utility.AdvIconTxtListAdapter;
import com.prilaren.utility.FilesDialog;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The static fields m_oLastInst, m_oDlg_Prog and m_bBrok are shared across instances, so the
 * worker thread and a recreated page reach the same progress dialog and toast context.
 */
public class AdvSettingPage
	extends Activity
{
	/**
	 * Set from saved state when a progress dialog was showing at save time. onPostResume reopens a
	 * progress dialog for it, and both onPostResume and the handler reset it.
	 */
	private static boolean m_bBrok = false;
	/**
	 * Bundle key under which onSaveInstanceState stores m_bBack, which is true for backup mode.
	 */
	private static final String INTENT_FIELD_DLG_TYPE = "com.prilaren.AdvSettingPage.LIST_TYPE";
	/**
	 * Bundle key for the picker's selected path, read back into m_szFilePath.
	 */
	private static final String INTENT_FIELD_SAVE_NAME = "com.prilaren.AdvSettingPage.BK_FILE_NAME";
    /**
     * Bundle key flagging that a progress dialog was open when state was saved.
     */
    private static final String INTENT_FIELD_PROG_BROK = "com.prilaren.AdvSettingPage.PROG_BROK";
    /**
     * Item ids given to the backup/restore list; onItemClick compares the clicked id against them.
     */
    private static final int LIST_BK = 0;
	private static final int LIST_RES = 1;
	/**
	 * Backup file extension. It serves as the picker's file mask and its icon key, and the
	 * runnables use it to tell a full file path from a folder.
	 */
	private static final String SUB_FILENAME = ".cvc";
	/**
	 * Fixed 64-byte signature written first in every backup. readCVCFile compares the file's first
	 * 64 bytes against it byte for byte and rejects any mismatch.
	 */
	private static final byte[] FILEHEADER_MD5 = 
        { 0x36, 0x00, 0x37, 0x00, 0x38, 0x00, 0x34, 0x00, 0x38, 0x00, 0x34, 0x00, 0x41, 0x00, 0x38, 0x00,
          0x36, 0x00, 0x35, 0x00, 0x45, 0x00, 0x38, 0x00, 0x36, 0x00, 0x36, 0x00, 0x46, 0x00, 0x46, 0x00,
          0x39, 0x00, 0x30, 0x00, 0x32, 0x00, 0x44, 0x00, 0x33, 0x00, 0x30, 0x00, 0x36, 0x00, 0x33, 0x00,
          0x33, 0x00, 0x41, 0x00, 0x31, 0x00, 0x30, 0x00, 0x45, 0x00, 0x41, 0x00, 0x30, 0x00, 0x00, 0x00
        };
	/**
	 * Static so that a page recreated while the worker runs can still dismiss the dialog an
	 * earlier instance showed.
	 */
	private static ProgressDialog m_oDlg_Prog = null;
	/**
	 * Most recently created instance, cleared in onDestroy. The listeners and the handler use it
	 * as the context for toasts and dialogs.
	 */
	public static AdvSettingPage m_oLastInst = null;
    
	/**
	 * Ini section that holds the rejection level and the digit training keys.
	 */
	private static final String MODEL_SECTION = "DigitDial";
    
    private static final int SENSITIVITY_IDX_DEF = 1;
    /**
     * Rejection levels indexed by spinner position: 0 is 5, 1 is 10 (the default) and 2 is 15.
     */
    private static final int[] SENSITIVITY = new int[] {5, 10, 15};
	private ArrayAdapter<CharSequence> m_listAdp_Sens = null;
	private AdvIconTxtListAdapter m_listAdp_BkRes = null;
	private Spinner m_oSpin_Sens = null;
	private ListView m_oList_BkRes = null;
	/**
	 * True while the file picker, not the error popup, is shown; onSaveInstanceState saves the
	 * picker's path only then.
	 */
	private boolean m_bHasDialog = false;
	/**
	 * Chosen mode, true for backup and false for restore. It selects which dialog is built and
	 * which success toast appears.
	 */
	private boolean m_bBack = false;
	/**
	 * Full path the worker thread reads or writes, taken from the picker on OK.
	 */
	private String m_szFile = null;
	private FilesDialog m_oDlg_File = null;
	/**
	 * Starting path for the next picker: a default name on backup, null on restore, or the
	 * selection saved across recreation.
	 */
	private String m_szFilePath = null;
	
    /**
     * Finds the spinner position for the stored rejection level by scanning SENSITIVITY from the
     * end for an exact match. A missing entry reads as 10 and gives position 1, and a stored value
     * not in the table, such as 7, also keeps position 1. The position is returned in a
     * one-element array.
     */
    private int[] loadSetting() 
	{
    	final String mod = MODEL_SECTION, ent = "CmdRejectionLevel";
    	final int defVal = SENSITIVITY[SENSITIVITY_IDX_DEF];
    	final int val = VocabSetting.getIntFromDynamicIni(mod, ent, defVal);
    	int [] pos = new int[] { SENSITIVITY_IDX_DEF };
    	for(int i = SENSITIVITY.length - 1; i >= 0; i--) {
    		if(SENSITIVITY[i] == val) {
    			pos[0] = i;
    			break;
    		}
    	}
    	return pos;
    }
    
    /**
     * Returns the length in bytes of a regular file, or -1 when the path is null, does not exist
     * or names a directory. Callers cast the result to int and treat values of zero or less as no
     * data.
     */
    private static long getFileSize(String file)
    {
    	long size = -1;
    	do {
    		if(file == null) {
    			Log.w("[getFileSize] Error: File path is null");
    			break;
    		}
    		
    		final File f = new File(file);
    		if(f == null || !f.exists() || !f.isFile()) {
    			Log.w("[getFileSize] Error: \"%s\" %s", file, (f.exists() ? "not a file" : "not existed"));
    			break;
    		}
    		
    		size = f.length();
    	} while(false);
    	
    	return size;
    }
    
    /**
     * Writes the whole array and reports success. With a context, the name goes through
     * openFileOutput into the app's private files folder and replaces any old file; without one,
     * it is opened as a plain path. Null data returns false without touching the disk.
     */
    private static boolean writeDataIntoFile(Context ctx, String fileName, byte[] data)
    {
    	boolean result = false;
    	
    	do {
    		if(data == null)
    			break;
	    	
	    	// Full path, used only in log messages when a context is given.
	    	String name = fileName;	// Original file name
			if(ctx != null) {
				final String folder = ctx.getFilesDir().getAbsolutePath();
				name = folder + File.separator + name;		    				
			}
	    	
	    	DataOutputStream output = null;
	    	
	    	do {
		    	try {
		    		if(ctx != null) {
						output = new DataOutputStream(ctx.openFileOutput(fileName, Context.MODE_PRIVATE));
					} else {
						output = new DataOutputStream(new FileOutputStream(fileName));
		    		}
		    		
		    		output.write(data);
		    		
		    	} catch(FileNotFoundException e) {
		    		Log.e("[writeDataIntoFile] Error: Open fail, \"%s\", %d bytes", e,
	    					ctx.getFileStreamPath(fileName).getAbsolutePath(), data.length);
		    		break;
		    	} catch(IOException e) {
		    		Log.e("[writeDataIntoFile] Error: Write fail, \"%s\", %d bytes", e,
		    					name, data.length);
		    		break;
		    	}
		    	
		    	result = true;
	    	} while(false);
	    	
	    	// Runs after the inner block on both success and failure, so an opened stream is
	    	// closed either way; a close failure is only logged and does not change the result.
	    	if(output != null) {
	    		try {
	    			output.close();
	    		} catch(IOException e) {
	    			Log.e("[writeDataIntoFile] Error: Close \"%s\" fail", e, name);
	    		}
	    	}
    	} while(false);
    	
    	return result;
    }
    
    /**
     * Rejects a count read from the file when it is negative or when count times unitSize would
     * exceed the file length. The product is taken as a long so large counts cannot wrap:
     * 0x40000000 four-byte ints is 4294967296 bytes, which overflows int but compares correctly as
     * a long. For a 1000-byte file, a 600-char name at 2 bytes each gives 1200 and is rejected.
     */
    private static boolean exceedsFile(int count, int unitSize, long fileLen)
    {
    	return count < 0 || (long)count * unitSize > fileLen;
    }
    
    /**
     * Reads up to size bytes from the start of the file with a single read call into a zero-filled
     * buffer, so a short read leaves the tail as zeros. Returns null for a size of zero or less,
     * an immediately empty file, or any I/O error; the stream is closed in finally.
     */
    private static byte[] loadDataFromFile(String fileName, int size)
    {
    	byte[] data = null;
    	
    	do {
    		if(size <= 0)
    			break;
    		
    		data = new byte[size];
    		Arrays.fill(data, (byte)0);
    		DataInputStream input = null;
    		
    		try {
        		input = new DataInputStream(new FileInputStream(fileName));
        		if(input.read(data) < 0) {
        			Log.w("[loadDataFromFile] Error: Read from \"%s\" fail", fileName);
        			data = null;
        		}
    		} catch(IOException e) {
    			Log.e("[loadDataFromFile] Error: Read from \"%s\"", e, fileName);
    			data = null;
    		} finally {
    			if(input != null) {
    				try {
						input.close();
					} catch (IOException e) {
						Log.e("[loadDataFromFile] Error: Close \"%s\" fail", e, fileName);
					}
    			}
    		}
    	} while(false);
    	
    	return data;
    }
    
    /**
     * Record of a boolean flag and two ints, 9 bytes on disk. The ints are byte-reversed before
     * writing so they land little-endian, and reversed again after reading.
     */
    protected class FeatureInfo
    {
    	public boolean m_bSub = false;
    	public int m_iIdx = -1;
    	public int m_iSize = 0;
    	
    	public void readFromStream(DataInput st)
    		throws IOException
    	{
    		m_bSub = st.readBoolean();
    		m_iIdx = Integer.reverseBytes(st.readInt());
    		m_iSize = Integer.reverseBytes(st.readInt());
    	}
    	
    	public void writeIntoStream(DataOutput st)
    		throws IOException
    	{
    		st.writeBoolean(m_bSub);
    		st.writeInt(Integer.reverseBytes(m_iIdx));
    		st.writeInt(Integer.reverseBytes(m_iSize));
    	}
    }
    
    /**
     * 8-byte record placed before each digit feature's raw bytes: the feature index and its byte
     * length, both little-endian. readCVCFile's bound check uses this 8-byte unit size.
     */
    protected class DigFeatureInfo
    {
    	public int m_iIdx = -1;
    	public int m_iSize = 0;
    	
    	public void readFromStream(DataInput st)
    		throws IOException
    	{
    		m_iIdx = Integer.reverseBytes(st.readInt());
    		m_iSize = Integer.reverseBytes(st.readInt());
    	}
    	
    	public void writeIntoStream(DataOutput st)
			throws IOException
		{
    		st.writeInt(Integer.reverseBytes(m_iIdx));
    		st.writeInt(Integer.reverseBytes(m_iSize));
		}
    }
    
    /**
     * 5-byte record placed before the digit model bytes: whether the model is in use, then its
     * byte length as a little-endian int.
     */
    protected class ModelInfo
    {
    	public boolean m_bUse = false;
    	public int m_iSize = 0;
    	
    	public void readFromStream(DataInput st)
    		throws IOException
    	{
    		m_bUse = st.readBoolean();
    		m_iSize = Integer.reverseBytes(st.readInt());
    	}
    	
    	public void writeIntoStream(DataOutput st)
    		throws IOException
    	{
    		st.writeBoolean(m_bUse);
    		st.writeInt(Integer.reverseBytes(m_iSize));
    	}
    }
    
    /**
     * 20-byte record placed before each voice tag's name, wave and model data. The type is stored
     * as a plain big-endian int, while the id and the three lengths are byte-reversed to
     * little-endian, so readFromStream and writeIntoStream must keep the same order per field.
     */
    protected class VoiceTagInfo
    {
    	public int m_iType = DatabaseMgr.DB_OBJ_NONE;
    	public int m_iId = -1;
    	/**
    	 * These are counts, not bytes: the name length is in chars (2 bytes each), the model
    	 * length in ints (4 bytes each) and the wave length in bytes.
    	 */
    	public int m_iNameLen = 0;
    	public int m_iModel = 0;
    	public int m_iWav = 0;
    	
    	public void readFromStream(DataInput st)
    		throws IOException
    	{
    		m_iType = st.readInt();
    		m_iId = Integer.reverseBytes(st.readInt());
    		m_iNameLen = Integer.reverseBytes(st.readInt());
    		m_iModel = Integer.reverseBytes(st.readInt());
    		m_iWav = Integer.reverseBytes(st.readInt());
    	}
    	
    	public void writeIntoStream(DataOutput st)
			throws IOException
		{
    		st.writeInt(m_iType);
    		st.writeInt(Integer.reverseBytes(m_iId));
    		st.writeInt(Integer.reverseBytes(m_iNameLen));
    		st.writeInt(Integer.reverseBytes(m_iModel));
    		st.writeInt(Integer.reverseBytes(m_iWav));
		}
    }
    
    /**
     * 30-byte header that follows the signature: two version bytes, the language code and id, four
     * flags and four counts, with every int little-endian. Its fields decide which later sections
     * exist and how long they are.
     */
    protected class FileInfo
    {
    	public byte m_byVer_Major = 0;
    	public byte m_byVer_Minor = 0;		// Version
    	public int m_iLangCode = 0;
    	public int m_iLangId = 0;			// Language
    	public boolean m_bAccSwitch = false;
    	public boolean m_bMod_AccMain = false;
    	public boolean m_bMod_AccSub = false;
    	public boolean m_bMod_Dig = false;	// Other info
    	/**
    	 * Number of voice tag records written after the digit model.
    	 */
    	public int m_iVoiceTag = 0;
    	public int m_iFeature = 0;
    	/**
    	 * Number of DigFeatureInfo records that follow the trained index string.
    	 */
    	public int m_iFeature_Dig = 0;
    	/**
    	 * Length of the trained index string in chars, written as 2 bytes per char.
    	 */
    	public int m_iTrainedDigLen = 0;
    	
    	public void readFromStream(DataInput st)
    		throws IOException
    	{
    		m_byVer_Major = st.readByte();
    		m_byVer_Minor = st.readByte();
    		m_iLangCode = Integer.reverseBytes(st.readInt());
    		m_iLangId = Integer.reverseBytes(st.readInt());
    		m_bAccSwitch = st.readBoolean();
    		m_bMod_AccMain = st.readBoolean();
    		m_bMod_AccSub = st.readBoolean();
    		m_bMod_Dig = st.readBoolean();
    		m_iVoiceTag = Integer.reverseBytes(st.readInt());
    		m_iFeature = Integer.reverseBytes(st.readInt());
    		m_iFeature_Dig = Integer.reverseBytes(st.readInt());
    		m_iTrainedDigLen = Integer.reverseBytes(st.readInt());
    	}
    	
    	public void writeIntoStream(DataOutput st)
    		throws IOException
    	{
    		st.writeByte(m_byVer_Major);
    		st.writeByte(m_byVer_Minor);
    		st.writeInt(Integer.reverseBytes(m_iLangCode));
    		st.writeInt(Integer.reverseBytes(m_iLangId));
    		st.writeBoolean(m_bAccSwitch);
    		st.writeBoolean(m_bMod_AccMain);
    		st.writeBoolean(m_bMod_AccSub);
    		st.writeBoolean(m_bMod_Dig);
    		st.writeInt(Integer.reverseBytes(m_iVoiceTag));
    		st.writeInt(Integer.reverseBytes(m_iFeature));
    		st.writeInt(Integer.reverseBytes(m_iFeature_Dig));
    		st.writeInt(Integer.reverseBytes(m_iTrainedDigLen));
    	}
    }
    
    /**
     * Builds a backup at fileName in this order: the signature, the FileInfo header, the trained
     * digit index chars, each digit feature record with its bytes, the digit model record with its
     * bytes when present, then each voice tag record with its name, wave and model. Sizes are
     * gathered before the stream opens so the header counts match what follows. The do-while
     * blocks let a break skip the remaining sections and still reach the close. Returns false if a
     * write or the close fails.
     */
    private boolean writeCVCFile(String fileName)
    {
    	boolean result = true;
    	
    	final String langCode = VocabSetting.getLangCode(false);
	    String trainedDigIdx =
	    	VocabSetting.getStringFromDynamicIni(MODEL_SECTION, DigitTrainPage.KEY_TRAINED_IDX);
	    final int digModSize = (int)getFileSize(DigitTrainPage.getModelFilename(AdvSettingPage.this));
	    final ArrayList<DBObjectInfo> vtrs = VoiceTagPage.getTrainedTagDataList(AdvSettingPage.this);
	    
	    FileInfo header = new FileInfo();
	    DigFeatureInfo[] digFeats = null;
	    Integer[] digDescs = DigitTrainPage.loadTrainedIndex();
	    ModelInfo digMod = null;
	    
	    // An empty stored index is treated like a missing one, so no chars are written and the
	    // header length is 0.
	    if(trainedDigIdx == null || trainedDigIdx.compareTo("") == 0) {
	    	trainedDigIdx = null;
	    }
	    
	    // Prepare the header
	    header.m_byVer_Major = 1;
	    header.m_byVer_Minor = 0;
	    try {
	    	// The language code string is parsed as hex, so "1A" becomes 26. An unparsable code is
	    	// stored as 0, the same value readCVCFile falls back to.
	    	header.m_iLangCode = Integer.valueOf(langCode, 16);
	    } catch (NumberFormatException e2) {
	    	header.m_iLangCode = 0;
	    }
		header.m_iLangId = 0;
		// A digit model section is written only when there is a trained index string and the model
		// file has at least one byte; the -1 that getFileSize returns for a missing file fails the
		// size test.
		header.m_bMod_Dig = trainedDigIdx != null && trainedDigIdx.length() > 0 && digModSize > 0;
		header.m_iVoiceTag = vtrs.size();
		header.m_iFeature_Dig = digDescs.length;
		header.m_iTrainedDigLen = trainedDigIdx != null ? trainedDigIdx.length() : 0;
		
		if(header.m_bMod_Dig) {
			digMod = new ModelInfo();
			// Stores whether the digit model is marked in use, so that restore can set the same
			// flag.
			digMod.m_bUse = VocabSetting.getIntFromDynamicIni(MODEL_SECTION, DigitTrainPage.KEY_USE_MODEL) == DigitTrainPage.VALUE_MODEL_USE;
			digMod.m_iSize = digModSize;
		}
		
		if(header.m_iFeature_Dig > 0) {
			digFeats = new DigFeatureInfo[header.m_iFeature_Dig];
			// Each feature's size is taken from its file at this point. A missing file gives -1,
			// which loadDataFromFile later treats as no data.
			for(int i = header.m_iFeature_Dig - 1; i >= 0; i--) {
				digFeats[i] = new DigFeatureInfo();
				digFeats[i].m_iIdx = digDescs[i];
				digFeats[i].m_iSize = (int)getFileSize(DigitTrainPage.getFeatureFilename(this, digFeats[i].m_iIdx));
			}
		} else {
			digFeats = new DigFeatureInfo[0];
		}
		
    	DataOutputStream output = null;
    	
    	do {
    		// Prepare the output stream
        	try {
				output = new DataOutputStream(new FileOutputStream(fileName));
			} catch (FileNotFoundException e) {
				Log.e("[writeCVCFile] FileOutputStream fail: %s, \"%s\"", e, fileName);
				result = false;
				break;
			}
			
			// Write the MD5
			try {
				// The signature goes first because readCVCFile checks it before reading anything
				// else.
				output.write(FILEHEADER_MD5);
			} catch (IOException e) {
				Log.e("[writeCVCFile] write fail: MD5 information", e);
				result = false;
				break;
			}
			
			// Write the file header
			try {
				header.writeIntoStream(output);
			} catch (IOException e) {
				Log.e("[writeCVCFile] writeObject fail: File structure information", e);
				result = false;
				break;
			}
			
			// Write trained digit script index
			if(trainedDigIdx != null) {
				try {
					// writeChars emits 2 big-endian bytes per char, matching the readChar loop in
					// readCVCFile.
					output.writeChars(trainedDigIdx);
				} catch (IOException e) {
					Log.e("[writeCVCFile] writeChars fail: Trained digit cripts' index", e);
					result = false;
					break;
				}
			}
			
			// Write digit features
			for(int i = 0; i < digFeats.length; i++) {
				final String featFile = DigitTrainPage.getFeatureFilename(this, digFeats[i].m_iIdx);
				byte[] dat = loadDataFromFile(featFile, digFeats[i].m_iSize);
				
				// A feature that cannot be read is kept as a record with size 0 and no data, so
				// the header count still matches the records written; for a missing file, the -1
				// size becomes 0 here.
				if(dat == null) {
					digFeats[i].m_iSize = 0;
					Log.w("[writeCVCFile] Warning: Set dummy for digit feature: \"%s\"", featFile);
				}
				
				try {
					digFeats[i].writeIntoStream(output);
					if(dat != null) {
						output.write(dat);
					}
				} catch (IOException e) {
					Log.e("[writeCVCFile] write fail: Digit feature from \"%s\"", e, featFile);
					result = false;
					break;
				}
			}
			
			do {
				// Write digit model
				if(digMod != null) {
					final String modFile = DigitTrainPage.getModelFilename(AdvSettingPage.this);
					byte[] dat = loadDataFromFile(modFile, digMod.m_iSize);
					// If the model file cannot be read, zero bytes of the recorded size are
					// written instead, so the ModelInfo length still matches the data that
					// follows.
					if(dat == null){
						dat = new byte[digMod.m_iSize];
						Arrays.fill(dat, (byte)0);
						Log.w("[writeCVCFile] Warning: Set dummy for digit model file");
					}
					
					try {
						digMod.writeIntoStream(output);
						output.write(dat);
					} catch (IOException e) {
						Log.e("[writeCVCFile] write fail: Digit model", e);
						result = false;
						break;
					}
				}
				
				// Write voice tags
				for(int i = vtrs.size() - 1; i >= 0; i--) {
					final DBObjectInfo vtr = vtrs.get(i);
					String name = vtr != null ? vtr.command : null;
					int[] model = vtr != null ? vtr.modelData : null;
					byte[] wave = vtr != null ? vtr.voiceData : null;
					
					// Prepare the information
					VoiceTagInfo vtrInfo = new VoiceTagInfo();
					vtrInfo.m_iType = vtr.objectType;
					vtrInfo.m_iId = vtr.objectID;
					vtrInfo.m_iNameLen = name != null ? name.length() : 0;
					vtrInfo.m_iModel = model != null ? model.length : 0;
					vtrInfo.m_iWav = wave != null ? wave.length : 0;
					
					try {
						vtrInfo.writeIntoStream(output);
						
						// Write name
						if(name != null) {
							output.writeChars(name);
						}
						
						// Write voice
						if(wave != null) {
							output.write(wave);
						}
						
						// Write CVC model
						if(model != null) {
							// Model ints are written from the last index down and in big-endian
							// order; readCVCFile fills its array in the same descending order, so
							// the indices line up.
							for(int j = model.length - 1; j >= 0; j--) {
								output.writeInt(model[j]);
							}
						}
					} catch (IOException e) {
						Log.e("[writeCVCFile] write fail: Voice tag {%d, %s}", e, vtrInfo.m_iId, name);
						result = false;
						break;
					}
				}
			} while(false);
			
			// Leaves the outer block, so a failure in the model or tag section goes straight to
			// closing.
			if(!result)
				break;
    	} while(false);
    	
    	// Close stream
    	if(output != null) {
    		try {
    			output.close();
    		} catch (IOException e) {
				Log.e("[writeCVCFile] Error: Close \"%s\" fail", e, fileName);
				// A failed close also makes the result false.
				result = false;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Restores a backup written by writeCVCFile, reading sections in the same order. It refuses
     * files whose signature or language code differ from the current ones, and checks each count
     * or length against the file size with exceedsFile before allocating. Each part is applied as
     * it is read: the trained index and use flag go to the dynamic ini, the features and digit
     * model to private files, and the tags to VoiceTagPage. A failure partway therefore leaves the
     * earlier sections already applied.
     */
    private boolean readCVCFile(String fileName)
    {
    	boolean result = true;
    	
    	byte[] md5 = new byte[FILEHEADER_MD5.length];
    	FileInfo fInfo = new FileInfo();
    	DataInputStream input = null;
    	final String langCodeStr = VocabSetting.getLangCode(false);
    	int langCode = 0;
    	
    	try {
    		// Parsed as hex, as in writeCVCFile. If parsing fails the value stays 0 and matches
    		// only files saved with code 0.
    		langCode = Integer.valueOf(langCodeStr, 16);
        } catch(NumberFormatException e) {
        }
    	
    	do {
    		// Prepare the input stream
        	try {
				input = new DataInputStream(new FileInputStream(fileName));
			} catch (FileNotFoundException e) {
				Log.e("[readCVCFile] FileInputStream fail: \"%s\"", e, fileName);
				result = false;
				break;
			}
			
			// Total file length, the upper bound that exceedsFile checks every declared count or
			// size against.
			final long fileLen = getFileSize(fileName);
			
			// Read the MD5 header
			try {
				input.read(md5);
			} catch (IOException e) {
				Log.e("[readCVCFile] Error: Read MD5 file header fail, \"%s\"", e, fileName);
				result = false;
				break;
			}
			
			if(!Arrays.equals(md5, FILEHEADER_MD5)) {
				Log.w("[readCVCFile] Error: The MD5 data is incorrected");
				result = false;
				break;
			}
			
			// Read the file header
			try {
				fInfo.readFromStream(input);
			} catch (IOException e) {
				Log.e("[readCVCFile] Error: Read file information fail, \"%s\"", e, fileName);
				result = false;
				break;
			}
			
			// A backup with a different language code is refused before anything is changed.
			if(fInfo.m_iLangCode != langCode) {
				Log.e("[readCVCFile] Error: Language not match %s, %s", 
						Integer.toHexString(fInfo.m_iLangCode), Integer.toHexString(langCode));
				result = false;
				break;
			}
			
			// Restore the trained dig index information
			if(fInfo.m_iTrainedDigLen > 0) {
				if(exceedsFile(fInfo.m_iTrainedDigLen, 2, fileLen)) {
					Log.e("[readCVCFile] Error: Invalid trained digit script index length %d", fInfo.m_iTrainedDigLen);
					result = false;
					break;
				}
				
				char[] digStr = new char[fInfo.m_iTrainedDigLen];
				for(int i = 0; i < fInfo.m_iTrainedDigLen; i++) {
					try {
						digStr[i] = input.readChar();
					} catch (IOException e1) {
						Log.e("[readCVCFile] Read trained digit script index fail ", e1);
						break;
					}
				}
				
				VocabSetting.setStringToDynamicIni(MODEL_SECTION, DigitTrainPage.KEY_TRAINED_IDX,
						String.copyValueOf(digStr));
			} else {
				VocabSetting.setStringToDynamicIni(MODEL_SECTION, DigitTrainPage.KEY_TRAINED_IDX, "");
				Log.d("cvcs.String", "szTrained_Dig: null");
			}
		
			// Restore the digit features
			if(fInfo.m_iFeature_Dig > 0) {
				// 8 is the size of one DigFeatureInfo record, the least space each declared
				// feature takes in the file.
				if(exceedsFile(fInfo.m_iFeature_Dig, 8, fileLen)) {
					Log.e("[readCVCFile] Error: Invalid digit feature count %d", fInfo.m_iFeature_Dig);
					result = false;
					break;
				}
				
				DigFeatureInfo[] digFeats = new DigFeatureInfo[fInfo.m_iFeature_Dig];
				for(int i = 0; i < fInfo.m_iFeature_Dig; i++) {
					digFeats[i] = new DigFeatureInfo();
					try {
						digFeats[i].readFromStream(input);
					} catch (IOException e) {
						Log.e("[readCVCFile] Error: Read digit feature information fail, \"%s\", %d", e,
								fileName, i);
						result = false;
						break;
					}
					
					// Preparing the name
					final String featFile = DigitTrainPage.getFeatureFilename(null, digFeats[i].m_iIdx);
					if(exceedsFile(digFeats[i].m_iSize, 1, fileLen)) {
						Log.e("[readCVCFile] Error: Invalid digit feature size %d, for \"%s\"", digFeats[i].m_iSize, featFile);
						result = false;
						break;
					}
					
					byte[] feature = new byte[digFeats[i].m_iSize];
					
					// Restore the feature data
					try {
						// readFully either fills the whole buffer or throws, so a truncated file
						// fails here instead of producing a partial feature.
						input.readFully(feature);
					} catch (IOException e) {
						Log.e("[readCVCFile] Error: Read digit feature fail, for \"%s\"", e, featFile);
						result = false;
						break;
					}
					
					// A feature file that cannot be written is only logged, and the restore
					// carries on.
					if(!writeDataIntoFile(AdvSettingPage.this, featFile, feature)) {
						Log.w("[readCVCFile] Error: Write digit feature file fail, \"%s\"", featFile);
					}
				}
				
				if(!result)
					break;
			}
			
			// Inner block, so a break in the model or tag section still falls through to closing
			// the stream.
			do {
				// Restore the digit model
				if(fInfo.m_bMod_Dig) {
					ModelInfo dModInfo = new ModelInfo();
					try {
						dModInfo.readFromStream(input);
					} catch (IOException e) {
						Log.e("[readCVCFile] Error: Read digit model information fail, \"%s\"", e, fileName);
						result = false;
						break;
					}
					
					final String modFile = DigitTrainPage.getModelFilename(AdvSettingPage.this);
					if(exceedsFile(dModInfo.m_iSize, 1, fileLen)) {
						Log.e("[readCVCFile] Error: Invalid digit model size %d", dModInfo.m_iSize);
						result = false;
						break;
					}
					
					byte[] dat = new byte[dModInfo.m_iSize];
					
					try {
						input.readFully(dat);
					} catch (IOException e) {
						Log.e("[readCVCFile] Error: Read digit model fail", e);
						result = false;
						break;
					}
					
					// Unlike a feature, a digit model that cannot be saved fails the restore.
					if(!writeDataIntoFile(AdvSettingPage.this, DigitTrainPage.getModelFilename(null), dat)) {
						Log.w("[readCVCFile] Error: Write digit model file fail, \"%s\"", modFile);
						result = false;
						break;
					}
					
					// Restores the use flag from the backup and points the adaptation model entry
					// at the model file path.
					VocabSetting.setIntToDynamicIni(MODEL_SECTION, DigitTrainPage.KEY_USE_MODEL,
							dModInfo.m_bUse ? DigitTrainPage.VALUE_MODEL_USE : DigitTrainPage.VALUE_MODEL_UNUSE);
					VocabSetting.setStringToDynamicIni(MODEL_SECTION, "AdaptModelFile", modFile);
				} else {
					// Without a model section, the digit model is marked unused.
					VocabSetting.setIntToDynamicIni(MODEL_SECTION, DigitTrainPage.KEY_USE_MODEL, DigitTrainPage.VALUE_MODEL_UNUSE);
				}
				
				// Restore the voice tags
				if(fInfo.m_iVoiceTag > 0) {
					// 20 is the size of one VoiceTagInfo record.
					if(exceedsFile(fInfo.m_iVoiceTag, 20, fileLen)) {
						Log.e("[readCVCFile] Error: Invalid voice tag count %d", fInfo.m_iVoiceTag);
						result = false;
						break;
					}
					
					ArrayList<DBObjectInfo> vtrs = new ArrayList<DBObjectInfo>();
					// The index only counts records; tags are appended in the order they appear in
					// the file.
					for(int i = fInfo.m_iVoiceTag - 1; i >= 0; i--) {
						DBObjectInfo vtrDbItem = new DBObjectInfo();
						VoiceTagInfo vtrInfo = new VoiceTagInfo();
						try {
							vtrInfo.readFromStream(input);
						} catch (IOException e) {
							Log.e("[readCVCFile] Error: Read voice tag information fail, \"%s\", %d", e, fileName, i);
							result = false;
							break;
						}
						
						vtrDbItem.objectType = vtrInfo.m_iType;
						vtrDbItem.objectID = vtrInfo.m_iId;
						
						// Read the name
						if(vtrInfo.m_iNameLen > 0) {
							if(exceedsFile(vtrInfo.m_iNameLen, 2, fileLen)) {
								Log.e("[readCVCFile] Error: Invalid name length of voice tag {%d}", vtrInfo.m_iId);
								result = false;
								break;
							}
							
							char[] name = new char[vtrInfo.m_iNameLen];
							for(int j = 0; j < vtrInfo.m_iNameLen; j++) {
								try {
									name[j] = input.readChar();
								} catch (IOException e) {
									Log.e("[readCVCFile] Error: Read name of voice tag {%d}", e, vtrInfo.m_iId);
									result = false;
									break;
								}
							}
							
							// Leaves the tag loop when reading the name stopped early.
							if(!result)
								break;
							
							vtrDbItem.command = String.copyValueOf(name);
						} else {
							vtrDbItem.command = "";
						}
						
						// Read the wave
						if(vtrInfo.m_iWav > 0) {
							if(exceedsFile(vtrInfo.m_iWav, 1, fileLen)) {
								Log.e("[readCVCFile] Error: Invalid wave size of voice tag {%d}", vtrInfo.m_iId);
								result = false;
								break;
							}
							
							vtrDbItem.voiceData = new byte[vtrInfo.m_iWav];
							
							try {
								input.read(vtrDbItem.voiceData);
							} catch (IOException e) {
								Log.e("[readCVCFile] Error: Read wave of voice tag fail {%d, \"%s\"}",
										e, vtrInfo.m_iId, vtrDbItem.command);
								result = false;
								break;
							}
							
							if(!result) {
								vtrDbItem.voiceData = null;
								break;
							}
						}
						
						// Read the CVC model
						if(vtrInfo.m_iModel > 0) {
							if(exceedsFile(vtrInfo.m_iModel, 4, fileLen)) {
								Log.e("[readCVCFile] Error: Invalid model size of voice tag {%d}", vtrInfo.m_iId);
								result = false;
								break;
							}
							
							vtrDbItem.modelData = new int[vtrInfo.m_iModel];
							
							// Fills the model array from its last index down, matching the order
							// in which writeCVCFile wrote it.
							for(int j = vtrInfo.m_iModel - 1; j >= 0; j--) {
								try {
									vtrDbItem.modelData[j] = input.readInt();
								} catch (IOException e) {
									Log.e("[readCVCFile] Error: Read state of voice tag fail {%d, \"%s\"}",
											e, vtrInfo.m_iId, vtrDbItem.command);
									result = false;
									break;
								}
							}
							
							if(!result) {
								vtrDbItem.modelData = null;
								break;
							}
						}
						
						// Only tags that carry both wave and model data are kept; the others are
						// read past and dropped.
						if(vtrInfo.m_iWav > 0 && vtrInfo.m_iModel > 0) {
							vtrs.add(vtrDbItem);
						}
					}
					
					if(!result)
						break;
					
					// The rebuilt list is handed over only after every tag has been read, so a
					// failed tag read leaves the stored voice tags untouched.
					if(!VoiceTagPage.setTrainedTags(AdvSettingPage.this, vtrs)) {
						Log.e("[readCVCFile] setTrainedTags fail");
						result = false;
						break;
					}
				}
			} while(false);
    	} while(false);
    	
    	// Close stream
    	if(input != null) {
    		try {
    			input.close();
    		} catch (IOException e) {
				Log.e("[readCVCFile] Error: Close \"%s\" fail", e, fileName);
				result = false;
    		}
    	}
    	
    	return result;
    }
    
    // Sets the adapter and initial readings.
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// Recorded before any listener can fire, since listeners and the handler use it as their
    	// context.
    	m_oLastInst = this;
    	
    	// Make sure we're always using the system stream.
  		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
  		
  		// Gets the layout
  		setContentView(R.layout.page_advset);
  		
  		// Load the settings
  		int [] defPos = loadSetting();
    	
  		// Initialize the sensitivity spinner
    	m_listAdp_Sens = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
    	m_listAdp_Sens.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	// Labels are added in SENSITIVITY order, so spinner position i stands for SENSITIVITY[i].
    	m_listAdp_Sens.add(VocabSetting.getStringFromStaticIni("IDS_SENSITIVE"));
    	m_listAdp_Sens.add(VocabSetting.getStringFromStaticIni("IDS_NORMAL"));
    	m_listAdp_Sens.add(VocabSetting.getStringFromStaticIni("IDS_ACCURACY"));
    	
    	// Initialize the backup/restore list
    	m_listAdp_BkRes = new AdvIconTxtListAdapter(this);
    	// LIST_BK and LIST_RES, passed here, are the values onItemClick compares its id argument
    	// against.
    	m_listAdp_BkRes.AddItem(LIST_BK, 
    			VocabSetting.getStringFromStaticIni("IDS_BACKUP"),
    			VocabSetting.getStringFromStaticIni("IDS_BACKUP_DESCRIPTION"), 
    			getResources().getDrawable(R.drawable.export_file));
    	m_listAdp_BkRes.AddItem(LIST_RES, 
    			VocabSetting.getStringFromStaticIni("IDS_RESTORE"), 
    			VocabSetting.getStringFromStaticIni("IDS_RESTORE_DESCRIPTION"), 
    			getResources().getDrawable(R.drawable.import_file));
    	
  		m_oSpin_Sens = (Spinner)findViewById(R.id.spinAdvSetSens);
  		m_oSpin_Sens.setAdapter(m_listAdp_Sens);
    	m_oSpin_Sens.setOnItemSelectedListener(ItemSelectedListener);
    	m_oSpin_Sens.setSelection(defPos[0]);
    	
    	m_oList_BkRes = (ListView)findViewById(R.id.listBkRes);
    	m_oList_BkRes.setBackgroundColor(Color.DKGRAY);
    	m_oList_BkRes.setAdapter(m_listAdp_BkRes);
    	m_oList_BkRes.setOnItemClickListener(ItemClickListener_List);
    	
    	// Sets the section labels
		((TextView)findViewById(R.id.advset_temp01)).setText(VocabSetting.getStringFromStaticIni("IDS_SENSITIVITY"));
		((TextView)findViewById(R.id.advset_temp04)).setText(VocabSetting.getStringFromStaticIni("IDS_BACKUP_RESTORE"));
		
		// The same array is reused for every icon registration
		String[] exts = new String[] { null, null };
		exts[0] = ".";
		exts[1] = "/";
		// Three registrations: entries matched by "." or "/" get the folder icon, ".." gets the up
		// icon, and the backup extension gets the backup icon.
		FilesDialog.SetFilesIcon(exts, getResources().getDrawable(R.drawable.file_folder));
		exts[0] = "..";
		exts[1] = null;
		FilesDialog.SetFilesIcon(exts, getResources().getDrawable(R.drawable.file_up2));
		exts[0] = SUB_FILENAME;
		exts[1] = null;
		FilesDialog.SetFilesIcon(exts, getResources().getDrawable(R.drawable.file_bk));
		
		// The title comes from the launching intent's extra.
		setTitle(getIntent().getStringExtra(VocabSetting.INTENT_FIELD_PAGE_TIT));
    }
    
    // Clears the last instance reference.
    @Override
	protected void onDestroy()
    {
    	m_oLastInst = null;
    	super.onDestroy();
    }
    
    /**
     * Writes the rejection level for the chosen spinner position to the dynamic ini; for example,
     * position 2 stores 15. A position of -1, or an event from another view, writes nothing.
     */
    private AdapterView.OnItemSelectedListener ItemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
    	public void onItemSelected(AdapterView<?> parent, View view, int arg2, long arg3)
    	{
    		String mod = null;
    		String key = null;
    		int val = -1;
    		
    		// Get the changed settings
    		do {
    			if(parent.getSelectedItemPosition() == -1)
    				break;
    			
    			if(parent == m_oSpin_Sens) {
    				// Sensitivity settings
    				mod = MODEL_SECTION;
    				key = "CmdRejectionLevel";
    				val = SENSITIVITY[m_oSpin_Sens.getSelectedItemPosition()];
    			}
    			
    		} while (false);
    		
    		// Write to ini
    		if(key != null) {
    			VocabSetting.setIntToDynamicIni(mod, key, val);
    		}
    		
    	}
    	
    	public void onNothingSelected(AdapterView<?> arg0)
    	{
    	}
    };
    
    /**
     * Sets backup or restore mode and the starting path, then rebuilds dialog 0. removeDialog
     * drops the cached managed dialog, so onCreateDialog runs again for the new mode instead of
     * reusing the previous dialog.
     */
    private AdapterView.OnItemClickListener ItemClickListener_List = new AdapterView.OnItemClickListener()
    {
    	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    	{
    		m_oDlg_File = null;
    		
    		if(id == LIST_BK) {
    			m_bBack = true;
    			// The default name alone contains no storage root, so onCreateDialog does not
    			// split it and generates a fresh default name.
    			m_szFilePath = getDefaultFilename();
    		} else if(id == LIST_RES) {
    			m_bBack = false;
    			m_szFilePath = null;
    		}
    		
    		removeDialog(0);
    		showDialog(0);
    	}
    };
    
    /**
     * On OK, checks that the storage can be written, takes the chosen path, and starts
     * BackupRunnable on a worker thread behind a progress dialog. A path that is not an existing
     * file starts at once; an existing writable file first asks for overwrite confirmation, and a
     * read-only one only shows a toast.
     */
    private DialogInterface.OnClickListener FileSelectListener_Bk = new DialogInterface.OnClickListener()
    {
		public void onClick(DialogInterface dialog, int which)
		{
			if(which == Dialog.BUTTON_POSITIVE) {
				boolean bReady = false;
				
				do {
					int status = ToolKit.GetStorageCardStatus();
					if(status == ToolKit.ID_SD_ERROR) {
						// Storage card not present
						Toast.makeText(m_oLastInst,
								VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST"), Toast.LENGTH_LONG).show();
						break;
					} else if(status == ToolKit.ID_SD_OK_READ_ONLY) {
						// Storage card read-only
						Toast.makeText(m_oLastInst,
								VocabSetting.getStringFromStaticIni("IDS_SDCARD_RO"), Toast.LENGTH_LONG).show();
						break;
					}
					
					// Kept in m_szFile because BackupRunnable reads it on the worker thread.
					m_szFile = m_oDlg_File.getSelectedFilePath(true);
    				final File file = new File(m_szFile);
    				
    				do {
    					if(file == null || !file.isFile() || !file.exists()) {
    						bReady = true;
    						break;
    					}
    					
    					do {
        					// File exists, check it writable
        					if(!file.canWrite()) {
        						Toast.makeText(m_oLastInst,
        								String.format(VocabSetting.getStringFromStaticIni("IDS_FILE_RO"), file.getName()),
        								Toast.LENGTH_LONG).show();
        						break;
        					}
        					
        					AlertDialog.Builder AlertDlg_Temp = new AlertDialog.Builder(AdvSettingPage.this);
        					AlertDlg_Temp.setTitle(file.getName());
        					AlertDlg_Temp.setMessage(VocabSetting.getStringFromStaticIni("IDS_FILE_OVERRIDE"));
        					AlertDlg_Temp.setPositiveButton(VocabSetting.getStringFromStaticIni("IDS_YES"),
        							new DialogInterface.OnClickListener()
        					{
        						public void onClick(DialogInterface dialogTemp, int which)
        						{
        							// Same start sequence as the direct path below, run only after
        							// the user confirms the overwrite.
        							m_oDlg_Prog = ProgressDialog.show(m_oLastInst, null, 
	            							VocabSetting.getStringFromStaticIni("IDS_WAIT"), true, false);
	            					new Thread(BackupRunnable).start();
        						}
        					});
        					AlertDlg_Temp.setNegativeButton(VocabSetting.getStringFromStaticIni("IDS_NO"), null);
        					AlertDlg_Temp.show();
    					} while (false);
    					
    				} while (false);
    				
    				if(bReady) {
    					m_oDlg_Prog = ProgressDialog.show(m_oLastInst, null, 
        						VocabSetting.getStringFromStaticIni("IDS_WAIT"), true, false);
        				new Thread(BackupRunnable).start();
    				}
				} while (false);
			}
		}
    };
    
    /**
     * On OK, checks that a storage card exists, then restores from the chosen path on a worker
     * thread. Unlike backup, read-only storage is not refused here.
     */
    private DialogInterface.OnClickListener FileSelectListener_Res = new DialogInterface.OnClickListener()
    {
		public void onClick(DialogInterface dialog, int which)
		{
			if(which == Dialog.BUTTON_POSITIVE) {
				do {
					int status = ToolKit.GetStorageCardStatus();
					if(status == ToolKit.ID_SD_ERROR) {
						// Storage card not present
						Toast.makeText(m_oLastInst,
								VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST"), Toast.LENGTH_LONG).show();
						break;
					}
					
					m_szFile = m_oDlg_File.getSelectedFilePath(false);
					m_oDlg_Prog = ProgressDialog.show(m_oLastInst, null, 
	            			VocabSetting.getStringFromStaticIni("IDS_WAIT"), true, false);
					new Thread(RestoreRunnable).start();
				} while (false);
			}
		}
    };
    
    /**
     * Runs off the UI thread and reports through m_oAct: 0 on success, 1 on failure. A path that
     * does not end in the backup extension is taken as a folder and gets a default name appended,
     * so "<root>/bk" becomes "<root>/bk/" followed by the generated name.
     */
    private Runnable BackupRunnable = new Runnable()
    {
		public void run()
		{
			// Process the file name
			if(!m_szFile.endsWith(SUB_FILENAME)) {
				StringBuffer buf = new StringBuffer(m_szFile);
				if(!m_szFile.endsWith("/")) {
					buf.append("/");
				}
				
				buf.append(getDefaultFilename());
				m_szFile = buf.toString();
			}
			
			if(!writeCVCFile(m_szFile)) {
	            m_oAct.sendMessage(m_oAct.obtainMessage(1));
	            return;
			}
			
			m_oAct.sendMessage(m_oAct.obtainMessage(0));
		}
    };
    
    /**
     * Runs off the UI thread and posts code 2 when the path is null or lacks the backup extension,
     * 1 when reading fails, and 0 on success.
     */
    private Runnable RestoreRunnable = new Runnable()
    {
		public void run()
		{
			// Check the file extension
			do {
				if(m_szFile == null || !m_szFile.endsWith(SUB_FILENAME)) {
					m_oAct.sendMessage(m_oAct.obtainMessage(2));
					break;
				}
				
				if(!readCVCFile(m_szFile)) {
					m_oAct.sendMessage(m_oAct.obtainMessage(1));
					break;
				}
				
				m_oAct.sendMessage(m_oAct.obtainMessage(0));
				
			} while (false);
		}
    };
    
    /**
     * Builds a name from the current local date and time: two-digit year, month and day, an
     * underscore, then hour, minute and second, followed by the backup extension.
     */
    private String getDefaultFilename()
    {
    	final Calendar now = Calendar.getInstance();
    	int[] vals = new int[] { 0, 0, 0 };
    	StringBuffer name = new StringBuffer();
    	
    	// Get date
		vals[2] = now.get(Calendar.YEAR);
		vals[1] = now.get(Calendar.MONTH) + 1;
		vals[0] = now.get(Calendar.DAY_OF_MONTH);
		
		// Years after 2000 keep only the part past 2000; years after 1900 keep the part past 1900.
		if(vals[2] > 2000) {
			vals[2] -= 2000;
		} else if(vals[2] > 1900) {
			vals[2] -= 1900;
		}
		
		// Walks from index 2 down to 0, so year, month and day come out in that order, each padded
		// to two digits.
		for(int i = vals.length - 1; i >= 0; i--) {
			if(vals[i] < 10) {
				name.append("0");
			}
			
			name.append(vals[i]);
		}
		
		name.append("_");
		
		// Get time
		vals[2] = now.get(Calendar.HOUR_OF_DAY);
		vals[1] = now.get(Calendar.MINUTE);
		vals[0] = now.get(Calendar.SECOND);
		
		// Same padding for the time, so 14:07:09 gives "140709".
		for(int i = vals.length - 1; i >= 0; i--) {
			if(vals[i] < 10) {
				name.append("0");
			}
			
			name.append(vals[i]);
		}
		
		// Final work
		name.append(SUB_FILENAME);
		return name.toString();
    }
    
    /**
     * Builds dialog 0: a file picker for backup or restore, or an error popup when storage is
     * unusable. A saved path under the external storage root is first split into folder and file
     * name so both can be preselected. Sets m_bHasDialog to whether the picker is up, and clears
     * m_oDlg_File when it is not. Returns null if the picker cannot be shown for lack of storage.
     */
    protected Dialog onCreateDialog(int id)
    {
      	Dialog RetDlg_Temp = null;
      	final String extSDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
      	String szErrPopup = null;
      	boolean bFileDlg = true;
      	String szPath = null;
      	String szFile = null;
      	
      	Log.d("[onCreateDialog] m_szFilePath =%s", m_szFilePath);
      	// Decompose the path
      	do {
      		// Only paths under the external storage root are split; any other path leaves both
      		// parts null.
      		if(m_szFilePath == null || m_szFilePath.indexOf(extSDCard) < 0)
      			break;
      		
      		final File file = new File(m_szFilePath);
      		if(file.isDirectory()) {
      			szPath = m_szFilePath;
      			break;
      		}
      		
      		// For "<root>/bk/a.cvc" this gives the folder "<root>/bk" and the file "a.cvc".
      		int idx = m_szFilePath.lastIndexOf('/');
      		if(idx > 0) {
      			szPath = m_szFilePath.substring(0, idx);
      		}
      		
      		szFile = m_szFilePath.substring(idx + 1, m_szFilePath.length());
      	} while (false);
      	
      	Log.d("[onCreateDialog] fpath = %s, fname = %s", szPath, szFile);
      	// Pre-process for the dialog
		if(m_bBack) {
			final String[] masks = new String[] { SUB_FILENAME };
			if(szFile == null)
				szFile = getDefaultFilename();
			
			Log.d("[onCreateDialog] fname =%s", szFile);
			// The backup picker passes a file name to prefill; the restore picker below takes
			// none.
			m_oDlg_File = new FilesDialog(m_oLastInst.getWindow(), FileSelectListener_Bk, FileSelectListener_Bk, null, 
					VocabSetting.getStringFromStaticIni("IDS_BACKUP"), 
					VocabSetting.getStringFromStaticIni("IDS_OK"), 
					VocabSetting.getStringFromStaticIni("IDS_CANCEL"), 0, 0, extSDCard, true, true, szFile);
	    	m_oDlg_File.SetSupportFiles(masks);
	    	if(szPath != null)
	    		m_oDlg_File.setSelectedFilePath(szPath);
			
			// Backup needs writable storage, so both a missing card and a read-only card switch to
			// the error popup.
			int status = ToolKit.GetStorageCardStatus();
	    	if(status == ToolKit.ID_SD_ERROR || status == ToolKit.ID_SD_NOT_EXIST) {
	    		// Storage not present
	    		szErrPopup = VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST");
	    		bFileDlg = false;
	    	} else if(status == ToolKit.ID_SD_OK_READ_ONLY) {
	    		// Storage read-only
	    		szErrPopup = VocabSetting.getStringFromStaticIni("IDS_SDCARD_RO");
	    		bFileDlg = false;
	    	}
		} else {
			final String[] masks = new String[] { SUB_FILENAME };
			m_oDlg_File = new FilesDialog(m_oLastInst.getWindow(), FileSelectListener_Res, FileSelectListener_Res, null, 
					VocabSetting.getStringFromStaticIni("IDS_RESTORE"), 
					VocabSetting.getStringFromStaticIni("IDS_OK"), 
					VocabSetting.getStringFromStaticIni("IDS_CANCEL"), 0, 0, extSDCard, false, true);
	    	m_oDlg_File.SetSupportFiles(masks);
	    	if(m_szFilePath != null)
	    		m_oDlg_File.setSelectedFilePath(m_szFilePath);
	    	
	    	// Restore only needs the card to be present.
	    	int status = ToolKit.GetStorageCardStatus();
	    	if(status == ToolKit.ID_SD_ERROR || status == ToolKit.ID_SD_NOT_EXIST) {
	    		// Storage not present
	    		szErrPopup = VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST");
	    		bFileDlg = false;
	    	}
		}

      	// Sets the dialog for showing
      	if(!bFileDlg) {
      		m_bHasDialog = false;
    		m_oDlg_File = null;
    		// Create a standard AlertDialog popup
            AlertDialog.Builder AlertDlg_Temp;
			AlertDlg_Temp = new AlertDialog.Builder(this);
			AlertDlg_Temp.setMessage(szErrPopup);
			AlertDlg_Temp.setTitle(VocabSetting.getStringFromStaticIni("IDS_APP_TITLE"));
			AlertDlg_Temp.setIcon(R.drawable.error);
			RetDlg_Temp = AlertDlg_Temp.create();
      	} else {
      		try {
      			m_bHasDialog = true;
      			// If show() throws FileNotFoundException, the catch below shows a toast instead
      			// and returns no dialog.
      			RetDlg_Temp = m_oDlg_File.show();
      		} catch(FileNotFoundException e) {
      			Log.d("[onCreateDialog] SD not found", e);
      			RetDlg_Temp = null;
      			Toast.makeText(m_oLastInst,
								VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST"), Toast.LENGTH_LONG).show();
      			m_bHasDialog = false;
      		}
      	}
      	
      	return RetDlg_Temp;
    }
    
    /**
     * Closes any progress dialog still open, then reopens one if state saved before recreation
     * recorded a job in progress. The worker's handler message dismisses it when the job ends.
     */
    protected void onPostResume()
    {
    	super.onPostResume();
    	
    	if(m_oDlg_Prog != null && m_oDlg_Prog.isShowing()) {
			m_oDlg_Prog.dismiss();
		}
		
		if(m_bBrok) {
			m_oDlg_Prog = ProgressDialog.show(m_oLastInst, null, 
    			VocabSetting.getStringFromStaticIni("IDS_WAIT"), true, false);
		}
		
		m_bBrok = false;
    }
	
	/**
	 * Created with the activity on the UI thread; the runnables post result codes to it from the
	 * worker. Code 1 shows the failure toast, code 2 the extension toast, and any other code the
	 * success toast, which names the written file for a backup.
	 */
	private Handler m_oAct = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		
    		if(m_oDlg_Prog != null && m_oDlg_Prog.isShowing()) {
    			m_oDlg_Prog.dismiss();
    		}
    		
    		// Cleared so that a later onPostResume does not reopen a progress dialog for a
    		// finished job.
    		m_bBrok = false;
    		
    		if(msg.what == 1) {
    			Toast.makeText(m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_ADVSET_FAIL"), Toast.LENGTH_LONG).show();
    		} else if(msg.what == 2) {
    			Toast.makeText(m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_ADVSET_EXT"), Toast.LENGTH_LONG).show();
    		} else {
    			if(m_bBack) {
    				Toast.makeText(m_oLastInst, 
    						VocabSetting.getStringFromStaticIni("IDS_ADVSET_BK_INTO") + " " + m_szFile, Toast.LENGTH_LONG).show();
    			} else {
    				Toast.makeText(m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_ADVSET_RS"), Toast.LENGTH_LONG).show();
    			}
    		}
    	}
	};
	
	/**
	 * Reads back what onSaveInstanceState stored. Missing keys give false and null, so a page
	 * recreated without a dialog starts in restore mode with no path.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    m_bBack = savedInstanceState.getBoolean(INTENT_FIELD_DLG_TYPE);
	    m_szFilePath = savedInstanceState.getString(INTENT_FIELD_SAVE_NAME);
	    m_bBrok = savedInstanceState.getBoolean(INTENT_FIELD_PROG_BROK, false);
	}
	
	/**
	 * Saves the mode and the picker's current path only while the picker is showing. It also
	 * records an open progress dialog before dismissing it, so onPostResume can show a new one.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
	    if(m_bHasDialog) {
	    	outState.putBoolean(INTENT_FIELD_DLG_TYPE, m_bBack);
	    	
	    	// Refreshes m_szFilePath from the picker so the rebuilt dialog reopens at the same
	    	// place.
	    	m_szFilePath = m_oDlg_File.getSelectedFilePath(true);
	    	Log.d("[onSaveInstanceState] m_szFilePath = %s", m_szFilePath);
	    	outState.putString(INTENT_FIELD_SAVE_NAME, m_szFilePath);
	    }
	    
	    if(m_oDlg_Prog != null && m_oDlg_Prog.isShowing()) {
	    	outState.putBoolean(INTENT_FIELD_PROG_BROK, true);
	    	m_oDlg_Prog.dismiss();
	    }
	    
	    super.onSaveInstanceState(outState);
	}
}
