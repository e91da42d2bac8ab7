/*
 * Static helpers for copying a file, checking external storage state, converting between hex
 * strings, bytes and samples, mapping the SDK level to a version number, and writing 8 kHz 16-bit
 * mono WAV files. saveWaveFile writes a header and all samples at once. For streaming,
 * writeTempWaveHeader first writes a 44-byte header with zero sizes, the caller appends samples,
 * and writeTempWaveHeaderSize then patches the sizes at offsets 4 and 40, so the calls must come
 * in that order. Multi-byte header fields go through reverseBytes, because DataOutputStream writes
 * big-endian and WAV is little-endian. nOSVer caches the result of getOSVer.
 */
package com.prilaren.utility;

import android.os.Build;
import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ToolKit 
{	
	// Error code
	public static final int ID_SD_ERROR = -3;
	public static final int ID_SD_NOT_EXIST = -2;	
	public static final int ID_SD_BUSY = -1;	
	public static final int ID_SD_OK_READ_ONLY = 1;
	/**
	 * Negative codes mean storage cannot be used and positive codes mean it can;
	 * GetStorageCardStatus returns ID_SD_BUSY for no state.
	 */
	public static final int ID_SD_OK = 2;
	private static final String LOG_TAG = "ToolKit";
	
	/**
	 * Integer.MAX_VALUE means no version is cached, so getOSVer works it out again.
	 */
	private static int nOSVer = Integer.MAX_VALUE;
	
    /**
     * Maps the whole source read-only and writes it to the target in one call; the target is
     * created or truncated by FileOutputStream. Any exception is logged and gives false.
     */
    public static boolean CopyFile(File src, File tar)
    {
    	boolean bRet = true;
    	FileInputStream fis = null;
    	FileOutputStream fos = null;
    	
    	try
    	{
    	
	        fis = new FileInputStream(src);
	        fos = new FileOutputStream(tar);
	        
	        FileChannel ic = fis.getChannel();
	        FileChannel oc = fos.getChannel();
	        
	        long size = ic.size();
	        MappedByteBuffer buf = ic.map(FileChannel.MapMode.READ_ONLY, 0, size);
	        oc.write(buf);
	        
	        ic.close();
	        fis.close();
	        oc.close();
	        fos.close();    		    	
    	}
    	catch(Exception e)
    	{
    		android.util.Log.e(LOG_TAG, e.toString());
    		bRet = false;
    		// close what was opened (a stream's close closes its channel too)
    		try { if (fis != null) fis.close(); } catch (IOException e2) {}
    		try { if (fos != null) fos.close(); } catch (IOException e2) {}
    	}
    	return bRet;    	
    }    
	/**
	 * "removed" gives -2, "mounted" gives 2, "mounted_ro" gives 1, and every other state gives
	 * ID_SD_ERROR.
	 */
	public static int GetStorageCardStatus()
	{
		int ret = ID_SD_ERROR;
		// If get Environment status, get status (i.e. "removed", "mounted", "mounted_ro")
        String state = Environment.getExternalStorageState();
        if(state.equals(Environment.MEDIA_REMOVED))
        	ret = ID_SD_NOT_EXIST;
        else
        {
	        if(state.equals(Environment.MEDIA_MOUNTED))
	        	ret = ID_SD_OK;
	        else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
	        	ret = ID_SD_OK_READ_ONLY;
        }        
        return ret;
	}    
	/**
	 * Writes two lowercase hex digits per byte for the first len bytes, so len must not pass
	 * buf.length.
	 */
	public static String convByteArrayToHexString(byte[] buf, int len)
	{
		StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < len; i++)
        {
            // A negative byte widens to an int, e.g. (byte)0x80 gives "ffffff80", so only the last
            // two digits are kept. 0x0a gives "a" and is padded to "0a".
            String s = Integer.toHexString(buf[i]);
            if (s.length() > 2)
            {
            	s = s.substring(s.length() - 2, s.length());
            }
            else if (s.length() < 2)
            {
            	s = "0" + s;
            }
            strBuf.append(s);           
        }
        return strBuf.toString();
	}	
	/**
	 * Little-endian: the low byte goes to the even index, e.g. 0x1234 gives {0x34, 0x12}.
	 */
	public static byte[] convShortArray2ByteArray(short[] audiodata,int offset,int len)
	{
		byte[] buftemp=new byte[len*2];
        for(int i=0;i<len;i++)
	       {
           	buftemp[i*2+1]=(byte)((audiodata[offset+i]&0xFF00)>>>8);
	        	buftemp[i*2]=(byte)((audiodata[offset+i]&0x00ff));    				        	
	       }
        return buftemp;
	}
	
	public static byte[] convString2ByteArray(String hexstring)
	{		
        // Two characters make one byte, high nibble first, e.g. "1aF0" gives {0x1a, (byte)0xf0}.
        // An odd trailing character is ignored.
        byte[] val = new byte[hexstring.length() / 2]; // assume even length

        for (int i = 0; i < val.length; i++)
        {
            int complete = 0;

            for (int k = 0; k < 2; k++)
            {
                char c = hexstring.charAt(i * 2 + k);

                if      ((c >= '0') && (c <= '9')) c -= '0';
                else if ((c >= 'a') && (c <= 'f')) c -= 'a' - 10;
                else if ((c >= 'A') && (c <= 'F')) c -= 'A' - 10;

                complete = (complete << 4) | c;
            }
            val[i] = (byte)complete;
        }
        return val;
	}	
	public static int[] convString2IntArray(String hexstring) throws NumberFormatException
	{		
        // Eight characters make one int, most significant digit first, e.g. "0000001f" gives 31
        // and "ffffffff" gives -1. Characters past the last full group of 8 are ignored.
        int[] val = new int[hexstring.length() / 8]; // assume even group: 8

        for (int i = 0; i < val.length; i++)
        {
            int complete = 0;

            for (int k = 0; k < 8; k++)
            {
                char c = hexstring.charAt(i * 8 + k);

                if (     (c >= '0') && (c <= '9')) c -= '0';
                else if ((c >= 'a') && (c <= 'f')) c -= 'a' - 10;
                else if ((c >= 'A') && (c <= 'F')) c -= 'A' - 10;									
                else
                	throw new NumberFormatException("convString2IntArray(): Character [" + c + "] format!");

                complete = (complete << 4) | c;
            }
            val[i] = complete;
        }
        return val;
	}	
	/**
	 * Maps API levels 1 to 8 to a three-digit code, e.g. SDK "7" gives 210, and caches it. A parse
	 * failure leaves n at 5 and gives 200. Any other level logs an error and returns
	 * Integer.MAX_VALUE uncached.
	 */
	public final static int getOSVer() 
	{		
		if (nOSVer != Integer.MAX_VALUE)
			return nOSVer;
		
        int n = 5;
        try 
        {
            String av = Build.VERSION.SDK;
            n = Integer.valueOf(av);
        } 
        catch (Exception e) 
        {
        	android.util.Log.e(LOG_TAG, e.toString());
        }
        android.util.Log.d(LOG_TAG, "getOSVer = " + Build.VERSION.SDK + ", n=" + n);
        
        switch (n)
        {
        case 8:
        	nOSVer = 220;
        	break;
        case 7:
        	nOSVer = 210;
        	break;
        case 6:
        	nOSVer = 201;
        	break;
        case 5:
        	nOSVer = 200;
        	break;
        case 4:
        	nOSVer = 160;
        	break;
        case 3:
        	nOSVer = 150;
        	break;
        case 2:
        	nOSVer = 110;
        	break;
        case 1:
        	nOSVer = 100;
        	break;
        default:
        	android.util.Log.e(LOG_TAG, "Invalid SDK version: " + n);
        }
        return nOSVer;
	}
	/**
	 * Header fields work out to byteRate 16000 and block align 2. For 8000 samples the data is
	 * 16000 bytes and the RIFF size is 16036.
	 */
	public static boolean saveWaveFile(FileOutputStream outf, short[] audiodata, int offset, int len)
    {
    	boolean saveOK=true;
    	
    	final int sampleRate=8000;
    	final int bitNumber=16;
    	final int channel=1;
    	
    	final int byteRate=sampleRate*channel*bitNumber/8;    	
    	final int blkAlign=channel*bitNumber/8;
    	final int totalLen=len*2+44;    	
    	final short audioFormat=1; 
    	
    		try 
    		{  
    			DataOutputStream dos= new DataOutputStream(outf);
		        dos.writeByte('R');
		        dos.writeByte('I');
		        dos.writeByte('F');
		        dos.writeByte('F');
			    // The RIFF size leaves out the 8 bytes of the "RIFF" tag and this size field.
			    dos.writeInt(Integer.reverseBytes(totalLen-8));  
			    dos.writeByte('W');
		        dos.writeByte('A');
		        dos.writeByte('V');
		        dos.writeByte('E');
		        dos.writeByte('f');
		        dos.writeByte('m');
		        dos.writeByte('t');
		        dos.writeByte(' ');
		        
			    // A 16-byte fmt chunk with format 1 is plain PCM.
			    dos.writeInt(Integer.reverseBytes(16));  
			    dos.writeShort(Short.reverseBytes(audioFormat)); 
			    dos.writeShort(Short.reverseBytes((short)channel));
			    dos.writeInt(Integer.reverseBytes(sampleRate));  
			    dos.writeInt(Integer.reverseBytes(byteRate));  
			    dos.writeShort(Short.reverseBytes((short)blkAlign)); 
			    dos.writeShort(Short.reverseBytes((short)bitNumber)); 
			    
		        dos.writeByte('d');
		        dos.writeByte('a');
		        dos.writeByte('t');
		        dos.writeByte('a');
			    dos.writeInt(Integer.reverseBytes(len*2)); 
			    
			    // Same little-endian packing as convShortArray2ByteArray.
			    byte[] buftemp=new byte[len*2];
			    for(int i=0;i<len;i++)
			    {
				   	buftemp[i*2+1]=(byte)((audiodata[offset+i]&0xFF00)>>>8);
				    buftemp[i*2]=(byte)((audiodata[offset+i]&0x00ff));    				        	
				}
			    dos.write(buftemp);
			    // Closing the DataOutputStream also closes outf.
			    dos.close();
    		} 
    		catch (Exception e) 
    		{
    			android.util.Log.e(LOG_TAG, android.util.Log.getStackTraceString(e));
        	
	        	saveOK=false;
    		}
    		
    	return saveOK;
    }	
	/**
	 * Writes exactly 44 bytes, with the RIFF size at offset 4 and the data size at offset 40 left
	 * as zero. These are patched later by writeTempWaveHeaderSize. A zero needs no byte reversal.
	 */
	public static void writeTempWaveHeader(DataOutputStream dos) throws IOException
    {
    	final int sampleRate=8000;
    	final int bitNumber=16;
    	final int channel=1;
    	
    	final int byteRate=sampleRate*channel*bitNumber/8;    	
    	final int blkAlign=channel*bitNumber/8;
    	final short audioFormat=1; 
    	
    	
    	dos.writeByte('R');//0
        dos.writeByte('I');
        dos.writeByte('F');
        dos.writeByte('F');
	    dos.writeInt(0);  //4
	    dos.writeByte('W');//8
        dos.writeByte('A');
        dos.writeByte('V');
        dos.writeByte('E');
        dos.writeByte('f');//12
        dos.writeByte('m');
        dos.writeByte('t');
        dos.writeByte(' ');
        
    	
	    dos.writeInt(Integer.reverseBytes(16));     // 16 at index 16
	    dos.writeShort(Short.reverseBytes(audioFormat)); //20
	    dos.writeShort(Short.reverseBytes((short)channel));    //22
	    dos.writeInt(Integer.reverseBytes(sampleRate));  //24    
	    dos.writeInt(Integer.reverseBytes(byteRate));  //28
	    dos.writeShort(Short.reverseBytes((short)blkAlign)); //32
	    dos.writeShort(Short.reverseBytes((short)bitNumber)); //34
		    
        dos.writeByte('d');    //36
        dos.writeByte('a');
        dos.writeByte('t');
        dos.writeByte('a');
	    dos.writeInt(0);  //40 data length
    }
	
    /**
     * len is the data length in bytes, e.g. 16000 writes 16036 at offset 4 and 16000 at offset 40.
     * The seeks only work because dos writes straight into outf and is flushed after each field.
     * It closes dos, so it must be the last call on the stream.
     */
    public static void writeTempWaveHeaderSize(FileOutputStream outf, DataOutputStream dos, int len) throws IOException
    {
	   FileChannel fileChannel = outf.getChannel();
	   fileChannel.position(4);
	   dos.writeInt(Integer.reverseBytes(len+44-8)); // RIFF chunk size
	   dos.flush();
	   fileChannel = outf.getChannel();
	   fileChannel.position(40);
	   dos.writeInt(Integer.reverseBytes(len));
       dos.flush();
       dos.close();  
    }
}
