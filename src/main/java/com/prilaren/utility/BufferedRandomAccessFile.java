package com.prilaren.utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * BufferedRandomAccessFile is a RandomAccessFile that reads and writes through one buffer of
 * the given size; the buffer is written back on flush, seek and close. Opening with "rw" keeps
 * the file's contents.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
	private final byte[] m_buf;
	private long m_lBufStart = 0; // file position of m_buf[0]
	private int m_iBufLen = 0;    // valid bytes in m_buf
	private int m_iBufPos = 0;    // current position inside m_buf
	private boolean m_bDirty = false;

	public BufferedRandomAccessFile(File file, String mode, int bufSize) throws IOException
	{
		super(file, mode);
		m_buf = new byte[Math.max(bufSize, 16)];
	}

	@Override
	public int read() throws IOException
	{
		if (m_iBufPos >= m_iBufLen && fill() <= 0)
			return -1;
		return m_buf[m_iBufPos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (m_iBufPos >= m_iBufLen && fill() <= 0)
			return -1;
		int n = Math.min(len, m_iBufLen - m_iBufPos);
		System.arraycopy(m_buf, m_iBufPos, b, off, n);
		m_iBufPos += n;
		return n;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public void write(int b) throws IOException
	{
		if (m_iBufPos >= m_buf.length)
			flushTo(getFilePointer());
		m_buf[m_iBufPos++] = (byte) b;
		m_iBufLen = Math.max(m_iBufLen, m_iBufPos);
		m_bDirty = true;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		for (int i = 0; i < len; i++)
			write(b[off + i]);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
	public long getFilePointer() throws IOException
	{
		return m_lBufStart + m_iBufPos;
	}

	@Override
	public void seek(long pos) throws IOException
	{
		flushTo(pos);
	}

	@Override
	public long length() throws IOException
	{
		return Math.max(super.length(), m_lBufStart + m_iBufLen);
	}

	public void flush() throws IOException
	{
		flushTo(getFilePointer());
	}

	@Override
	public void close() throws IOException
	{
		flush();
		super.close();
	}

	/* Writes back the buffer and empties it at file position pos */
	private void flushTo(long pos) throws IOException
	{
		if (m_bDirty) {
			super.seek(m_lBufStart);
			super.write(m_buf, 0, m_iBufLen);
			m_bDirty = false;
		}
		m_lBufStart = pos;
		m_iBufLen = 0;
		m_iBufPos = 0;
		super.seek(pos);
	}

	/* Reads the next block at the current position; a dirty buffer is written back first */
	private int fill() throws IOException
	{
		flushTo(getFilePointer());
		int n = super.read(m_buf, 0, m_buf.length);
		m_iBufLen = Math.max(n, 0);
		return n;
	}
}
