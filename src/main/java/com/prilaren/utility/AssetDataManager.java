package com.prilaren.utility;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * AssetDataManager provides interface to access assets data, including those in 
 * /assets/ folder and files in the application data folder
 * 
 *
 */
public class AssetDataManager 
{
	/**
	 * Log tag for this class
	 */
	private static final String LOG_TAG = "AssetDataManager";
	
	/**
	 * Asset file descriptor
	 */
	private AssetFileDescriptor m_afd = null;
	/**
	 * Asset file input stream
     */
	private FileInputStream m_finAsset = null;
	/**
	 * Channel of m_finAsset
	 */
	private FileChannel m_inAssetChannel = null;
	/**
	 * Mapped buffer of m_finAsset
	 */
	private MappedByteBuffer m_oAssetMappedBuffer = null;
	/**
	 * File name of assets data
	 */
	private String[] m_saAssetDataFileName = null;
	/** 
	 * Offsets of assets data
	 */
	private long[] m_laAssetDataOffset = null;
	/** 
	 * Data sizes of assets data
	 */
	private long[] m_laAssetDataSize = null;
	
	/**
	 * Class AssetDataInfor contains a mapped buffer and the corresponding offset
	 * and data size in it
	 *
	 */
	public class AssetDataInfor
	{
		/**
		 * Mapped buffer with required data
		 */
		public MappedByteBuffer oMappedBuffer = null;
		/**
		 * Offset of required data in mapped buffer
		 */
		public long lBufferOffset = 0;
		/**
		 * Data size of required data in
		 * the mapped buffer
		 */
		public long lBufferSize = 0;
	};
	
	/**
	 * Class ResData is used to record mapping information of data folder files
	 *
	 */
	private class ResData
	{
		/**
		 * File name of the data folder file
		 */
		String sFileName = null;
		/**
		 * Random access file handle
		 */
		RandomAccessFile rafi = null;
		/**
		 * Channel of file described by rafi
		 */
		FileChannel fci = null;
		/**
		 * Mapped buffer of the data file described by fci
		 */
		MappedByteBuffer oMappedByteBuffer = null;
		/**
		 * File size of the data file
		 */
		long lFileSize = 0;
	}
	
	/**
	 * Context required by AssetManager
	 */
	private Context m_oContext = null;
	/**
	 * Mapping information of data folder files
	 */
	private ArrayList<ResData> m_saResData = null;
	/**
	 * Path relative to the parent of the application files folder
	 * where the data is stored.
	 */
	private String m_sDataSubPath = null;
	
	/**
	 * Internal comparator used to sort m_saResData.
	 *
	 */
	private static class ResDataComparator implements Comparator<ResData>
	{
		public int compare(ResData resF, ResData resS)
		{
			return resF.sFileName.compareTo(resS.sFileName);
		}
	}; // end of class ResDataComparator
	
	private int getAssetIndex(String sFileName)
	{
		int iRet = -1;
		if (sFileName != null && m_saAssetDataFileName != null && m_saAssetDataFileName.length > 0)
		{
			iRet = Arrays.binarySearch(m_saAssetDataFileName, sFileName, String.CASE_INSENSITIVE_ORDER);
			if (iRet < 0)
			{
				Log.d(LOG_TAG, "[getAssetIndex] binarySearch fail to find " + sFileName);
				for (int i = 0; i < m_saAssetDataFileName.length; i++)
				{
					Log.d(LOG_TAG, "m_saAssetDataFileName["+i+"] = " + m_saAssetDataFileName[i]);
				}
			}
		}
		else
		{
			Log.d(LOG_TAG, "[getAssetIndex] parameter error");
		}
		return iRet;
	}
	
	private String getDataPath(Context oContext)
	{
		String sPath = oContext.getFilesDir().getAbsolutePath();
		int iPos = sPath.lastIndexOf('/');
		if (iPos >= 0)
		{
			sPath = sPath.substring(0, iPos+1);
		}
		sPath += m_sDataSubPath;
		
		return sPath;
	}
	
