/*
 * Builds speech-recognizer grammars from command phrases held in a static INI and turns the
 * engine's output into command results. The Vsr-based create methods expand tables of resource
 * keys into phrases through parseCommands, pass them to Vsr.CreateRecognizer, and then apply the
 * timeout and speaker-adapted models through setRecognizerParam; createDigitRecognizer builds a
 * Digit recognizer instead. After recognition, normalize fills mRecogResult and mNBestResults and
 * normalizeDigit fills mDigitResults. The result getters read those fields, so they reflect the
 * latest normalize calls. The JKT flag set by createMainRecognizer changes how normalize and
 * removeMusicCmd read command IDs.
 */
package com.prilaren.cvc;

import android.content.Context;
import android.text.TextUtils;

import com.prilaren.cvc.enums.PhoneType;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.daemon.Daemon;
import com.prilaren.engine.Digit;
import com.prilaren.engine.VCUtil;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds no grammar itself: each recognizer is known only by the int handle the engine returns, and
 * setRecognizerParam, addNBestCommand and createPlaceRecognizer treat a handle of 0 as no
 * recognizer.
 */
final class Vocabulary
{
    /**
     * Outcome codes returned by normalize and normalizeDigit. normalize yields the single,
     * grammar, no-result, no-contact and no-music codes; normalizeDigit yields RES_DIGIT,
     * RES_NO_RESULT or RES_FAIL.
     */
    public static final int RES_SINGLE_COMMAND = 1;
    public static final int RES_GRAMMAR_COMMAND = 2;
    public static final int RES_DIGIT = 4;
    public static final int RES_NO_RESULT = 5;
    public static final int RES_CALL_BUT_NO_CONTACT = 6;
    public static final int RES_PLAY_BUT_NO_MUSIC = 7;
    public static final int RES_FAIL = 8;

    /**
     * Upper bound on N-best entries: it sizes mNBestResults and mDigitResults, stops the normalize
     * loop, limits addNBestCommand and createNBestRecognizer, and matches the five ordinal entries
     * of CMDSET_NBEST.
     */
    public static final int NBEST_COUNT = 5;

    private static final boolean PRECMD_OPT = false;

    /**
     * Each entry pairs a key in the VCStaticCommand section with the ID the engine reports back,
     * and parseCommands replaces the key with its configured phrases. These pre commands open a
     * grammar path, and their ID arrives in the first ID slot, which normalize reads as the
     * category.
     */
    private static final CVCGrammarCmd[] CMDSET_PRE = {
        new CVCGrammarCmd("IDS_CMD_CALL", PreCommandID.CMD_CALL),
        new CVCGrammarCmd("IDS_CMD_LOOK_FOR", PreCommandID.CMD_LOOK_FOR),
        new CVCGrammarCmd("IDS_CMD_EXECUTE", PreCommandID.CMD_EXECUTE),
        new CVCGrammarCmd("IDS_CMD_PLAY", PreCommandID.CMD_PLAY) };

    /**
     * Commands spoken on their own. normalize accepts one when only the middle ID slot is filled
     * and that ID lies below the contact range.
     */
    private static final CVCGrammarCmd[] CMDSET_SING = {
        new CVCGrammarCmd("IDS_CMD_GOODBYE", SingleCommandID.CMD_GOODBYE),
        new CVCGrammarCmd("IDS_CMD_HELP", SingleCommandID.CMD_HELP),
        new CVCGrammarCmd("IDS_CMD_DIGIT_DIAL", SingleCommandID.CMD_DIGIT_DIAL),
        new CVCGrammarCmd("IDS_CMD_TIME", SingleCommandID.CMD_TIME),
        new CVCGrammarCmd("IDS_CMD_REDIAL", SingleCommandID.CMD_REDIAL),
        new CVCGrammarCmd("IDS_CMD_CALLBACK", SingleCommandID.CMD_CALLBACK),
        new CVCGrammarCmd("IDS_CMD_CALL_HISTORY", SingleCommandID.CMD_CALL_HISTORY),
        new CVCGrammarCmd("IDS_CMD_PLAY_MUSIC", SingleCommandID.CMD_PLAY_MUSIC),
        new CVCGrammarCmd("IDS_CMD_MP3_PAUSE", SingleCommandID.CMD_MP3_PAUSE),
        new CVCGrammarCmd("IDS_CMD_MP3_RESUME", SingleCommandID.CMD_MP3_RESUME),
        new CVCGrammarCmd("IDS_CMD_MP3_PREVIOUS", SingleCommandID.CMD_MP3_PREVIOUS),
        new CVCGrammarCmd("IDS_CMD_MP3_NEXT", SingleCommandID.CMD_MP3_NEXT)
    };

    /**
     * Place qualifiers that follow a name. normalize keeps the first result's post ID, and
     * isCntWithPhone maps it to a phone type, relying on CMD_AT_HOME through CMD_AT_WORK forming
     * one range.
     */
    private static final CVCGrammarCmd[] CMDSET_PST = {
        new CVCGrammarCmd("IDS_CMD_AT_HOME", PostCommandID.CMD_AT_HOME),
        new CVCGrammarCmd("IDS_CMD_AT_MOBILE", PostCommandID.CMD_AT_MOBILE),
        new CVCGrammarCmd("IDS_CMD_AT_BUSINESS", PostCommandID.CMD_AT_WORK) };

    /**
     * Used instead of CMDSET_PRE and CMDSET_PST in JKT mode, where the verb follows the name, so
     * verb and place are merged into one post command. translateJKTCmd splits each of these IDs
     * back into a category and a place.
     */
    private static final CVCGrammarCmd[] CMDSET_PST_JKT = {
        new CVCGrammarCmd("IDS_CMD_CALL", PostCommandID_JKT.CMD_CALL),
        new CVCGrammarCmd("IDS_CMD_CALL_HOME", PostCommandID_JKT.CMD_CALL_HOME),
        new CVCGrammarCmd("IDS_CMD_CALL_MOBILE", PostCommandID_JKT.CMD_CALL_MOBILE),
        new CVCGrammarCmd("IDS_CMD_CALL_BUSINESS", PostCommandID_JKT.CMD_CALL_WORK),
        new CVCGrammarCmd("IDS_CMD_LOOK_FOR", PostCommandID_JKT.CMD_LOOK_FOR),
        new CVCGrammarCmd("IDS_CMD_LOOK_FOR_HOME", PostCommandID_JKT.CMD_LOOK_FOR_HOME),
        new CVCGrammarCmd("IDS_CMD_LOOK_FOR_MOBILE", PostCommandID_JKT.CMD_LOOK_FOR_MOBILE),
        new CVCGrammarCmd("IDS_CMD_LOOK_FOR_BUSINESS", PostCommandID_JKT.CMD_LOOK_FOR_WORK),
        new CVCGrammarCmd("IDS_CMD_EXECUTE", PostCommandID_JKT.CMD_EXECUTE),
        new CVCGrammarCmd("IDS_CMD_PLAY", PostCommandID_JKT.CMD_PLAY)
    };

    /**
     * Base grammar of createPlaceRecognizer; the one-entry place sets below are appended to it
     * according to the phone-type bitmap.
     */
    private static final CVCGrammarCmd[] CMDSET_LOC = {
        new CVCGrammarCmd("IDS_CMD_CANCEL", SingleCommandID.CMD_CANCEL),
        new CVCGrammarCmd("IDS_CMD_GOODBYE", SingleCommandID.CMD_GOODBYE)
    };

