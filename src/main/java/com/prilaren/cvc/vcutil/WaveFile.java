package com.prilaren.cvc.vcutil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.content.Context;

/**
 * WaveFile writes recorded PCM data into a RIFF wave file in the app's files folder. The header
 * space is kept at open and filled in with the format and the data length at close.
 */
public class WaveFile {
	private static final int HEADER_SIZE = 44;
	private RandomAccessFile m_oFile = null;
	private int m_iBits = 16;
	private int m_iChannels = 1;
	private int m_iRate = 8000;
	private int m_iDataLen = 0;

	public WaveFile(Context context, String name) throws IOException
	{
		m_oFile = new RandomAccessFile(new File(context.getFilesDir(), name), "rw");
		m_oFile.setLength(0);
		m_oFile.write(new byte[HEADER_SIZE]);
	}

	public void setFormat(int bits, int channels, int rate)
	{
		m_iBits = bits;
		m_iChannels = channels;
		m_iRate = rate;
	}

	/*
	 * Appends the bytes from the buffer's position to its limit; the position stays as it was
	 */
	public void writeData(ByteBuffer data) throws IOException
	{
		byte[] bytes = new byte[data.remaining()];
		data.duplicate().get(bytes);
		m_oFile.write(bytes);
		m_iDataLen += bytes.length;
	}

	public void close() throws IOException
	{
		ByteBuffer hdr = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		hdr.put("RIFF".getBytes("US-ASCII")).putInt(HEADER_SIZE - 8 + m_iDataLen);
		hdr.put("WAVEfmt ".getBytes("US-ASCII")).putInt(16);
		hdr.putShort((short)1).putShort((short)m_iChannels).putInt(m_iRate);
		hdr.putInt(m_iRate * m_iChannels * m_iBits / 8).putShort((short)(m_iChannels * m_iBits / 8));
		hdr.putShort((short)m_iBits);
		hdr.put("data".getBytes("US-ASCII")).putInt(m_iDataLen);

		m_oFile.seek(0);
		m_oFile.write(hdr.array());
		m_oFile.close();
	}
}