	/**
	 * Check whether file exists in data folder or assets
	 * @param sFileName
	 * 			File name to be checked
	 * @return 
	 * Check result
	 */
	public boolean checkDataFile(String sFileName)
	{
		String sFilePath = getDataPath(m_oContext) + "/" + sFileName;
		File oFile = new File(sFilePath);
		if (oFile != null && oFile.exists() && oFile.isFile())
		{
			return true;
		}
		else
		{
			return (getAssetIndex(sFileName) >= 0);
		}
	}
	
	/**
	 * Get Mapped buffer contains the required file and it's corresponding 
	 * offset and data size.
	 * @param sFileName
	 * 			File name to be searched
	 * @return
	 * 			An instance of class AssetDataInfor which contains the mapped buffer, offset
	 * 			and data size of required file. Return null if can't find it.
	 */
	public AssetDataInfor getMapBuffer(String sFileName)
	{
		AssetDataInfor oAssetDataInfor = new AssetDataInfor();
		
		if (m_sDataSubPath != null)
		{
			ResDataComparator oResDataComparator = new ResDataComparator();
			ResData oResDataKey = new ResData();
			oResDataKey.sFileName = sFileName;
			int index = Collections.binarySearch(m_saResData, oResDataKey, oResDataComparator);
			if (index >= 0)
			{
				Log.d(LOG_TAG, "[getMapBuffer] Find " + sFileName + "in m_saResData");
				ResData oResData = m_saResData.get(index);
				oAssetDataInfor.oMappedBuffer = oResData.oMappedByteBuffer;
				oAssetDataInfor.lBufferOffset = 0;
				oAssetDataInfor.lBufferSize = oResData.lFileSize;
				return oAssetDataInfor;
			}
			else
			{
				String sFilePath = getDataPath(m_oContext) + "/" + sFileName;
				File oFile = new File(sFilePath);
				if (oFile != null && oFile.exists() && oFile.isFile())
				{
					RandomAccessFile rafi = null;
					long lFileSize = 0;
					MappedByteBuffer oMappedByteBuffer = null;
					FileChannel fci = null;
					try
					{
						rafi = new RandomAccessFile(oFile, "r");
						fci = rafi.getChannel();
						lFileSize = fci.size();
						oMappedByteBuffer = fci.map(FileChannel.MapMode.READ_ONLY, 0, lFileSize);
						oMappedByteBuffer.load();
					}
					catch (Exception e)
					{
						Log.e(LOG_TAG, e.toString());
						try
						{
	                    	if (fci != null)
	                        {
	                    		fci.close();
	                        }
	                        if (rafi != null)
	                        {
	                        	rafi.close();
	                        }
	                        oMappedByteBuffer = null;
						}
						catch (Exception e1)
						{
							Log.e(LOG_TAG, e1.toString());
						}
					}
				    
					if (oMappedByteBuffer != null)
					{
						Log.d(LOG_TAG, "[getMapBuffer] Find " + sFileName + " in data path");
						ResData oResData = new ResData();
						
						oResData.fci = fci;
						oResData.oMappedByteBuffer = oMappedByteBuffer;
						oResData.rafi = rafi;
						oResData.sFileName = sFileName;
						oResData.lFileSize = lFileSize;
						m_saResData.add(oResData);
						Collections.sort(m_saResData, oResDataComparator);
						
						oAssetDataInfor.oMappedBuffer = oResData.oMappedByteBuffer;
						oAssetDataInfor.lBufferOffset = 0;
						oAssetDataInfor.lBufferSize = oResData.lFileSize;
						return oAssetDataInfor;
					}
				}
			}
		}
		
		Log.d(LOG_TAG, "[getMapBuffer] Can't find " + sFileName + " in data path");
		
		int index = getAssetIndex(sFileName);
		if (index >= 0)
		{
			Log.d(LOG_TAG, "[getMapBuffer] Find " + sFileName + " in mapped asset file list");
			oAssetDataInfor.oMappedBuffer = m_oAssetMappedBuffer;
			oAssetDataInfor.lBufferOffset = m_laAssetDataOffset[index];
			oAssetDataInfor.lBufferSize = m_laAssetDataSize[index];
			return oAssetDataInfor;
		}
		else
		{
			Log.d(LOG_TAG, "[getMapBuffer] Can't find " + sFileName + " in mapped asset file list");
			return null;
		}
	}
	