    /**
     * Kept as separate one-entry sets so createPlaceRecognizer can add only the places whose bits
     * are set; getHopperSingleMessage also searches them.
     */
    private static final CVCGrammarCmd[] CMDSET_HOME = { new CVCGrammarCmd("IDS_CMD_HOME", SingleCommandID.CMD_HOME) };
    private static final CVCGrammarCmd[] CMDSET_WORK = { new CVCGrammarCmd("IDS_CMD_BUSINESS", SingleCommandID.CMD_WORK) };
    private static final CVCGrammarCmd[] CMDSET_MOBILE = { new CVCGrammarCmd("IDS_CMD_MOBILE", SingleCommandID.CMD_MOBILE) };
    private static final CVCGrammarCmd[] CMDSET_OTHER = { new CVCGrammarCmd("IDS_CMD_OTHER", SingleCommandID.CMD_PHOEN_OTHER) };

    /**
     * Grammar of createConfirmRecognizer; the digit variant below adds a re-digit choice.
     */
    private static final CVCGrammarCmd[] CMDSET_CONF = {
        new CVCGrammarCmd("IDS_CMD_CONFIRM", SingleCommandID.CMD_YES),
        new CVCGrammarCmd("IDS_CMD_CANCEL", SingleCommandID.CMD_CANCEL),
        new CVCGrammarCmd("IDS_CMD_GOODBYE", SingleCommandID.CMD_GOODBYE)
    };

    /**
     * Ordinal selection phrases. addNBestCommand and createNBestRecognizer stop at the first entry
     * whose ID reaches CMD_FIRST plus the wanted count, so they keep a correct prefix only while
     * this table stays in ascending ID order.
     */
    private static final CVCGrammarCmd[] CMDSET_NBEST = {
        new CVCGrammarCmd("IDS_CMD_NBEST_1", SingleCommandID.CMD_FIRST),
        new CVCGrammarCmd("IDS_CMD_NBEST_2", SingleCommandID.CMD_SECOND),
        new CVCGrammarCmd("IDS_CMD_NBEST_3", SingleCommandID.CMD_THIRD),
        new CVCGrammarCmd("IDS_CMD_NBEST_4", SingleCommandID.CMD_FORTH),
        new CVCGrammarCmd("IDS_CMD_NBEST_5", SingleCommandID.CMD_FIFTH)
    };

    /**
     * Grammar of createDigitConfirmRecognizer. getHopperSingleMessage searches this table too,
     * which is how CMD_YES, CMD_CANCEL and CMD_RE_DIGIT get their key names.
     */
    private static final CVCGrammarCmd[] CMDSET_CONF_DIG = {
        new CVCGrammarCmd("IDS_CMD_CONFIRM", SingleCommandID.CMD_YES),
        new CVCGrammarCmd("IDS_CMD_CANCEL", SingleCommandID.CMD_CANCEL),
        new CVCGrammarCmd("IDS_CMD_RE_DIGIT", SingleCommandID.CMD_RE_DIGIT),
        new CVCGrammarCmd("IDS_CMD_GOODBYE", SingleCommandID.CMD_GOODBYE),
    };

    /**
     * The static settings supply command phrases, the engine timeout and extra digit labels. The
     * dynamic settings supply user choices for speaker adaptation and digit dialing.
     */
    private VCStaticIni mStatic = null;
    private VCDynamicIni mDynamic = null;
    private Context mContext = null;

    /**
     * Number of filled entries in mNBestResults. It is reset only when normalize reaches its
     * grammar stage; the single-command path and the early returns leave it untouched.
     */
    private int mNBestCount = 0;
    /**
     * Candidate count from the last normalizeDigit call that found at least one candidate.
     */
    private int mDigitNBestCount = 0;
    /**
     * Entries are overwritten from index 0 but never cleared, so slots at or beyond mNBestCount
     * can still hold results of an earlier call.
     */
    private Vocabulary.CommandResult[] mNBestResults = new CommandResult[NBEST_COUNT];
    /**
     * Top result of normalize. Each call overwrites only the slots it sets, so after a
     * single-command result the pre and post slots keep their earlier values.
     */
    private Vocabulary.CommandResult mRecogResult = new CommandResult();
    /**
     * Decoded dial strings, one per digit candidate; normalizeDigit sets the slots past the
     * candidate count to null.
     */
    private String[] mDigitResults = new String[NBEST_COUNT];
    /**
     * Last outcome of normalize. It is set to RES_NO_RESULT on entry, so every early return
     * reports no result.
     */
    private int mNormalizeResult = RES_NO_RESULT;
    /**
     * Set only by createMainRecognizer from the engine language. It selects the merged
     * post-command grammar and makes normalize and removeMusicCmd use the JKT ID layout.
     */
    private boolean m_bIsJKT = false;

    /**
     * mStatic comes from the getInstance factory, while mDynamic is constructed for each
     * Vocabulary. Both are read when recognizers are built and when digit results are decoded, not
     * cached here.
     */
    public Vocabulary(Context context)
    {
        mContext = context;
        mStatic = VCStaticIni.getInstance(mContext);
        mDynamic = new VCDynamicIni(context);
    }

    /**
     * Extends an already created recognizer so the user can pick a candidate by ordinal or by
     * '<phrase> <contact name>'. Both kinds carry ID CMD_FIRST plus the candidate index, so either
     * phrase gives the same ID. Example: count 3 keeps the ordinals with IDs CMD_FIRST to
     * CMD_FIRST+2; for contact index 1, key IDS_CMD_NBEST_EX_2 with value 'a@b' adds 'b Name' and
     * 'a Name', both with ID CMD_FIRST+1. A zero handle or a count above NBEST_COUNT adds nothing.
     */
    private void addNBestCommand(int recognizerHandle, int count, VCContact[] contacts)
    {
        // Return immediately
        if (recognizerHandle == 0 || count > NBEST_COUNT)
            return;

        // Add N-Best command
        CVCGrammarCmd[] cmds = parseCommands(CMDSET_NBEST);
        // cmds holds every configured alternative of the ordinal keys, possibly several per ID, in
        // table order.
        for (int i = 0; i < cmds.length; i++) {
            // Stop once the ordinal exceeds count. A count of 0 adds no ordinals at all, while the
            // contact phrases below are still added for the contacts given.
            if (cmds[i].lCmdID >= (count + SingleCommandID.CMD_FIRST))
                break;

            // Added as single commands, each with its ordinal's own ID.
            Vsr.AddCommandEx(recognizerHandle, cmds[i].szCmdName, false, cmds[i].lCmdID, Vsr.CMD_TYPE_SINGLE);
        }

        // Add Command <X> <ContactName>
        for (int i = (contacts != null ? contacts.length : 0) - 1; i >= 0; i--) {
            // Contacts are walked from last to first. Contact i gets key suffix i + 1 and ID
            // CMD_FIRST + i, so the first contact matches the first ordinal.
            String key = "";
            if (contacts != null) {
                key = String.format("IDS_CMD_NBEST_EX_%d", i + 1);
                String strSetting = loadString(key);

                if (strSetting != null) {
                    // Each '@'-separated alternative becomes its own command, joined to the
                    // contact name by one space.
                    String[] cmdString = strSetting.split("@");
                    for (int j = cmdString.length - 1; j >= 0; j--) {
                        String szCmdTemp = String.format("%s %s", cmdString[j], contacts[i]
                                .getName());
                        Vsr.AddCommandEx(recognizerHandle, szCmdTemp, false, i + SingleCommandID.CMD_FIRST, Vsr.CMD_TYPE_SINGLE);
                    }
                }
            }
        }
    }

