/*
 * Queues spoken prompts for a voice-command phone app and plays them through an Android AudioTrack
 * on a background thread. Each prepare method clears the queue and appends items such as
 * prerecorded prompt IDs, text-to-speech strings, recorded voice data, silence and a beep. Some
 * prepare methods also record a result code that getPlayResult later returns. play starts a thread
 * that opens a 16 kHz mono 16-bit track and hands the queue to PlayStreamMgr.process, which
 * decodes it, feeds PCM back through audioCallbackMethod and resolves asset files through
 * dataCallbackMethod; the thread then waits for the written audio to finish and posts MSG_PLAY_END
 * to the handler. init must run before play, stop or release, because they all use the stream
 * manager it creates.
 */
package com.prilaren.cvc;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;

import com.prilaren.cvc.enums.PhoneType;
import com.prilaren.cvc.enums.VCMessage;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.engine.PlayStreamMgr;
import com.prilaren.utility.AssetDataManager;
import com.prilaren.utility.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Serves as both callbacks of PlayStreamMgr and as the track's position listener, so decoded data
 * lands in mAudioTrack and the end marker stops it.
 */
public class PlayStreamAudio implements PlayStreamMgr.AudioCallback,
        PlayStreamMgr.DataInforCallback, AudioTrack.OnPlaybackPositionUpdateListener {
    /**
     * Codes returned by getPlayResult; prepare methods that assign none leave the previous code in
     * place, and clearItems does not reset it.
     */
    public static final int RES_NO_RESULT = 1;
    public static final int RES_CALL_AT_LOCATION = 2;
    public static final int RES_CALL_LOCATIONS = 3;
    public static final int RES_NO_LOCATION = 4;
    public static final int RES_NO_PHONES = 5;
    public static final int RES_HOMONYM = 6;
    public static final int RES_HISTORYCALL = 7;
    public static final int RES_PLAY_MUSIC = 8;
    public static final int RES_PLAY_MUSIC_EMPTY = 9;

    /**
     * Numeric IDs of prerecorded prompts, queued through addPreRecAudioItem as speex items; pairs
     * ending in _F and _B are played before and after a contact name or number.
     */
    private static class VCWaveID {
        private static final int IDW_HOME = 210;
        private static final int IDW_MOBILE = 211;
        private static final int IDW_BUSINESS = 212;
        private static final int IDW_DIALING = 213;
        private static final int IDW_GOODBYE = 214;
        private static final int IDW_CLOSE = 215;

        private static final int IDW_D0 = 216;
        private static final int IDW_D1 = 217;
        private static final int IDW_D2 = 218;
        private static final int IDW_D3 = 219;
        private static final int IDW_D4 = 220;
        private static final int IDW_D5 = 221;
        private static final int IDW_D6 = 222;
        private static final int IDW_D7 = 223;
        private static final int IDW_D8 = 224;
        private static final int IDW_D9 = 225;

        private static final int IDW_SAYDIGIT = 226;
        private static final int IDW_DIGITCONFIRM = 227;
        private static final int IDW_MAIN = 228;
        private static final int IDW_SAYAGAIN = 229;
        private static final int IDW_PLAYMUSIC = 232;
        private static final int IDW_PAUSE = 233;
        private static final int IDW_RESUME = 234;
        private static final int IDW_NEXT = 235;
        private static final int IDW_PREVIOUS = 236;
        private static final int IDW_CALLHISTORY = 237;
        private static final int IDW_SILENCE = 248;

        // No result
        private static final int IDW_NO_HOME_F = 559;
        private static final int IDW_NO_HOME_B = 560;
        private static final int IDW_NO_WORK_F = 561;
        private static final int IDW_NO_WORK_B = 562;
        private static final int IDW_NO_CELL_F = 563;
        private static final int IDW_NO_CELL_B = 564;
        private static final int IDW_NO_PHONE_F = 565;
        private static final int IDW_NO_PHONE_B = 566;

        private static final int IDW_CALL_HW_F = 533;
        private static final int IDW_CALL_HW_B = 534;
        private static final int IDW_CALL_HC_F = 535;
        private static final int IDW_CALL_HC_B = 536;
        private static final int IDW_CALL_WC_F = 537;
        private static final int IDW_CALL_WC_B = 538;

        // Call location
        private static final int IDW_CALL_HOME_F = 523;
        private static final int IDW_CALL_HOME_B = 524;
        private static final int IDW_CALL_WORK_F = 525;
        private static final int IDW_CALL_WORK_B = 526;
        private static final int IDW_CALL_CELL_F = 527;
        private static final int IDW_CALL_CELL_B = 528;
        private static final int IDW_CALL_F = 529;
        private static final int IDW_CALL_B = 530;

        private static final int IDW_CALL_HWC_F = 531;
        private static final int IDW_CALL_HWC_B = 532;

        private static final int IDW_TIMENOW_F = 553;
        private static final int IDW_TIMENOW_B = 554;

        // -----------------------------------------
        // Second Center
        // -----------------------------------------
        private static final int IDW_2NDCEN_NOCONTACT = 315;
        private static final int IDW_2NDCEN_NOMUSIC = 321;
    }

    /**
     * Playback thread started by play; stop and a waiting play join it and then clear the
     * reference.
     */
    private Thread mPlayThread = null;

    /**
     * Play ID counter shared by every instance; play increments it only for non-waiting calls, and
     * the end message carries its current value in arg2.
     */
    private static int m_iId = 0;
    private Context mContext = null;
    private Handler mHandler = null;
    /**
     * Flat queue handed to PlayStreamMgr.process: each item is two entries, a one-element int
     * array with the stream type followed by the payload, so its size stays even.
     */
    private Vector<Object> mItems = null;
    private PlayStreamMgr mStreamMgr = null;
    private AudioTrack mAudioTrack = null;
    /**
     * Result code reported by getPlayResult, assigned only by some prepare methods.
     */
    private int mPlayResult = RES_NO_RESULT;
    /**
     * When false the playback thread ends without posting MSG_PLAY_END; set by each play call that
     * finds items.
     */
    private boolean mIsPostAtEnd = true;
    /**
     * Volatile because stop clears it on the caller's thread while the playback thread and the
     * decode callback read it; once false, decoded data is dropped and the wait loop aborts.
     */
    private volatile boolean mIsPlaying = false;

    /**
     * Frames, one 16-bit mono sample each, written to the track in the current playback; the first
     * write while this is 0 stamps mPlayStartTime.
     */
    private int mCountFrames = 0;
    private long mPlayStartTime = 0;

    /**
     * Beep samples decoded once from the raw resource and shared by all instances.
     */
    private static short[] m_sBeep = null;

    /**
     * Maps asset files under the bin folder for dataCallbackMethod; created in init.
     */
    private AssetDataManager m_oADM = null;

    public PlayStreamAudio(Context context, Handler handler) {

        mContext = context;
        mHandler = handler;
        mItems = new Vector<Object>();
        // Loads the beep only once per process and only with a Context; if the resource can't be
        // read, m_sBeep stays null, addBeep logs a warning, and the next instance tries again.
        if (m_sBeep == null && mContext != null) {
            Resources res = mContext.getResources();
            int length = 0;
            byte[] bIn = null;
            InputStream oIn = null;
            try {
                oIn = res.openRawResource(R.raw.beep);
                // The stream's available byte count serves as the beep length; 0 means nothing is
                // loaded.
                length = oIn.available();
            } catch (Resources.NotFoundException e) {
                Log.e("Beep resource not found", e);
                length = 0;
            } catch (IOException e) {
                Log.e("Get size of bepp resource failed", e);
                length = 0;
            }
            if (oIn != null) {
                if (length > 0) {
                    bIn = new byte[length];
                }

                if (bIn != null) {
                    try {
                        oIn.read(bIn);
                    } catch (IOException e) {
                        Log.e("Load beep failed", e);
                        bIn = null;
                    }
                }
                if (bIn != null) {
                    // Little-endian 16-bit PCM samples
                    m_sBeep = new short[ length / 2 ];
                    // Walks both arrays from their ends; Java evaluates the high-byte read first,
                    // so bytes 0x34, 0x12 with j at 1 give 0x1200 + 0x34 = 0x1234.
                    for (int i = m_sBeep.length - 1, j = bIn.length - 1; i >= 0; --i ) {
                        m_sBeep[i] = (short) ((bIn[j--] << 8) + (bIn[j--] & 0xFF));
                    }
                }
                try {
                    oIn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Appends the type marker and then the payload as two entries, the layout process expects.
     */
    private void addAudioItem(int iAudioType, Object oAudio) {
        mItems.add(new int[] { iAudioType });
        mItems.add(oAudio);
    }

    private void addBeep() {
        // Queues the shared beep array itself, so addWaveBufferAudioItem writes the beep flag into
        // its first sample.
        if (m_sBeep != null && m_sBeep.length > 0) {
            addWaveBufferAudioItem(m_sBeep, true);
        } else {
            Log.w("Without beeping resource");
        }
    }

    /**
     * Reads the contact's person record from the database, then queues the trained GSM recording
     * when requested and present, otherwise the name through TTS; a missing record queues nothing.
     */
    public void addContactPlayItem(VCContact vcc, boolean bPlayRecording) {
        DatabaseMgr oDBM = new DatabaseMgr(mContext);
        if (oDBM != null) {
            DBObjectInfo oCommand = oDBM.getObject(DatabaseMgr.DB_OBJ_PERSON, vcc.getID(), true);
            oDBM.release();
            if (oCommand != null) {
                if (bPlayRecording && oCommand.trained && oCommand.voiceData != null) {
                    addGSMAudioItem(oCommand.voiceData);
                } else {
                    addTTSAudioItem(vcc.getName(), PlayStreamMgr.TTS_TYPE_NAME);
                }
            }
        }
    }

    /**
     * Makes the same choice from a given record; null queues nothing, and music artists use the
     * name TTS type while other objects use the normal type.
     */
    public void addDBObjectInfoPlayItem(DBObjectInfo oObjectInfo, boolean bPlayRecording) {
        if (oObjectInfo != null) {
            if (bPlayRecording && oObjectInfo.trained && oObjectInfo.voiceData != null) {
                addGSMAudioItem(oObjectInfo.voiceData);
            } else {
                int iTtsType = (oObjectInfo.objectType == DatabaseMgr.DB_OBJ_MUSIC_ARTIST) ? PlayStreamMgr.TTS_TYPE_NAME
                        : PlayStreamMgr.TTS_TYPE_NORMAL;
                addTTSAudioItem(oObjectInfo.command, iTtsType);
            }
        }
    }

    /**
     * Maps one digit character to its prompt; any other character, such as '+' or a space, queues
     * the silence prompt instead.
     */
    public void addDigitPlayItem(char ch) {
        int iWaveID = VCWaveID.IDW_SILENCE;
        switch (ch) {
            case '0':
                iWaveID = VCWaveID.IDW_D0;
                break;
            case '1':
                iWaveID = VCWaveID.IDW_D1;
                break;
            case '2':
                iWaveID = VCWaveID.IDW_D2;
                break;
            case '3':
                iWaveID = VCWaveID.IDW_D3;
                break;
            case '4':
                iWaveID = VCWaveID.IDW_D4;
                break;
            case '5':
                iWaveID = VCWaveID.IDW_D5;
                break;
            case '6':
                iWaveID = VCWaveID.IDW_D6;
                break;
            case '7':
                iWaveID = VCWaveID.IDW_D7;
                break;
            case '8':
                iWaveID = VCWaveID.IDW_D8;
                break;
            case '9':
                iWaveID = VCWaveID.IDW_D9;
                break;
        }
        addPreRecAudioItem(iWaveID);
    }

    public void addGSMAudioItem(byte[] baGSM) {
        addAudioItem(PlayStreamMgr.STREAM_AUDIO_TYPE_GSM, baGSM);
    }

    /**
     * The prompt ID travels as a one-element int array payload.
     */
    public void addPreRecAudioItem(int iResID) {
        addAudioItem(PlayStreamMgr.STREAM_AUDIO_TYPE_SPEEX, new int[] { iResID });
    }

    public void addSilenceAudioItem(int iLength) {
        addAudioItem(PlayStreamMgr.STREAM_AUDIO_TYPE_SIL, new int[] { iLength });
    }

    public void addTTSAudioItem(String strTTS,
            int iTtsType) {
        // Get the language ID.
        VCStaticIni oIni = VCStaticIni.getInstance(mContext);
        // Without a LanguageID entry the default is -1.
        int iLanguageID = oIni.getInt("Main", "LanguageID", -1);

        // Language and TTS type are encoded as letters starting at 'A'
        StringBuffer oTTS = new StringBuffer();
        // Example: language 2 with TTS type 0 gives the prefix "CA", so "Home" becomes "CAHome";
        // the default language -1 yields '@'.
        oTTS.append((char) (iLanguageID + 'A'));
        oTTS.append((char) (iTtsType + 'A'));
        oTTS.append(strTTS);

        addAudioItem(PlayStreamMgr.STREAM_AUDIO_TYPE_TTS, oTTS.toString());
    }

    /**
     * Overwrites element 0 of the given array in place with a flag, 0 for a beep and 1 otherwise,
     * and queues that same array; an empty array is ignored.
     */
    public void addWaveBufferAudioItem(short[] sWaveBuffer, boolean bBeep) {
        if (sWaveBuffer.length > 0) {
            sWaveBuffer[0] = (short) (bBeep ? 0 : 1);
            addAudioItem(PlayStreamMgr.STREAM_AUDIO_TYPE_BUFFER, sWaveBuffer);
        }
    }

    public void addWaveFileAudioItem(String strWaveFile) {
        addAudioItem(PlayStreamMgr.STREAM_AUDIO_TYPE_FILE, strWaveFile);
    }

    /**
     * Writes decoded PCM bytes to the track only while playing, dropping them after stop or when
     * no track exists, and counts iSize/2 frames since each mono sample is two bytes; always
     * returns 0.
     */
    public int audioCallbackMethod(int iEventType, byte[] baDecodedBuffer, int iSize) {
        if (iSize > 0 && mAudioTrack != null && mIsPlaying) {
            mAudioTrack.write(baDecodedBuffer, 0, iSize);
            if (mCountFrames == 0) {
                mPlayStartTime = SystemClock.elapsedRealtime();
            }
            mCountFrames += (iSize >> 1);
        }
        return 0;
    }

    public void clearItems() {
        mItems.clear();
    }

    /**
     * Returns the native address of the asset's mapped buffer plus its offset, or 0 when the file
     * is not mapped.
     */
    public long dataCallbackMethod(String strFileName) {
        long lAddress = 0;
        AssetDataManager.AssetDataInfor oADI = m_oADM.getMapBuffer(strFileName);
        if (oADI != null && oADI.oMappedBuffer != null) {
            lAddress = mStreamMgr.getLinuxAddress(oADI.oMappedBuffer) + oADI.lBufferOffset;
        }
        return lAddress;
    }

    public int getPlayResult() {
        return mPlayResult;
    }

    /**
     * Creates the stream manager with this object as both its audio and data callback and maps the
     * bin assets; returns false only when the stream manager's own init fails, and both objects
     * exist even then.
     */
    public boolean init() {
        boolean bReturn = true;
        mStreamMgr = new PlayStreamMgr(this, this);

        m_oADM = new AssetDataManager();
        m_oADM.init(mContext, "bin", null);
        if (!(bReturn = mStreamMgr.init())) {
            Log.d("PlayStreamMgr init fail!");
        }
        return bReturn;
    }

    /**
     * Fires when playback reaches the marker set at the last written frame; stopping here moves
     * the track out of the playing state, which ends the wait loop in the playback thread.
     */
    public void onMarkerReached(AudioTrack track) {
        Log.i("onMarkerReached()");
        try {
            track.stop();
        } catch (Exception e) {
        }
    }

    public void onPeriodicNotification(AudioTrack track) {
    }

    /**
     * Posts the end message and returns at once with a new play ID.
     */
    public int play() {
        return play(true, false);
    }

    /**
     * Returns 0 without starting anything when the queue is empty. Otherwise it first stops and
     * joins any earlier playback, then starts a new thread over the current queue. With isWaitEnd
     * the caller blocks until the thread, end message included, finishes, and the result is 0;
     * otherwise it returns the incremented ID, e.g. 5 when the counter stood at 4.
     */
    public int play(boolean isPostAtEnd, boolean isWaitEnd) {
        int id = 0;
        if (mItems.isEmpty()) {
            Log.e("Without playing item");
        } else {
            stop(0);
            if (!isWaitEnd)
                id = ++m_iId;
            mIsPostAtEnd = isPostAtEnd;
            mIsPlaying = true;
            mPlayThread = new Thread(mPlaybackRunnable);
            // One above normal priority; the thread raises itself to audio priority once it runs.
            mPlayThread.setPriority(Thread.NORM_PRIORITY + 1);
            mPlayThread.start();
            if (isWaitEnd) {
                try {
                    if (mPlayThread != null) {
                        mPlayThread.join();
                        mPlayThread = null;
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        return id;
    }

    public void prepareBeep() {
        clearItems();
        addBeep();
    }

    /**
     * Only an exact single location picks a location-specific pair; any other value, combined
     * flags included, uses the generic call prompts. A beep follows.
     */
    public void prepareCallAtLocation(VCContact contact, boolean isWithRecording, int locations) {
        clearItems();

        if (locations == PhoneType.PT_HOME) {
            addPreRecAudioItem(VCWaveID.IDW_CALL_HOME_F);
            addContactPlayItem(contact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_CALL_HOME_B);
        } else if (locations == PhoneType.PT_MOBILE) {
            addPreRecAudioItem(VCWaveID.IDW_CALL_CELL_F);
            addContactPlayItem(contact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_CALL_CELL_B);
        } else if (locations == PhoneType.PT_WORK) {
            addPreRecAudioItem(VCWaveID.IDW_CALL_WORK_F);
            addContactPlayItem(contact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_CALL_WORK_B);
        } else {
            addPreRecAudioItem(VCWaveID.IDW_CALL_F);
            addContactPlayItem(contact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_CALL_B);
        }
        addBeep();

        mPlayResult = RES_CALL_AT_LOCATION;
    }

    public void prepareCallHistory() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_CALLHISTORY);
    }

    public void prepareCallLocations(VCContact oContact,
                                     boolean isWithRecording, int locations) {
        clearItems();

        // Here locations is read as a bit set.
        boolean bHome = ((locations & PhoneType.PT_HOME)!=0);
        boolean bWork = ((locations & PhoneType.PT_WORK)!=0);
        boolean bCell = ((locations & PhoneType.PT_MOBILE)!=0);

        // Checked from most to fewest locations; e.g. home plus work matches the third branch,
        // while a single location or none falls through to the generic pair.
        if (bHome && bWork && bCell) {
            addPreRecAudioItem(VCWaveID.IDW_CALL_HWC_F);
            addContactPlayItem(oContact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_CALL_HWC_B);
        } else if (bHome && bCell){
            addPreRecAudioItem(VCWaveID.IDW_CALL_HC_F);
            addContactPlayItem(oContact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_CALL_HC_B);
        } else if (bHome && bWork) {
            addPreRecAudioItem(VCWaveID.IDW_CALL_HW_F);
            addContactPlayItem(oContact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_CALL_HW_B);
        } else if (bWork && bCell) {
            addPreRecAudioItem(VCWaveID.IDW_CALL_WC_F);
            addContactPlayItem(oContact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_CALL_WC_B);
        } else {
            addPreRecAudioItem(VCWaveID.IDW_CALL_F);
            addContactPlayItem(oContact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_CALL_B);
        }
        addBeep();

        mPlayResult = RES_CALL_LOCATIONS;
    }

    public void prepareClose() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_CLOSE);
    }

    public void prepareConfirmExecuteAP(DBObjectInfo oObjectInfo, boolean bPlayRecording) {
        clearItems();
        addDBObjectInfoPlayItem(oObjectInfo, bPlayRecording);
    }

    public void prepareConfirmPlay(DBObjectInfo oObjectInfo, boolean bPlayRecording) {
        clearItems();
        addDBObjectInfoPlayItem(oObjectInfo, bPlayRecording);
    }

    /**
     * Home, mobile and work play a fixed word, other and custom speak the given name if there is
     * one, and any other location plays no word before the silence and dialing prompts.
     */
    public void prepareDialAtLocation(int iLocation, String strContactName) {
        clearItems();
        if (iLocation == PhoneType.PT_HOME) {
            addPreRecAudioItem(VCWaveID.IDW_HOME);
        } else if (iLocation == PhoneType.PT_MOBILE) {
            addPreRecAudioItem(VCWaveID.IDW_MOBILE);
        } else if (iLocation == PhoneType.PT_WORK) {
            addPreRecAudioItem(VCWaveID.IDW_BUSINESS);
        } else if (iLocation == PhoneType.PT_OTHER
                || iLocation == PhoneType.PT_CUSTOM) {
            if (strContactName != null) {
                addTTSAudioItem(strContactName, PlayStreamMgr.TTS_TYPE_NORMAL);
            }
        }
        addPreRecAudioItem(VCWaveID.IDW_SILENCE);
        addPreRecAudioItem(VCWaveID.IDW_DIALING);
    }

    public void prepareDialing() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_SILENCE);
        addPreRecAudioItem(VCWaveID.IDW_DIALING);
    }

    /**
     * Reads the number digit by digit, then asks for confirmation and beeps; mPlayResult is left
     * unchanged.
     */
    public void prepareDigitDial(String strDigit) {
        clearItems();
        for (int i = 0; i < strDigit.length(); i++) {
            addDigitPlayItem(strDigit.charAt(i));
        }
        addPreRecAudioItem(VCWaveID.IDW_DIGITCONFIRM);
        addBeep();
    }

    public void prepareExecuteAP(DBObjectInfo oObjectInfo, boolean bPlayRecording) {
        clearItems();
        addDBObjectInfoPlayItem(oObjectInfo, bPlayRecording);
    }

    public void prepareFind(VCContact oContact, boolean isWithRecording) {
        clearItems();
        addContactPlayItem(oContact, isWithRecording);

        mPlayResult = RES_HOMONYM;
    }

    /**
     * Queues the name, then the location word for an exact home, mobile or work value (none
     * otherwise), then each character of locationID as a digit prompt.
     */
    public void prepareFindAtLocation(VCContact oContact,
                                      boolean isWithRecording, String locationID, int locations) {
        clearItems();
        addContactPlayItem(oContact, isWithRecording);
        if (locations == PhoneType.PT_HOME) {
            addPreRecAudioItem(VCWaveID.IDW_HOME);
        } else if (locations == PhoneType.PT_MOBILE) {
            addPreRecAudioItem(VCWaveID.IDW_MOBILE);
        } else if (locations == PhoneType.PT_WORK) {
            addPreRecAudioItem(VCWaveID.IDW_BUSINESS);
        }
        for (int i = 0; i < locationID.length(); i++) {
            addDigitPlayItem(locationID.charAt(i));
        }
    }

    public void prepareFindContact(VCContact oContact, boolean isWithRecording) {
        clearItems();
        addContactPlayItem(oContact, isWithRecording);
    }

    public void prepareGoodbye() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_GOODBYE);
    }

    /**
     * Reads the number digit by digit between the call prompts; non-digit characters become
     * silence.
     */
    public void prepareHistoryCall(VCPhoneNumber number) {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_CALL_F);
        addPreRecAudioItem(VCWaveID.IDW_SILENCE);
        String strDigits = number.getNumber();
        for (int i = 0; i < strDigits.length(); i++) {
            addDigitPlayItem(strDigits.charAt(i));
        }

        addPreRecAudioItem(VCWaveID.IDW_CALL_B);
        addBeep();

        mPlayResult = RES_HISTORYCALL;
    }

    public void prepareHistoryCall(String strContactName) {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_CALL_F);
        addTTSAudioItem(strContactName, PlayStreamMgr.TTS_TYPE_NAME);
        addPreRecAudioItem(VCWaveID.IDW_CALL_B);
        addBeep();

        mPlayResult = RES_HISTORYCALL;
    }

    public void prepareMP3Next() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_NEXT);
    }

    public void prepareMP3Pause() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_PAUSE);
    }

    public void prepareMP3Previous() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_PREVIOUS);
    }

    public void prepareMP3Resume() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_RESUME);
    }

    public void prepareNoContact() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_2NDCEN_NOCONTACT);
    }

    public void prepareNoHistoryCall() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_NO_PHONE_F);
        addPreRecAudioItem(VCWaveID.IDW_NO_PHONE_B);
        addPreRecAudioItem(VCWaveID.IDW_SILENCE);
        addPreRecAudioItem(VCWaveID.IDW_GOODBYE);

        mPlayResult = RES_NO_RESULT;
    }

    /**
     * Uses the same exact-location matching as prepareCallAtLocation, but with the not-found
     * prompts, and the beep is optional.
     */
    public void prepareNoLocation(VCContact contact,
                                  boolean isWithRecording, int locations, boolean beep) {
        clearItems();

        if (locations == PhoneType.PT_HOME) {
            addPreRecAudioItem(VCWaveID.IDW_NO_HOME_F);
            addContactPlayItem(contact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_NO_HOME_B);
        } else if (locations == PhoneType.PT_MOBILE) {
            addPreRecAudioItem(VCWaveID.IDW_NO_CELL_F);
            addContactPlayItem(contact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_NO_CELL_B);
        } else if (locations == PhoneType.PT_WORK) {
            addPreRecAudioItem(VCWaveID.IDW_NO_WORK_F);
            addContactPlayItem(contact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_NO_WORK_B);
        } else {
            addPreRecAudioItem(VCWaveID.IDW_NO_PHONE_F);
            addContactPlayItem(contact, isWithRecording);
            addPreRecAudioItem(VCWaveID.IDW_NO_PHONE_B);
        }
        if (beep) {
            addBeep();
        }

        mPlayResult = RES_NO_LOCATION;
    }

    public void prepareNoMusic() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_2NDCEN_NOMUSIC);

        mPlayResult = RES_PLAY_MUSIC_EMPTY;
    }

    public void prepareNoPhones(VCContact contact, boolean isWithRecording, boolean beep) {
        clearItems();

        addPreRecAudioItem(VCWaveID.IDW_NO_PHONE_F);
        addContactPlayItem(contact, isWithRecording);
        addPreRecAudioItem(VCWaveID.IDW_NO_PHONE_B);
        if (beep) {
            addBeep();
        }

        mPlayResult = RES_NO_PHONES;
    }

    public void preparePlay(DBObjectInfo oObjectInfo,
                            boolean bPlayRecording) {
        clearItems();
        addDBObjectInfoPlayItem(oObjectInfo, bPlayRecording);

        mPlayResult = RES_PLAY_MUSIC;
    }

    public void preparePlayMusic() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_PLAYMUSIC);

        mPlayResult = RES_PLAY_MUSIC;
    }

    public void prepareSayAgain() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_SAYAGAIN);
        addBeep();
    }

    public void prepareSayCommand() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_MAIN);
        addBeep();
    }

    public void prepareSayNumber() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_SAYDIGIT);
        addBeep();
    }

    /**
     * The time text is spoken with the TTS time type between the two fixed prompts.
     */
    public void prepareTimeNow(String strTimeNowTTS) {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_TIMENOW_F);
        addTTSAudioItem(strTimeNowTTS, PlayStreamMgr.TTS_TYPE_TIME);
        addPreRecAudioItem(VCWaveID.IDW_TIMENOW_B);
    }

    /**
     * Stops playback before releasing the stream manager, the asset maps and the track.
     */
    public void release() {
        stop(0);
        mStreamMgr.release();
        m_oADM.release();
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Clears mIsPlaying so the callback stops writing and the wait loop aborts, stops the decoder,
     * then blocks until the playback thread ends; millis adds a pause afterwards. An interrupt
     * ends the wait early and is swallowed.
     */
    public synchronized void stop(long millis) {
        mIsPlaying = false;
        mStreamMgr.stop();
        try {
            if (mPlayThread != null) {
                mPlayThread.join();
                mPlayThread = null;
            }
            if (millis > 0)
                Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Body of each playback thread; when mIsPostAtEnd is set and a handler exists it posts
     * MSG_PLAY_END whatever the outcome, failure included.
     */
    private Runnable mPlaybackRunnable = new Runnable() {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            Log.i("playback thread into");

            // A new track is built for every playback.
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }

            int sampleRate = 16000;
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Raises the minimum to the smallest multiple reaching one second of audio (32000
            // bytes), capped at 20 times the minimum; e.g. 4096 gives (4096+31999)/4096 = 8, so
            // 32768 bytes, while 1024 would need 32 and is capped at 20480.
            if (bufferSize < sampleRate * 2) {
                int iMul = (bufferSize + sampleRate * 2 - 1) / bufferSize;
                if (iMul > 20)
                    iMul = 20;
                bufferSize *= iMul;
            }
            Log.i("set AudioTrack buffer size = " + bufferSize);

            // Uses the Bluetooth SCO stream when BtHeadset.withBtHeadset() is true, otherwise the
            // system stream.
            mAudioTrack = new AudioTrack(
                    BtHeadset.withBtHeadset() ? BtHeadset.getSTREAM_BLUETOOTH_SCO(mContext)
                            : AudioManager.STREAM_SYSTEM,
                    sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);

            // MSG_PLAY_OK at the normal end, MSG_PLAY_ABORT when failed or interrupted
            int nResult = VCMessage.MSG_PLAY_OK;
            // Creation failure aborts before anything is decoded, but the end message below is
            // still posted.
            if (mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                mIsPlaying = false;
                Log.i("fail to create AudioTrack object.");
                nResult = VCMessage.MSG_PLAY_ABORT;
            } else {
                mAudioTrack.setPlaybackPositionUpdateListener(PlayStreamAudio.this);
                int nEvent;
                // stop may have run between play and this point; then nothing plays and the result
                // is an abort.
                if (!mIsPlaying) {
                    nEvent = VCMessage.MSG_PLAY_ABORT;
                } else {
                    // Polls every 30 ms, with no limit, until the track reports it is initialized.
                    while (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception e) {
                        }
                        Log.d("waiting for AudioTrack state ready!");
                    }
                    // Notify playback start
                    mHandler.sendMessage(mHandler.obtainMessage(Integer.MIN_VALUE));

                    // Reset before starting so the first decoded write stamps the start time.
                    mCountFrames = 0;
                    mAudioTrack.play();

                    // Decodes the whole queue through the callbacks; when it returns, mCountFrames
                    // holds the total frames written.
                    mStreamMgr.process(mItems.toArray());
                    nEvent = VCMessage.MSG_PLAY_OK;

                    // With no frames written there is nothing to wait for, and the result stays
                    // MSG_PLAY_OK.
                    if (mCountFrames > 0) {
                        // At 16 kHz there are 16 frames per millisecond, so this is the audio
                        // length in ms plus a margin that grows with it; e.g. 24000 frames give
                        // 1500 ms, below 2000, so the limit is 2500 ms from the first write.
                        long lTimeoutMS = mCountFrames / 16;
                        if (lTimeoutMS < 2000) {
                            lTimeoutMS += 1000;
                        } else if (lTimeoutMS < 5000) {
                            lTimeoutMS += 2000;
                        } else if (lTimeoutMS < 10000) {
                            lTimeoutMS += 3000;
                        } else {
                            lTimeoutMS += 5000;
                        }

                        // onMarkerReached stops the track once the last real frame has played.
                        mAudioTrack.setNotificationMarkerPosition(mCountFrames);
                        Log.d("mCountFrames=%d",mCountFrames);

                        // Pads short clips with zeros up to the buffer size so the buffer fills,
                        // while the marker stays at the real end; e.g. 8000 frames are 16000
                        // bytes, so a 32768-byte buffer gets 16768 zero bytes.
                        if (mCountFrames * 2 < bufferSize) {
                            byte[] baPad = new byte[bufferSize - mCountFrames * 2];
                            Arrays.fill(baPad, (byte) 0);
                            mAudioTrack.write(baPad, 0, baPad.length);
                        }

                        int nState = mAudioTrack.getPlayState();
                        // Polls every 50 ms and leaves with OK on timeout, with an abort when stop
                        // cleared mIsPlaying, or when the marker has stopped the track.
                        while (nState == AudioTrack.PLAYSTATE_PLAYING) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                            }

                            if (SystemClock.elapsedRealtime() - mPlayStartTime > lTimeoutMS) {
                                Log.d("Timeout for waiting AudioTrack playback stop!");
                                nEvent = VCMessage.MSG_PLAY_OK;
                                break;
                            }
                            if (!mIsPlaying) {
                                nEvent = VCMessage.MSG_PLAY_ABORT;
                                break;
                            }
                            nState = mAudioTrack.getPlayState();
                        }
                    }

                    // Stops the track on every path out of the wait and marks playback as
                    // finished.
                    if (mAudioTrack != null) {
                        mAudioTrack.stop();
                    }
                    mIsPlaying = false;
                    Log.i("playback thread leave");
                }
                nResult = nEvent;
            }
            // arg1 carries the outcome and arg2 the current play ID; the counter is static, so it
            // reflects the latest non-waiting play of any instance.
            if (mIsPostAtEnd && mHandler != null) {
                // Notify playback end
                mHandler.sendMessage(mHandler.obtainMessage(
                        VCMessage.MSG_PLAY_END, nResult, m_iId));
                Log.i("post message at playback end.");
            }
        }
    };
}