	/**
	 * Initialization function
	 * @param oContext
	 * 			Context used to get asset manager
	 * @param sAssetDataPath
	 * 			Path of asset data files
	 * @param sDataSubPath
	 * 			Sub path in data folder to search data files
	 * @return
	 * 			Return true for success, false for failure.
	 */
	public boolean init(Context oContext, String sAssetDataPath, String sDataSubPath)
	{
		m_oContext = oContext;
		m_saResData = new ArrayList<ResData>();
		m_sDataSubPath = sDataSubPath;
		try
		{
			AssetManager oAssetManager = oContext.getAssets();
			m_saAssetDataFileName = oAssetManager.list(sAssetDataPath);
			//	there is no guarantee the order after read from the assets folder
			Arrays.sort(m_saAssetDataFileName, String.CASE_INSENSITIVE_ORDER);
			long lTotalSize = 0;
			long lTotalOffset = 0;
			Log.d(LOG_TAG, "m_saAssetDataFileName.length = " + m_saAssetDataFileName.length);
			if (m_saAssetDataFileName != null && m_saAssetDataFileName.length > 0)
			{
				m_laAssetDataOffset = new long[m_saAssetDataFileName.length];
				m_laAssetDataSize = new long[m_saAssetDataFileName.length];
				for (int i = 0; i < m_saAssetDataFileName.length; i++)
				{
					Log.d(LOG_TAG, "m_saAssetDataFileName["+i+"] = " + m_saAssetDataFileName[i]);
					if(m_afd != null)
					{
						m_afd.close();
					}
					m_afd = oAssetManager.openFd(sAssetDataPath + "/" + m_saAssetDataFileName[i]);
					m_laAssetDataSize[i] = m_afd.getLength();
					m_laAssetDataOffset[i] = m_afd.getStartOffset();
					
					Log.d(LOG_TAG, "m_laAssetDataSize["+i+"] = " + m_laAssetDataSize[i]);
					Log.d(LOG_TAG, "m_laAssetDataOffset["+i+"] = " + m_laAssetDataOffset[i]);
					
					if (m_laAssetDataOffset[i] % 4 != 0)
					{
						throw new IOException("Wrong data offset alighment!");
					}
            	
					if (m_laAssetDataOffset[i] > lTotalOffset)
					{
						lTotalOffset = m_laAssetDataOffset[i];
						lTotalSize = m_laAssetDataSize[i];
					}
				}
			}
            
            m_finAsset = m_afd.createInputStream();
            m_inAssetChannel = m_finAsset.getChannel();
            m_oAssetMappedBuffer = m_inAssetChannel.map(
            		FileChannel.MapMode.READ_ONLY , 0, lTotalOffset + lTotalSize);

            m_oAssetMappedBuffer.load();
		}
		catch (Exception e)
		{
			release();
			Log.e(LOG_TAG, e.toString());
		}
		
		return (m_oAssetMappedBuffer != null && m_oAssetMappedBuffer.isLoaded());
	}
	
	/**
	 * Release the resource.
	 * 
	 * This function should be called whenever this class instance is not needed.
	 */
	public void release()
	{
		m_oAssetMappedBuffer = null;
		if (m_inAssetChannel != null)
        {
			try
			{
				m_inAssetChannel.close();
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, e.toString());
			}
			m_inAssetChannel = null;
        }
		
        if (m_finAsset != null)
        {
        	try
			{
        		m_finAsset.close();
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, e.toString());
			}
			m_finAsset = null;
        }

        if (m_afd != null)
        {
           	try
			{
           		m_afd.close();
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, e.toString());
			}
			m_afd = null;
        }
        
        if (m_saResData != null)
        {
	        for (int i = 0; i < m_saResData.size(); i++)
	        {
		        try
		       	{
	        		ResData oData = m_saResData.get(i);
	   	    		oData.fci.close();
	   	    		oData.rafi.close();
		       	}
		       	catch (Exception e)
		       	{
		       		Log.e(LOG_TAG, e.toString());
		       	}
	        }
        }
	}
}