    /**
     * Returns whether contact objID has a phone of the kind named by post command phoneType. An ID
     * outside the contact range gives false. A phoneType outside CMD_AT_HOME..CMD_AT_WORK means no
     * place was asked for and gives true without reading the contact. A failed read gives false.
     */
    private boolean isCntWithPhone(int objID, int phoneType)
    {
        // Contact IDs use the same half-open range as isObjIdValid, MIN included and MAX excluded.
        if (objID < Daemon.OID_CONTACT_MIN || objID >= Daemon.OID_CONTACT_MAX) {
            Log.w("Invalid contact ID: 0x%08x", objID);
            return false;
        }

        if (phoneType < PostCommandID.CMD_AT_HOME || phoneType > PostCommandID.CMD_AT_WORK)
            return true;

        boolean isExist = false;
        // A new reader is created on each call and released after both the success and the failure
        // path.
        PhonesReader pr = new PhonesReader(mContext);
        if (!pr.readDaemonContact(objID)) {
            Log.e("Get phone data of contact (0x%08x) failed", objID);
            isExist = false;
        }
        else {
            // Translates the post command into the PhoneType flag that isExist checks; the range
            // check above limits phoneType to CMD_AT_HOME..CMD_AT_WORK.
            int nCriteria = -1;
            switch (phoneType) {
                case PostCommandID.CMD_AT_HOME:
                    nCriteria = PhoneType.PT_HOME;
                    break;
                case PostCommandID.CMD_AT_MOBILE:
                    nCriteria = PhoneType.PT_MOBILE;
                    break;
                case PostCommandID.CMD_AT_WORK:
                    nCriteria = PhoneType.PT_WORK;
                    break;
            }

            pr.first();
            isExist = pr.isExist(nCriteria);
        }

        pr.release();

        return isExist;
    }

    /**
     * Checks that an object ID lies in the range its command category expects: contacts for call
     * and look-for, applications for execute, and any of the music, album, artist or playlist
     * ranges for play. Each range includes its MIN and excludes its MAX. An unknown category,
     * including the Integer.MAX_VALUE empty marker, gives false.
     */
    private static boolean isObjIdValid(int category, int objID)
    {
        boolean isValid = false;
        switch (category) {
            case PreCommandID.CMD_CALL:
                isValid = objID >= Daemon.OID_CONTACT_MIN && objID < Daemon.OID_CONTACT_MAX;
                break;
            case PreCommandID.CMD_LOOK_FOR:
                isValid = objID >= Daemon.OID_CONTACT_MIN && objID < Daemon.OID_CONTACT_MAX;
                break;
            case PreCommandID.CMD_EXECUTE:
                isValid = objID >= Daemon.OID_APP_MIN && objID < Daemon.OID_APP_MAX;
                break;
            case PreCommandID.CMD_PLAY:
                isValid =
                        (objID >= Daemon.OID_MUSIC_MIN && objID < Daemon.OID_MUSIC_MAX)
                                || (objID >= Daemon.OID_MUSIC_ALBUM_MIN && objID < Daemon.OID_MUSIC_ALBUM_MAX)
                                || (objID >= Daemon.OID_MUSIC_ARTIST_MIN && objID < Daemon.OID_MUSIC_ARTIST_MAX)
                                || (objID >= Daemon.OID_MUSIC_PLAYLIST_MIN && objID < Daemon.OID_MUSIC_PLAYLIST_MAX);
                break;
        }

        return isValid;
    }

    /**
     * Reads a command phrase from the VCStaticCommand section and returns an empty string when the
     * key is absent.
     */
    private String loadString(String resName)
    {
        return mStatic.getString("VCStaticCommand", resName, "");
    }

    /**
     * Expands resource keys into engine commands. Each key's configured value is split on '@', and
     * every piece becomes a command with the key's ID, kept in table order. Example: value 'x@y'
     * under a key with ID 7 yields ('x', 7) and ('y', 7). A key with an empty value contributes
     * nothing, so the result can be empty.
     */
    private CVCGrammarCmd[] parseCommands(CVCGrammarCmd[] inBuf)
    {
        ArrayList<CVCGrammarCmd> retList = new ArrayList<CVCGrammarCmd>();

        for (int i = 0; i < inBuf.length; i++) {
            String strSetting = loadString(inBuf[i].szCmdName);
                if (strSetting.length() != 0) {
                    String[] cmdString = strSetting.split("@");
                    for (int j = 0; j < cmdString.length; j++) {
                        retList.add(new CVCGrammarCmd(cmdString[j],
                                inBuf[i].lCmdID));
                    }
                }
        }

        // toArray fills the presized array, so the result has exactly one entry per phrase.
        CVCGrammarCmd[] ret = new CVCGrammarCmd[retList.size()];
        return retList.toArray(ret);
    }

    /**
     * Applies engine settings to a newly created recognizer: the timeout from VCEngineSetting and,
     * for each language the recognizer reports, a speaker-adapted model when the user enabled it.
     * The Vsr-based create methods call this after CreateRecognizer; a zero handle is logged and
     * skipped.
     */
    private void setRecognizerParam(int recognizerHandle)
    {
        if (recognizerHandle == 0) {
            Log.e("Recognizer is null");
            return;
        }

        // Room for five language codes; slots left at zero are skipped below.
        int[] languages = new int[5];

        // Set timeout
        int iTimeout =
                mStatic.getInt("VCEngineSetting", "Timeout",
                        10000);
        // The configured value, 10000 by default, is cast to short, so values above 32767 wrap
        // around before they reach the engine.
        int ret = Vsr.SetTimeout(recognizerHandle, (short) iTimeout);
        Log.d("Vsr.SetTimeout(0x%X, %d) return %d", recognizerHandle, iTimeout, ret);

        // Set speaker adaptation model
        ret = Vsr.GetAvailableLanguage(recognizerHandle, languages, 5);
        Log.d("Vsr.GetAvailableLanguage() return %d", ret);

        for (int i = 0; i < languages.length; i++) {
            if (languages[i] == 0)
                continue;

            // The engine language code is converted to the OS code and written as four hex digits,
            // forming both the setting key and the model file name. For example, OS code 0x1234
            // gives key UseAdaptedModel_1234 and file VCAdaptModel.1234.bin in the app's private
            // files directory.
            int iOsLang = VCUtil.convertLangVSR2OS(languages[i]);
            String strKey = String.format("UseAdaptedModel_%04X", iOsLang);
            Log.d("Use model setting value = %s", strKey);
            int iSelect = mDynamic.getInt("SpeakerAdaptation", strKey, 0);
            // Only the value 1 loads the adapted model. The file is passed by absolute path, and
            // this method does not check that it exists.
            if (iSelect == 1) {
                String strSpkAdaModel = String.format("VCAdaptModel.%04X.bin", iOsLang);
                ret =
                        Vsr.SetModel(recognizerHandle, languages[i], mContext
                                .getFileStreamPath(strSpkAdaModel).getAbsolutePath());
                Log.d("Vsr.SetModel(0x%X, %d, %s) return %d", recognizerHandle, languages[i], mContext
                        .getFileStreamPath(strSpkAdaModel).getAbsolutePath(), ret);
            }
        }
    }

