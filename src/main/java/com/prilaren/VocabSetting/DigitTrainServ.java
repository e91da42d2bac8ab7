/*
 * Background service that adapts the digit recogniser to one user's recorded feature files and
 * stores the result as a single model file. onStart obtains an 8 kHz engine handle and, where 16
 * kHz is supported, a 16 kHz one, works out which script indices to use, and starts run on a new
 * thread. run passes each feature file to the engines, trains them, saves each model to a cache
 * file, merges the files under a two-length header, and records the model path in the DigitDial
 * ini section. Digit.SetDigitUse16kModel is set before each engine call to select the model, so
 * each such pair must stay together. stop releases the engines, clears the running flag and
 * reports to VocabSetting.
 */
package com.prilaren.VocabSetting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.engine.Digit;
import com.prilaren.utility.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DigitTrainServ extends Service implements Runnable
{
	/**
	 * Static so isRunning can be asked without the service instance; it is set in onStart and
	 * cleared only by stop.
	 */
	private static boolean m_bRun = false;
	private int m_hVsr8k = 0;
	private int m_hVsr16k = 0;
	private int m_iId = 0;
	private int[] m_iScript = null;
	
    /**
     * Reads one rate's part of a feature file. The file holds two ints, the 8 kHz and 16 kHz byte
     * counts, followed by the 8 kHz bytes and then the 16 kHz bytes. For a header of 100 and 200,
     * a 16 kHz request skips the 100 bytes after the header and reads 200, while an 8 kHz request
     * reads the first 100. Returns null if the path is unknown, the file is missing or unreadable,
     * or reading fails.
     */
    private byte[] getFeatureFile(int iIndex, boolean b16k)
    {
        String path = DigitTrainPage.getFeatureFilename(this, iIndex);
        if (path == null)
        {
            Log.e("[run] getFeatureFilename(%d) fail", iIndex);
            return null;
        }
        File file = new File(path);
        if (file == null || !file.exists() || !file.isFile() || !file.canRead())
        {
            Log.e("[run] %s not %s", iIndex, ((file == null || !file.exists()) ? "existed" : ((!file.isFile()) ? "file" : "readable")));
            return null;
        }
        try
        {
        	byte[] bBuf = null;
			DataInputStream dis = new DataInputStream(new FileInputStream(path));
            int i8k = dis.readInt();
            int i16k = dis.readInt();
            if (b16k)
            {
	            bBuf = new byte[i16k];
	            dis.skip(i8k);
            }
            else
            	bBuf = new byte[i8k];
            dis.read(bBuf);
            dis.close();
            return bBuf;
        }
        catch (IOException e)
        {
            Log.e("[run] Load data from %s fail", e, path);
            return null;
        }
    }
    
	/**
	 * @return true if the training service is still running, false otherwise.
	 */
	public static boolean isRunning()
	{
		return m_bRun;
	}
    
    /**
     * Writes strMerge as the two input lengths followed by the two contents, the layout
     * getFeatureFile reads. A null or missing input counts as length 0 and adds no bytes, so
     * without 16 kHz support the header is (8 kHz length, 0). Returns false if any read or write
     * fails.
     */
    private boolean mergeTwoFiles(String strFile1, String strFile2, String strMerge)
    {
        final int iBUFSIZE = 1024;
        byte[] bBuffer = new byte[iBUFSIZE];
        int iLen1 = 0, iLen2 = 0, iLen;
        File fileTmp1 = (strFile1 != null) ? new File(strFile1) : null;
        File fileTmp2 = (strFile2 != null) ? new File(strFile2) : null;
        
		if (fileTmp1 != null && fileTmp1.exists())
		{
        	iLen1 = (int)fileTmp1.length();
        }

		if (fileTmp2 != null && fileTmp2.exists())
		{
        	iLen2 = (int)fileTmp2.length();
        }
		
		try
		{
	        DataOutputStream dos = new DataOutputStream(new FileOutputStream(strMerge));
	        dos.writeInt(iLen1);
	        dos.writeInt(iLen2);
	        
	        if (iLen1 != 0)
	        {
	        	FileInputStream fis1 = new FileInputStream(fileTmp1);
				while ((iLen = fis1.read(bBuffer)) > 0)
					dos.write(bBuffer, 0, iLen);
				fis1.close();
	        }

	        if (iLen2 != 0)
	        {
	        	FileInputStream fis2 = new FileInputStream(fileTmp2);
				while ((iLen = fis2.read(bBuffer)) > 0)
					dos.write(bBuffer, 0, iLen);
				fis2.close();
 	        }
			
			dos.close();
		}
		catch(IOException e)
		{
			Log.e("", e);
			return false;
		}
		return true;
	}

	/**
	 * @param bSaveError true if saving the trained model failed
	 */
	private void stop(boolean bSaveError)
	{
		// The 16 kHz engine is released only when that rate is supported, matching how it was
		// obtained.
		DigitTrainPage.releaseDigitEngine(m_hVsr8k, false);
		
		if (Utility.isSupport16KSampleRate())
			DigitTrainPage.releaseDigitEngine(m_hVsr16k, true);
		
	    // stopSelf with the start id ends the service only if no later start request has arrived.
	    stopSelf(m_iId);
	    m_bRun = false;
        VocabSetting.onDigitTrainingStopped(bSaveError);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int iId)
	{
		final Thread SpeechTrainThread = new Thread(this);
		// Set before any check so isRunning reports true at once; every failure path below goes
		// through stop, which clears it.
		m_bRun = true;
		super.onStart(intent, iId);
		m_iId = iId;
		m_iScript = intent.getIntArrayExtra(VocabSetting.INTENT_FIELD_TSIDX_DIG);
		m_hVsr8k = intent.getIntExtra(VocabSetting.INTENT_FIELD_HANDLE_DIG, 0);
		
		if (m_hVsr8k == 0 || m_hVsr16k == 0)
		{
	        m_hVsr8k = DigitTrainPage.getDigitEngine(false);
			if (Utility.isSupport16KSampleRate())
		        m_hVsr16k = DigitTrainPage.getDigitEngine(true);
		}

		// Without a usable engine for every supported rate, the service stops before the thread is
		// started.
		if (m_hVsr8k == 0 || (Utility.isSupport16KSampleRate() && m_hVsr16k == 0))
		{
			stop(false);
			return;
		}
		
		// With no script list in the intent, GetScript's return value is used as the number of
		// entries and every index is trained: a count of 3 gives {0, 1, 2}. Only the count is
		// used, not the returned characters.
		if(m_iScript == null)
		{
			int iBufSize = 128;
			char[] chScript = new char[iBufSize];
			int iRet = Digit.GetScript(m_hVsr8k, (short)0, chScript);
			if (iRet <= 0)
			{
				Log.e("[onStart] GetScript fail: %d", iRet);
				stop(false);
				return;
			}
			m_iScript = new int[iRet];
			for (int i = m_iScript.length - 1; i >= 0; --i)
				m_iScript[i] = i;
		}
		
		try
		{
            SpeechTrainThread.start();
		}
        catch (IllegalThreadStateException e)
        {
            Log.e("[onStart] start fail");
            stop(false);
        }
	}
	
	public void run()
	{
        // A missing or failing feature file is logged and skipped, and the loop continues with the
        // rest.
        for (int i = m_iScript.length - 1; i >= 0; --i)
        {
            byte[] bFeature8k = getFeatureFile(m_iScript[i], false);
            byte[] bFeature16k = null;
            if (Utility.isSupport16KSampleRate())
            	bFeature16k = getFeatureFile(m_iScript[i], true);
            int iRet8k = 0;
            int iRet16k = 0;
   			if (bFeature8k != null)
   			{
   				Digit.SetDigitUse16kModel(false);
   				iRet8k = Digit.SetAdaptFeature(m_hVsr8k, m_iScript[i], bFeature8k.length, bFeature8k);
   			}
            if (bFeature16k != null)
            {
	            Digit.SetDigitUse16kModel(true);
	            iRet16k = Digit.SetAdaptFeature(m_hVsr16k, m_iScript[i], bFeature16k.length, bFeature16k);
            }
            if (iRet8k != 0 || iRet16k != 0)
            	Log.e("[run] SetAdaptFeature fail: 8k:%d  16k:%d", iRet8k, iRet16k);
        }
        
        int iRet8k = 0;
        int iRet16k = 0;
        boolean bSaveError = false;
        
        // Training runs even if some features failed. iRet16k stays 0 without 16 kHz support, so
        // only the supported rates decide whether saving happens.
        Digit.SetDigitUse16kModel(false);
        iRet8k = Digit.AdaptTrain(m_hVsr8k);
		if (Utility.isSupport16KSampleRate())
		{
	        Digit.SetDigitUse16kModel(true);
	        iRet16k = Digit.AdaptTrain(m_hVsr16k);
		}
		
        // If either training call fails, nothing is saved and stop gets false, so bSaveError marks
        // only save and merge failures.
        if (iRet8k == 0 && iRet16k == 0)
        {
    		try
    		{
    			String strTmp8k = null;
    			String strTmp16k = null;

    			Digit.SetDigitUse16kModel(false);
				// Each model is saved to its own cache file before being merged into the final
				// model file.
				strTmp8k = String.format("%s%s_tmp1.bin", getCacheDir().getAbsolutePath(), File.separator);
                iRet8k = Digit.SaveSAModel(m_hVsr8k, strTmp8k, null);
                if (Utility.isSupport16KSampleRate())
                {
	                strTmp16k = String.format("%s%s_tmp2.bin", getCacheDir().getAbsolutePath(), File.separator);
	                Digit.SetDigitUse16kModel(true);
	                iRet16k = Digit.SaveSAModel(m_hVsr16k, strTmp16k, null);
                }

                // The merge runs only when both saves succeed, so a failed save leaves the model
                // file as it was. The ini entry is written only when the merge and both saves succeed.
                if (iRet8k == 0 && iRet16k == 0 && !mergeTwoFiles(strTmp8k, strTmp16k, DigitTrainPage.getModelFilename(this)))
                {
                    Log.e("merge file fail!");
                    bSaveError = true;
                }
                else
                {
                    if (iRet8k != 0 || iRet16k != 0)
                    {
                        Log.e("VSR_DigitSaveSAModel() fail 8k:%d 16k:%s", iRet8k, ((Utility.isSupport16KSampleRate()) ? String.valueOf(iRet16k) : "not available"));
                        bSaveError = true;
                    }
                    else // success
                    {
                        new VCDynamicIni(this).writeString(DigitTrainPage.MODEL_SECTION, "AdaptModelFile", DigitTrainPage.getModelFilename(this));
                        Log.i("Trained model at: \"%s\"", DigitTrainPage.getModelFilename(this));
                        bSaveError = false;
                    }
                }
            }
			catch(Exception e)
            {
                Log.e("[run] SaveSAModel", e);
                bSaveError = true;
            }
        }
        
        // Reached after training or saving, whether they succeeded or failed, so the engines are
        // released and the flag is cleared when the work ends.
        stop(bSaveError);
	}
}