    /**
     * Rewrites a JKT path into the pre/central/post layout that normalize expects. The merged
     * command in the post slot becomes the category in slot 0, and slot 2 becomes the place, or
     * Integer.MAX_VALUE when the command names no place. Example: {x, contact, CMD_CALL_MOBILE}
     * becomes {CMD_CALL, contact, CMD_AT_MOBILE}. Slot 1 is never touched. A null or short buffer,
     * or an unlisted ID, leaves the buffer unchanged.
     */
    private static void translateJKTCmd(int[] nBestBuf)
    {
        if (nBestBuf == null || nBestBuf.length < 3) {
            return;
        }

        int nCmd = nBestBuf[2];
        switch (nCmd) {
            case PostCommandID_JKT.CMD_CALL: // Call
                nBestBuf[0] = PreCommandID.CMD_CALL;
                nBestBuf[2] = Integer.MAX_VALUE;
                break;
            case PostCommandID_JKT.CMD_CALL_HOME: // Call Home
                nBestBuf[0] = PreCommandID.CMD_CALL;
                nBestBuf[2] = PostCommandID.CMD_AT_HOME;
                break;
            case PostCommandID_JKT.CMD_CALL_MOBILE: // Call Mobile
                nBestBuf[0] = PreCommandID.CMD_CALL;
                nBestBuf[2] = PostCommandID.CMD_AT_MOBILE;
                break;
            case PostCommandID_JKT.CMD_CALL_WORK: // Call Business
                nBestBuf[0] = PreCommandID.CMD_CALL;
                nBestBuf[2] = PostCommandID.CMD_AT_WORK;
                break;
            case PostCommandID_JKT.CMD_LOOK_FOR: // Look For
                nBestBuf[0] = PreCommandID.CMD_LOOK_FOR;
                nBestBuf[2] = Integer.MAX_VALUE;
                break;
            case PostCommandID_JKT.CMD_LOOK_FOR_HOME: // Look For Home
                nBestBuf[0] = PreCommandID.CMD_LOOK_FOR;
                nBestBuf[2] = PostCommandID.CMD_AT_HOME;
                break;
            case PostCommandID_JKT.CMD_LOOK_FOR_MOBILE: // Look For Mobile
                nBestBuf[0] = PreCommandID.CMD_LOOK_FOR;
                nBestBuf[2] = PostCommandID.CMD_AT_MOBILE;
                break;
            case PostCommandID_JKT.CMD_LOOK_FOR_WORK: // Look For Business
                nBestBuf[0] = PreCommandID.CMD_LOOK_FOR;
                nBestBuf[2] = PostCommandID.CMD_AT_WORK;
                break;
            case PostCommandID_JKT.CMD_EXECUTE: // Execute
                nBestBuf[0] = PreCommandID.CMD_EXECUTE;
                nBestBuf[2] = Integer.MAX_VALUE;
                break;
            case PostCommandID_JKT.CMD_PLAY: // Play
                nBestBuf[0] = PreCommandID.CMD_PLAY;
                nBestBuf[2] = Integer.MAX_VALUE;
                break;
        }
    }

    //===========================================================
    //== Public Function
    //===========================================================
    public int createConfirmRecognizer(int vsrHandle)
    {
        // Confirmation grammar with CMDSET_CONF as single commands and no pre or post sets.
        // SetVsrUse16kModel takes no recognizer handle, so every create path sets the flag just
        // before CreateRecognizer.
        CVCGrammarCmd[] cmds = parseCommands(CMDSET_CONF);
        int count = cmds.length;

        Vsr.SetVsrUse16kModel(Utility.getCurrUse16kFlag());
        int ret = Vsr.CreateRecognizer(vsrHandle, cmds, count, null, 0, null, 0, 0);
        setRecognizerParam(ret);

        return ret;
    }

    /**
     * Builds the same confirmation grammar plus ordinal and '<phrase> <contact name>' choices for
     * nBestCount candidates. addNBestCommand ignores a zero handle, so a failed creation still
     * returns 0.
     */
    public int createConfirmRecognizer(int vsrHandle, int nBestCount, VCContact[] contacts)
    {
        int hRecog = createConfirmRecognizer(vsrHandle);
        addNBestCommand(hRecog, nBestCount, contacts);
        return hRecog;
    }

    /**
     * Confirmation grammar for a dialed number, with the re-digit choice added; otherwise built
     * like createConfirmRecognizer.
     */
    public int createDigitConfirmRecognizer(int vsrHandle)
    {
        CVCGrammarCmd[] cmds = parseCommands(CMDSET_CONF_DIG);
        int count = cmds.length;

        Vsr.SetVsrUse16kModel(Utility.getCurrUse16kFlag());
        int ret = Vsr.CreateRecognizer(vsrHandle, cmds, count, null, 0, null, 0, 0);
        setRecognizerParam(ret);

        return ret;
    }

    public int createDigitConfirmRecognizer(int vsrHandle, int nBestCount)
    {
        int hRecog = createDigitConfirmRecognizer(vsrHandle);
        // Passes no contacts, so only the ordinal phrases are added.
        addNBestCommand(hRecog, nBestCount, null);
        return hRecog;
    }

    /**
     * Creates a digit-dialing recognizer for the first language the Digit engine reports,
     * optionally with a user-adapted model read from the file named in the DigitDial settings. It
     * then sets N-best output and the legal number lengths. Returns 0 when no language is
     * reported; otherwise returns the handle that Digit.CreateRecognizer gives.
     */
    public int createDigitRecognizer()
    {
        // Buffer for the supported language list; only the first entry is used.
        short[] supportLang = new short[22];

        Digit.SetDigitUse16kModel(Utility.getCurrUse16kFlag());
        int ret = Digit.GetSupportLang(supportLang);
        // A non-positive count means there is no usable language.
        if (ret <= 0) {
            Log.e("Digit.GetSupportLang() fail !!");
            return 0;
        }
        Log.d("Digit ID : %d", supportLang[0]);

        byte[] abyModel = null;
        String strModelFile = mDynamic.getString("DigitDial", "AdaptModelFile", "");
        // The model is used only when a path is set, the path is not the text 'null' in any letter
        // case, and UseAdaptedModel is 1. Otherwise the path is cleared so the log shows null.
        if (!TextUtils.isEmpty(strModelFile)
                && strModelFile.compareToIgnoreCase("null") != 0
                && mDynamic.getInt("DigitDial", "UseAdaptedModel", 0) == 1) {
            File fileModel = new File(strModelFile);
            if (fileModel.exists()) {
                int nUserModelSize = 0;
                int nUserModelSize16k = 0;

                DataInputStream input = null;
                try {
                    // The file starts with two big-endian ints giving the sizes of the standard
                    // and the 16 kHz model, followed by the standard model bytes and then the 16
                    // kHz bytes.
                    input = new DataInputStream(new FileInputStream(fileModel));
                    nUserModelSize = input.readInt();
                    nUserModelSize16k = input.readInt();

                    // The model is chosen by the device's sample-rate support. For 16 kHz the
                    // standard block is skipped first. Example: with sizes 300 and 500, the 500
                    // bytes after the 8-byte header plus 300 are read.
                    if (Utility.isSupport16KSampleRate()) {
                        abyModel = new byte[nUserModelSize16k];
                        input.skip(nUserModelSize);
                        input.read(abyModel);
                    }
                    else {
                        abyModel = new byte[nUserModelSize];
                        input.read(abyModel);
                    }
                } catch (Exception ex) {
                    // Any read error drops the adapted model, so the engine is created with a null
                    // model.
                    Log.e("createDigitRecognizer()", ex);
                    abyModel = null;
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception ex) {
                            Log.e("createDigitRecognizer()", ex);
                        }
                    }
                }
            }
        } else {
            strModelFile = null;
        }
        Log.d("Digit model file : %s", strModelFile);

        // A missing file also leaves abyModel null here.
        int hRecog = Digit.CreateRecognizer(supportLang[0], null, abyModel);
        Log.d("Digit Recognizer : 0x%X", hRecog);

        if (hRecog != 0) {
            // The engine expects the legal lengths prefixed by their count: lengths 7 and 10
            // become {2, 7, 10}, and no limit becomes {0}.
            byte[] pbyDigitLength = getDigitLengthLimit();
            byte[] pbyNBestDigitLength = null;

            if (pbyDigitLength == null) {
                pbyNBestDigitLength = new byte[] { 0 };
            }
            else {
                pbyNBestDigitLength = new byte[pbyDigitLength.length + 1];
                pbyNBestDigitLength[0] = (byte) pbyDigitLength.length;
                for (int i = 0; i < pbyDigitLength.length; i++) {
                    pbyNBestDigitLength[i + 1] = pbyDigitLength[i];
                }
            }

            // Asks for up to NBEST_COUNT candidates, which normalizeDigit later decodes.
            ret = Digit.SetNBestOption(hRecog, (byte) NBEST_COUNT, pbyNBestDigitLength);
            Log.d("Digit.SetNBestOption() return %d", ret);
        }

        return hRecog;
    }

    public int createMainRecognizer(int vsrHandle, boolean use16kModel)
    {
        // Main command grammar: single commands plus pre commands and place post commands around a
        // name. In JKT mode the merged post set replaces both of the latter.
        CVCGrammarCmd[] pSingleCmds = parseCommands(CMDSET_SING);
        int singleCount = pSingleCmds != null ? pSingleCmds.length : 0;

        CVCGrammarCmd[] pPreCmds;
        CVCGrammarCmd[] pPostCmds;
        int preCount = 0;
        int postCount = 0;

        int lang = VCUtil.getSpecifiedLanguage();
        // These three engine language codes select JKT mode. The flag is kept for normalize and
        // removeMusicCmd.
        m_bIsJKT = lang == 1041
                || lang == 1042
                || lang == 1055;

        if (m_bIsJKT) {
            pPreCmds = null;
            pPostCmds = parseCommands(CMDSET_PST_JKT);
        } else {
            pPreCmds = parseCommands(CMDSET_PRE);
            pPostCmds = parseCommands(CMDSET_PST);
        }

        preCount = pPreCmds != null ? pPreCmds.length : 0;
        postCount = pPostCmds != null ? pPostCmds.length : 0;

        // Unlike the other builders, this one takes the 16 kHz flag from the caller.
        Vsr.SetVsrUse16kModel(use16kModel);
        int ret =
                Vsr.CreateRecognizer(vsrHandle, pSingleCmds, singleCount, pPreCmds, preCount,
                        pPostCmds, postCount, 0);

        if (m_bIsJKT) {
            // A JKT path carries its verb only in the post command, and translateJKTCmd derives
            // the category from it.
            Vsr.SetGrammar(ret, Vsr.GA_NEED_POSTCMD);
        }

        setRecognizerParam(ret);

        // Return
        return ret;
    }

    /**
     * Grammar of ordinal phrases only, used to pick among nBestCount candidates. An nBestCount
     * outside 1..NBEST_COUNT is logged and returns 0.
     */
    public int createNBestRecognizer(int vsrHandle, int nBestCount)
    {
        int ret = 0;
        if (nBestCount > NBEST_COUNT || nBestCount <= 0) {
            Log.e("Invalid N-best count: %d", nBestCount);
        } else {
            CVCGrammarCmd[] pCmds = parseCommands(CMDSET_NBEST);
            int count = 0;
            // count covers the leading alternatives whose ID is below CMD_FIRST + nBestCount. For
            // example, with two phrases per ordinal and nBestCount 2, only the first four entries
            // of pCmds are passed.
            for (int i = 0; i < pCmds.length; i++) {
                if (pCmds[i].lCmdID >= (nBestCount + SingleCommandID.CMD_FIRST))
                    break;
                count++;
            }
            Vsr.SetVsrUse16kModel(Utility.getCurrUse16kFlag());
            ret =
                    Vsr.CreateRecognizer(vsrHandle, pCmds, count, null, 0,
                            null, 0, 0);
            setRecognizerParam(ret);
        }

        return ret;
    }

    /**
     * Builds the 'which phone' grammar for one contact: cancel and goodbye, a central command for
     * each place whose PhoneType bit is set in placeBitmap, and the contact's own label for each
     * custom phone. contact is read only when the PT_CUSTOM bit is set, and it must then be
     * non-null.
     */
    public int createPlaceRecognizer(int vsrHandle, int placeBitmap,
            VCContact contact)
    {
        CVCGrammarCmd[] cmds;
        cmds = parseCommands(CMDSET_LOC);
        int count = cmds.length;

        Vsr.SetVsrUse16kModel(Utility.getCurrUse16kFlag());
        int recogHandle = Vsr.CreateRecognizer(vsrHandle, cmds, count, null, 0, null, 0, 0);

        // Place commands and recognizer parameters are applied only when creation succeeded.
        if (recogHandle != 0){
            if ((placeBitmap & PhoneType.PT_HOME) != 0) {
                cmds = parseCommands(CMDSET_HOME);

                count = cmds.length;
                for (int i = 0; i < count; i++) {
                    // Place words are added as central commands, the same type the custom labels
                    // below use.
                    Vsr.AddCommandEx(recogHandle, cmds[i].szCmdName, false, cmds[i].lCmdID, Vsr.CMD_TYPE_CENTRAL);
                }
            }

            if ((placeBitmap & PhoneType.PT_WORK) != 0) {
                cmds = parseCommands(CMDSET_WORK);

                count = cmds.length;
                for (int i = 0; i < count; i++) {
                    Vsr.AddCommandEx(recogHandle, cmds[i].szCmdName, false, cmds[i].lCmdID, Vsr.CMD_TYPE_CENTRAL);
                }
            }

            if ((placeBitmap & PhoneType.PT_MOBILE) != 0) {
                cmds = parseCommands(CMDSET_MOBILE);

                count = cmds.length;
                for (int i = 0; i < count; i++) {
                    Vsr.AddCommandEx(recogHandle, cmds[i].szCmdName, false, cmds[i].lCmdID, Vsr.CMD_TYPE_CENTRAL);
                }
            }

            if ((placeBitmap & PhoneType.PT_OTHER) != 0) {
                cmds = parseCommands(CMDSET_OTHER);

                count = cmds.length;
                for (int i = 0; i < count; i++) {
                    Vsr.AddCommandEx(recogHandle, cmds[i].szCmdName, false, cmds[i].lCmdID, Vsr.CMD_TYPE_CENTRAL);
                }
            }

            if ((placeBitmap & PhoneType.PT_CUSTOM) != 0) {
                // Extension commands use IDs 38 to 47
                int extensionID = SingleCommandID.CMD_PHONE_CUSTOM_FIRST;
                // Custom phones take consecutive IDs starting at CMD_PHONE_CUSTOM_FIRST. Once the
                // ID passes CMD_PHONE_CUSTOM_MAX, further custom phones are skipped. For these
                // IDs, getHopperSingleMessage returns the recognized label.
                for (int loop = 0; loop < contact.getPhoneCount(); loop++) {
                    VCPhoneNumber phone = contact.getPhone(loop);
                    if (phone.getType() == PhoneType.PT_CUSTOM && extensionID <= SingleCommandID.CMD_PHONE_CUSTOM_MAX) {
                        String cmd = phone.getTypeText();
                        // The post-increment moves to the next ID only after this label has been
                        // added.
                        int ret = Vsr.AddCommandEx(recogHandle, cmd, false, extensionID++, Vsr.CMD_TYPE_CENTRAL);
                        Log.d("Add Command : %s ret = %d", cmd, ret);
                    }
                }
            }

            Vocabulary.this.setRecognizerParam(recogHandle);
        }

        // Return
        return recogHandle;
    }

    /**
     * Place grammar plus ordinal and '<phrase> <name>' choices over allContact, so the user can
     * also choose among candidate contacts at this step.
     */
    public int createPlaceRecognizer(int vsrHandle, int placeBitmap,
            VCContact contact, int nBestCount, VCContact[] allContact)
    {
        int hRecog = createPlaceRecognizer(vsrHandle, placeBitmap, contact);
        addNBestCommand(hRecog, nBestCount, allContact);
        return hRecog;
    }

    /**
     * Returns the same value as getSingleCommand: both read the central slot of the last result.
     */
    public String getCentralCommand()
    {
        return mRecogResult.getCommand(CommandResult.INDEX_CENTRAL);
    }

    public int getCentralCommandID()
    {
        return mRecogResult.getCommandID(CommandResult.INDEX_CENTRAL);
    }

    /**
     * nIndex is not checked. It must lie in 0..NBEST_COUNT-1, or an ArrayIndexOutOfBoundsException
     * is thrown. Slots past the candidate count hold null.
     */
    public String getDigit(int nIndex)
    {
        return mDigitResults[nIndex];
    }

    /**
     * Reads up to four legal number lengths from DigitDial. NoConstraint = 1, or no positive
     * length, gives null. Otherwise the positive values of LegalDigitLength1..4 are kept in key
     * order, using two passes that first count and then fill. Example: 7, 0, 10, 0 gives {7, 10}.
     * Each value is cast to byte, so lengths above 127 become negative.
     */
    public byte[] getDigitLengthLimit()
    {
        byte[] result = null;
        int nNoLimit = mDynamic.getInt("DigitDial", "NoConstraint", 0);
        if (nNoLimit == 1) {
            result = null;
        } else {
            int count = 0;
            for (int i = 1; i <= 4; i++) {
                String strKey = "LegalDigitLength" + String.valueOf(i);
                int nLength = mDynamic.getInt("DigitDial", strKey, 0);
                if (nLength > 0) {
                    count++;
                }
            }

            if (count == 0) {
                result = null;
            } else {
                result = new byte[count];
                int nTemp = 0;
                for (int i = 1; i <= 4; i++) {
                    String strKey = "LegalDigitLength" + String.valueOf(i);
                    int nLength = mDynamic.getInt("DigitDial", strKey, 0);
                    if (nLength > 0) {
                        result[nTemp] = (byte) nLength;
                        nTemp++;
                    }
                }
            }
        }
        return result;
    }

    public int getDigitNBestsCount()
    {
        return mDigitNBestCount;
    }

    /**
     * Returns the resource key, not the phrase, of the place post command with this ID, or an
     * empty string if none matches. JKT merged IDs are not searched.
     */
    public String getHopperPostCommandMessage(int cmdID)
    {
        String szResult = "";
        for (CVCGrammarCmd cmd : CMDSET_PST) {
            if (cmd.lCmdID == cmdID) {
                szResult = cmd.szCmdName;
                break;
            }
        }

        return szResult;
    }

    /**
     * Returns the resource key of the pre command with this ID, or an empty string if none
     * matches.
     */
    public String getHopperPreCommandMessage(int cmdID)
    {
        String szResult = "";
        for (CVCGrammarCmd cmd : CMDSET_PRE) {
            if (cmd.lCmdID == cmdID) {
                szResult = cmd.szCmdName;
                break;
            }
        }

        return szResult;
    }

    /**
     * Finds the resource key for an ID by searching the single, ordinal, place and
     * digit-confirmation tables in that order; the first match wins. An ID found in more than one
     * table, such as CMD_GOODBYE, resolves to the single-command entry. Custom place IDs have no
     * key, so the text recognized for them in the last result is returned. Any other ID gives an
     * empty string.
     */
    public String getHopperSingleMessage(int cmdID)
    {
        // Single
        for (CVCGrammarCmd cmd : CMDSET_SING) {
            if (cmd.lCmdID == cmdID) {
                return cmd.szCmdName;
            }
        }

        // N-Best
        for (CVCGrammarCmd cmd : CMDSET_NBEST) {
            if (cmd.lCmdID == cmdID) {
                return cmd.szCmdName;
            }
        }

        // Home
        for (CVCGrammarCmd cmd : CMDSET_HOME) {
            if (cmd.lCmdID == cmdID) {
                return cmd.szCmdName;
            }
        }

        // Mobile
        for (CVCGrammarCmd cmd : CMDSET_MOBILE) {
            if (cmd.lCmdID == cmdID) {
                return cmd.szCmdName;
            }
        }

        // Work
        for (CVCGrammarCmd cmd : CMDSET_WORK) {
            if (cmd.lCmdID == cmdID) {
                return cmd.szCmdName;
            }
        }

        // Other
        for (CVCGrammarCmd cmd : CMDSET_OTHER) {
            if (cmd.lCmdID == cmdID) {
                return cmd.szCmdName;
            }
        }

        // Confirmation
        for (CVCGrammarCmd cmd : CMDSET_CONF_DIG) {
            if (cmd.lCmdID == cmdID) {
                return cmd.szCmdName;
            }
        }

        // Extension
        if (cmdID >= SingleCommandID.CMD_PHONE_CUSTOM_FIRST && cmdID <= SingleCommandID.CMD_PHONE_CUSTOM_MAX) {
            return mRecogResult.getCommand(CommandResult.INDEX_CENTRAL);
        }

        return "";
    }

    /**
     * Returns the text of the central slot of candidate nIndex, or null for an empty slot. nIndex
     * must be below NBEST_COUNT and is not compared with getNBestCommandCount.
     */
    public String getNBestCommand(int nIndex)
    {
        return mNBestResults[nIndex] != null ? mNBestResults[nIndex]
                .getCommand(CommandResult.INDEX_CENTRAL) : null;
    }

    public int getNBestCommandCount()
    {
        return mNBestCount;
    }

    /**
     * Integer.MAX_VALUE marks an empty slot, the same marker normalize uses for an unfilled ID.
     */
    public int getNBestCommandID(int nIndex)
    {
        return mNBestResults[nIndex] != null ? mNBestResults[nIndex]
                .getCommandID(CommandResult.INDEX_CENTRAL) : Integer.MAX_VALUE;
    }

    /**
     * Post-command text of the top result. It is empty when the path had none, and null before any
     * grammar result has been stored.
     */
    public String getPostCommand()
    {
        return mRecogResult.getCommand(CommandResult.INDEX_POST);
    }

    public int getPostCommandID()
    {
        return mRecogResult.getCommandID(CommandResult.INDEX_POST);
    }

    public String getPreCommand()
    {
        return mRecogResult.getCommand(CommandResult.INDEX_PRE);
    }

    public int getPreCommandID()
    {
        return mRecogResult.getCommandID(CommandResult.INDEX_PRE);
    }

    public String getSingleCommand()
    {
        return mRecogResult.getCommand(CommandResult.INDEX_CENTRAL);
    }

    public int getSingleCommandID()
    {
        return mRecogResult.getCommandID(CommandResult.INDEX_CENTRAL);
    }

    /**
     * Reads the N-best paths of a finished grammar recognition and classifies them. A path
     * carrying only a single-command ID returns at once as RES_SINGLE_COMMAND. Otherwise up to
     * NBEST_COUNT paths are kept. Each kept path shares the first accepted path's category, has a
     * valid object ID, is not a duplicate by central ID, and, for calls, reaches a contact with a
     * phone at the first path's place. The first kept path also becomes mRecogResult.
     */
    public int normalize(int hRecog)
    {
        mNormalizeResult = RES_NO_RESULT;

        int ret = 0;
        // Each path fills three text buffers and three IDs, in the order pre, central, post.
        char[] preCmd = new char[128];
        char[] singleCmd = new char[128];
        char[] postCmd = new char[128];
        int[] pIDBuf = new int[3];
        int[] pnStrLenBuf = new int[pIDBuf.length];
        short[] pssortedIndex = new short[1];

        // Check parameters
        if (hRecog == 0) {
            Log.e("Invalid recognizer ID");
            return mNormalizeResult;
        }

        // Initialize buffer
        java.util.Arrays.fill(preCmd, (char) 0);
        java.util.Arrays.fill(singleCmd, (char) 0);
        java.util.Arrays.fill(postCmd, (char) 0);
        // Integer.MAX_VALUE is refilled before each path so an unused slot reads as empty.
        // pnStrLenBuf passes the 128-character capacity in and receives each text length back.
        java.util.Arrays.fill(pIDBuf, Integer.MAX_VALUE);
        java.util.Arrays.fill(pnStrLenBuf, 128);

        // Get first result
        ret =
                Vsr.GetNBestPath(hRecog, 0, pssortedIndex, preCmd, singleCmd,
                        postCmd, pnStrLenBuf, pIDBuf);
        // Failing to read the first path ends with RES_NO_RESULT. In JKT mode the merged post
        // command is first split into category and place.
        if (ret != 0) {
            Log.e("Get 1st result failed: %d", ret);
            return mNormalizeResult;
        } else {
            if (m_bIsJKT) {
                translateJKTCmd(pIDBuf);
            }
        }

        // Return if without recognized result
        if (pIDBuf[0] == Integer.MAX_VALUE
                && pIDBuf[1] == Integer.MAX_VALUE
                && pIDBuf[2] == Integer.MAX_VALUE) {
            Log.i("Without recognized result");
            return mNormalizeResult;
        }

        // Single Vocabulary
        if (pIDBuf[0] == Integer.MAX_VALUE && pIDBuf[1] != Integer.MAX_VALUE
                && pIDBuf[1] < Daemon.OID_CONTACT_MIN && pIDBuf[2] == Integer.MAX_VALUE) {
            // Only the central slot is written. The reported length counts one more character than
            // is kept, so a reported 5 keeps the first 4 characters and 0 gives an empty string.
            // An ID unknown to SingleCommandID is logged and still returns RES_NO_RESULT.
            if (SingleCommandID.isInCommandSet(pIDBuf[1])) {
                mRecogResult
                        .setCommand(
                                pnStrLenBuf[1] > 0 ? String
                                        .valueOf(singleCmd, 0,
                                                pnStrLenBuf[1] - 1)
                                        : "", CommandResult.INDEX_CENTRAL);
                mRecogResult.setCommandID(pIDBuf[1],
                        CommandResult.INDEX_CENTRAL);

                mNormalizeResult = RES_SINGLE_COMMAND;
            } else {
                Log.e("Invalid single command: %d", pIDBuf[1]);
            }
            return mNormalizeResult;
        }

        // Grammar Vocabulary
        // The category of the best path, also when no N-best result is taken from it
        int iTopCat = pIDBuf[0];
        // iFirstCat and iLastCmd stay at Integer.MAX_VALUE until a path is accepted. After that
        // they hold its category and post command, which are used to filter later paths.
        int iFirstCat = Integer.MAX_VALUE;
        int iLastCmd = Integer.MAX_VALUE;
        int nPathIndex = 0;
        // Reset here, but not on the single-command path above.
        mNBestCount = 0;

        do {
            boolean bNeedAdd = true;
            // Before any path is accepted every category qualifies, so an invalid first path lets
            // the next path define the category.
            boolean bIsEffectiveCat =
                    iFirstCat == Integer.MAX_VALUE || pIDBuf[0] == iFirstCat;

            // Effective category
            if (bIsEffectiveCat && isObjIdValid(pIDBuf[0], pIDBuf[1])) {
                // Filter out N-Best result when the category of the first result
                // is 1 (call) and the contact doesn't have the phone specified by ID.
                boolean bCheckPhone =
                        mNBestCount > 0 && iFirstCat == PreCommandID.CMD_CALL;
                // Example: a first path (CMD_CALL, A, CMD_AT_MOBILE) is kept, and a later
                // (CMD_CALL, B, ...) is dropped if B has no mobile phone. A first path with no
                // place leaves iLastCmd empty, which skips this check.
                if (bCheckPhone && iLastCmd != Integer.MAX_VALUE
                        && !isCntWithPhone(pIDBuf[1], iLastCmd)) {
                    bNeedAdd = false;
                    Log.w("Contact (0x%08x) without phone at %d", pIDBuf[1],
                            iLastCmd);
                }

                // Need to add N-best result
                if (bNeedAdd) {
                    // The first accepted path also becomes the top result, then falls through to
                    // be stored as N-best entry 0.
                    if (mNBestCount == 0) {
                        iFirstCat = pIDBuf[0];
                        iLastCmd = pIDBuf[2];

                        mRecogResult.setCommand(
                                pnStrLenBuf[0] > 0 ? String
                                        .valueOf(preCmd, 0,
                                                pnStrLenBuf[0] - 1)
                                        : "", CommandResult.INDEX_PRE);
                        mRecogResult.setCommandID(pIDBuf[0],
                                CommandResult.INDEX_PRE);
                        mRecogResult.setCommand(
                                pnStrLenBuf[1] > 0 ? String
                                        .valueOf(singleCmd, 0,
                                                pnStrLenBuf[1] - 1)
                                        : "", CommandResult.INDEX_CENTRAL);
                        mRecogResult.setCommandID(pIDBuf[1],
                                CommandResult.INDEX_CENTRAL);
                        mRecogResult.setCommand(
                                pnStrLenBuf[2] > 0 ? String
                                        .valueOf(postCmd, 0,
                                                pnStrLenBuf[2] - 1)
                                        : "", CommandResult.INDEX_POST);
                        mRecogResult.setCommandID(pIDBuf[2],
                                CommandResult.INDEX_POST);
                    } else {
                        // Skip duplicated item of the same category
                        bNeedAdd = true;
                        // A later path is dropped when its central ID equals that of any kept
                        // entry, so the same contact reached by another phrase or place appears
                        // only once.
                        for (int i = mNBestCount - 1; bNeedAdd && i >= 0; i--) {
                            bNeedAdd &=
                                    (mNBestResults[i].mCentralCommandID != pIDBuf[1]);
                        }
                    }

                    if (bNeedAdd) {
                        CommandResult tmp = new CommandResult();
                        tmp.setCommand(
                                pnStrLenBuf[0] > 0 ? String
                                        .valueOf(preCmd, 0,
                                                pnStrLenBuf[0] - 1)
                                        : "", CommandResult.INDEX_PRE);
                        tmp.setCommandID(pIDBuf[0],
                                CommandResult.INDEX_PRE);
                        tmp.setCommand(
                                pnStrLenBuf[1] > 0 ? String
                                        .valueOf(singleCmd, 0,
                                                pnStrLenBuf[1] - 1)
                                        : "", CommandResult.INDEX_CENTRAL);
                        tmp.setCommandID(pIDBuf[1],
                                CommandResult.INDEX_CENTRAL);
                        tmp.setCommand(
                                pnStrLenBuf[2] > 0 ? String
                                        .valueOf(postCmd, 0,
                                                pnStrLenBuf[2] - 1)
                                        : "", CommandResult.INDEX_POST);
                        tmp.setCommandID(pIDBuf[2],
                                CommandResult.INDEX_POST);
                        // mNBestCount never exceeds NBEST_COUNT, because at most one entry is
                        // added per pass and the loop condition is checked after each pass.
                        mNBestResults[mNBestCount] = tmp;
                        mNBestCount++;
                    }
                }
            }

            // Initialize buffer
            java.util.Arrays.fill(preCmd, (char) 0);
            java.util.Arrays.fill(singleCmd, (char) 0);
            java.util.Arrays.fill(postCmd, (char) 0);
            java.util.Arrays.fill(pIDBuf, Integer.MAX_VALUE);
            java.util.Arrays.fill(pnStrLenBuf, 128);

            // Get next result
            nPathIndex++;
            ret =
                    Vsr.GetNBestPath(hRecog, nPathIndex, pssortedIndex, preCmd,
                            singleCmd, postCmd, pnStrLenBuf, pIDBuf);
            // VSR_ERR_NBEST_OUT_RANGE marks the end of the path list and is not logged. Any
            // failure stops the loop and keeps what has been collected.
            if (ret != 0) {
                // No more paths
                if (ret != Vsr.VSR_ERR_NBEST_OUT_RANGE) {
                    Log.e("Get %dth result failed: %d", nPathIndex + 1, ret);
                }
                break;
            } else {
                if (m_bIsJKT) {
                    translateJKTCmd(pIDBuf);
                }
            }
        } while (mNBestCount < NBEST_COUNT);

        // Check result
        if (mNBestCount > 0) {
            // At least one N-Best result
            mNormalizeResult = RES_GRAMMAR_COMMAND;
        } else if ((iTopCat == PreCommandID.CMD_CALL || iTopCat == PreCommandID.CMD_LOOK_FOR)
                && Utility.getNumOfContact(mContext) == 0) {
            // No N-Best result and without contact
            mNormalizeResult = RES_CALL_BUT_NO_CONTACT;
        } else if (iTopCat == PreCommandID.CMD_PLAY
                && Utility.getNumOfMusic(mContext) == 0) {
            // No N-Best result and without music
            mNormalizeResult = RES_PLAY_BUT_NO_MUSIC;
        } else {
            // Other cases
            mNormalizeResult = RES_NO_RESULT;
        }

        // With no kept path, iTopCat decides the outcome even if that first path was filtered out.
        // A call or look-for with zero contacts gives RES_CALL_BUT_NO_CONTACT, play with zero
        // music gives RES_PLAY_BUT_NO_MUSIC, and anything else gives RES_NO_RESULT.
        return mNormalizeResult;
    }

    /**
     * Stops digit recognition and decodes the candidates into dial strings. A negative count gives
     * RES_FAIL and zero gives RES_NO_RESULT; both leave mDigitResults and mDigitNBestCount as they
     * were. One or more candidates give RES_DIGIT.
     */
    public int normalizeDigit(int hRecog)
    {
        int nRet = RES_NO_RESULT;
        short[] result = new short[128];
        int nDigitCandidateNum = Digit.StopRecognition(hRecog, result);
        if (nDigitCandidateNum < 0) {
            nRet = RES_FAIL;
            Log.e("Fail to get digit result. Return = %d", nDigitCandidateNum);
        } else if (nDigitCandidateNum >= 1) {
            int nOffset = 0;
            StringBuffer szDialString = new StringBuffer();
            mDigitNBestCount = nDigitCandidateNum;
            // Only the first NBEST_COUNT candidates are decoded, and slots beyond the candidate
            // count are set to null.
            for (int i = 0; i < NBEST_COUNT; i++) {
                if (i < mDigitNBestCount) {
                    // The builder is cleared before each candidate and reused.
                    szDialString.delete(0, szDialString.length());
                    // result holds each candidate as a length followed by that many codes, back to
                    // back, and nOffset walks through them in order. Example: {3, 1, 100, 2, 2, 4,
                    // 5} decodes to '1+2' and '45'.
                    int nNumberInterpreterSize = result[nOffset++];
                    for (int j = 0; j < nNumberInterpreterSize; j++) {
                        // Code 100 becomes a plus sign and 0..9 become digits. Any other code is
                        // replaced by the VCSetting text IDS_EXTRA_DIGIT_<code>, or by nothing if
                        // that key is absent.
                        if (result[nOffset] == 100) {
                            szDialString.append('+');
                        } else if ((result[nOffset] >= 0)
                                && (result[nOffset] <= 9)) {
                            szDialString.append((char) ('0' + result[nOffset]));
                        } else {
                            String strTemp =
                                    String.format("IDS_EXTRA_DIGIT_%d",
                                            result[nOffset]);
                            szDialString.append(mStatic.getString(
                                    "VCSetting", strTemp, ""));
                        }
                        nOffset++;
                    }
                    mDigitResults[i] = szDialString.toString();
                } else {
                    mDigitResults[i] = null;
                }
            }
            nRet = RES_DIGIT;
        } else {
            nRet = RES_NO_RESULT;
        }

        return nRet;
    }

    /**
     * Removes the music commands from a grammar: the five music single commands and the play
     * command. The play command is a post command in JKT mode and a pre command otherwise, chosen
     * by m_bIsJKT as last set by createMainRecognizer. A zero handle is ignored, and each failed
     * deletion is only logged.
     */
    public void removeMusicCmd(int vsrHandle)
    {
        if (vsrHandle == 0)
            return;

        int[] pSingleCmdID = new int[] {
            SingleCommandID.CMD_PLAY_MUSIC,
            SingleCommandID.CMD_MP3_PAUSE,
            SingleCommandID.CMD_MP3_RESUME,
            SingleCommandID.CMD_MP3_PREVIOUS,
            SingleCommandID.CMD_MP3_NEXT,
        };
        int[] pPreCmdID = new int[] { PreCommandID.CMD_PLAY };
        // JKT has no pre commands, so its play verb is deleted from the post set.
        int[] pPostCmdID = new int[] { PostCommandID_JKT.CMD_PLAY };

        int ret = 0;
        for (int i = pSingleCmdID.length - 1; i >= 0; i--) {
            ret = Vsr.DelCommandByIDEx(vsrHandle, pSingleCmdID[i], Vsr.CMD_TYPE_SINGLE);
            if (ret < 0) {
                Log.w("Remove single command (%d) failed: %d", pSingleCmdID[i], ret);
            }
        }

        if (m_bIsJKT) {
            for (int i = pPreCmdID.length - 1; i >= 0; i--) {
                ret = Vsr.DelCommandByIDEx(vsrHandle, pPostCmdID[i], Vsr.CMD_TYPE_POST);
                if (ret < 0) {
                    Log.w("Remove post command (%d) failed: %d", pPostCmdID[i], ret);
                }
            }
        } else {
            for (int i = pPreCmdID.length - 1; i >= 0; i--) {
                ret = Vsr.DelCommandByIDEx(vsrHandle, pPreCmdID[i], Vsr.CMD_TYPE_PRE);
                if (ret < 0) {
                    Log.w("Remove pre command (%d) failed: %d", pPreCmdID[i], ret);
                }
            }
        }
    }

    //===========================================================
    //== Private Class
    //===========================================================
    private class CommandResult
    {
        /**
         * Slot selectors matching the pre, central and post order of a grammar path. Other values
         * are ignored on set and give null or Integer.MAX_VALUE on get.
         */
        public static final int INDEX_PRE = 1;
        public static final int INDEX_CENTRAL = 2;
        public static final int INDEX_POST = 3;

        private String mPreCommand = null;
        private String mCentralCommand = null;
        private String mPostCommand = null;

        /**
         * Integer.MAX_VALUE marks an unset ID, matching the empty marker normalize fills pIDBuf
         * with.
         */
        private int mPreCommandID = Integer.MAX_VALUE;
        private int mCentralCommandID = Integer.MAX_VALUE;
        private int mPostCommandID = Integer.MAX_VALUE;

        private void setCommand(String szCmd, int nIndex)
        {
            if (nIndex == INDEX_PRE) {
                mPreCommand = szCmd;
            } else if (nIndex == INDEX_CENTRAL) {
                mCentralCommand = szCmd;
            } else if (nIndex == INDEX_POST) {
                mPostCommand = szCmd;
            }
        }

        private void setCommandID(int nID, int nIndex)
        {
            if (nIndex == INDEX_PRE) {
                mPreCommandID = nID;
            } else if (nIndex == INDEX_CENTRAL) {
                mCentralCommandID = nID;
            } else if (nIndex == INDEX_POST) {
                mPostCommandID = nID;
            }
        }

        public String getCommand(int nIndex)
        {
            if (nIndex == INDEX_PRE) {
                return mPreCommand;
            } else if (nIndex == INDEX_CENTRAL) {
                return mCentralCommand;
            } else if (nIndex == INDEX_POST) {
                return mPostCommand;
            }
            return null;
        }

        public int getCommandID(int nIndex)
        {
            if (nIndex == INDEX_PRE) {
                return mPreCommandID;
            } else if (nIndex == INDEX_CENTRAL) {
                return mCentralCommandID;
            } else if (nIndex == INDEX_POST) {
                return mPostCommandID;
            }
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Pairs a command text with the ID the engine returns for it. In the static tables the text is
     * a resource key; parseCommands produces copies whose text is a configured phrase.
     */
    private static class CVCGrammarCmd
    {
        protected String szCmdName = null;
        protected int lCmdID = 0;

        public CVCGrammarCmd(String szCmdName, int lCmdID)
        {
            this.szCmdName = szCmdName;
            this.lCmdID = lCmdID;
        }
    }
}
