package com.prilaren.cvc.vcutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.prilaren.utility.Log;

/**
 * WaveRecord wraps AudioRecord for the recognizer and the recorder: each call hands back one
 * frame of the recorded wave, no sooner than the frame's time since start, so a caller's loop
 * runs at the pace of the microphone. It never waits for ever: a frame whose data does not come
 * within the time-out is handed back with silence in place of the missing part.
 */
public class WaveRecord {
	private static final int POLL_MS = 10;
	private AudioRecord m_oRec = null;
	private int m_iFrameSamples = 0;
	private long m_lFrameNs = 0;
	private long m_lTimeoutNs = 0;
	private long m_lStartNs = 0;
	private long m_lFrames = 0;

	public WaveRecord()
	{
	}

	/*
	 * audioSource: MediaRecorder.AudioSource; bits: 16, the samples are 16-bit PCM;
	 * frameBytes: bytes of one frame handed back; bufCount: frames the device buffer holds;
	 * timeoutMs: longest wait for a frame's data, a negative value for the time the device
	 * buffer holds
	 */
	public void initialize(int audioSource, int bits, int rate, int frameBytes, int bufCount, int timeoutMs)
	{
		final int encoding = AudioFormat.ENCODING_PCM_16BIT;
		final int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, encoding),
				frameBytes * bufCount);

		m_iFrameSamples = frameBytes / 2;
		m_lFrameNs = 1000000000L * m_iFrameSamples / rate;
		m_lTimeoutNs = (timeoutMs < 0) ? m_lFrameNs * bufCount : timeoutMs * 1000000L;
		m_oRec = new AudioRecord(audioSource, rate, AudioFormat.CHANNEL_IN_MONO, encoding, size);
		if(m_oRec.getState() != AudioRecord.STATE_INITIALIZED)
			Log.e("[WaveRecord] Error: AudioRecord init fail, source %d, %d bits, %d Hz", audioSource, bits, rate);
	}

	public boolean start()
	{
		m_lStartNs = System.nanoTime();
		m_lFrames = 0;
		if(m_oRec == null || m_oRec.getState() != AudioRecord.STATE_INITIALIZED)
			return false;

		m_oRec.startRecording();
		return m_oRec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	public short[] getShortWave()
	{
		short[] frame = new short[m_iFrameSamples];
		final long deadline = System.nanoTime() + m_lTimeoutNs;
		int got = 0;

		while(got < frame.length) {
			int n = (m_oRec != null) ? m_oRec.read(frame, got, frame.length - got) : AudioRecord.ERROR_INVALID_OPERATION;
			if(n > 0) {
				got += n;
			} else if(System.nanoTime() >= deadline) {
				Log.w("[getShortWave] Read timeout: %d of %d samples, result %d", got, frame.length, n);
				break;
			} else {
				sleepNs(POLL_MS * 1000000L);
			}
		}

		// Hand the frame back no sooner than its time since start
		m_lFrames++;
		sleepNs(m_lStartNs + m_lFrames * m_lFrameNs - System.nanoTime());
		return frame;
	}

	/*
	 * The frame as a direct buffer of little-endian 16-bit samples, positioned at 0
	 */
	public ByteBuffer getByteBufferWave()
	{
		final short[] frame = getShortWave();
		ByteBuffer buf = ByteBuffer.allocateDirect(frame.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		buf.asShortBuffer().put(frame);
		return buf;
	}

	public void stop()
	{
		if(m_oRec != null && m_oRec.getState() == AudioRecord.STATE_INITIALIZED)
			m_oRec.stop();
	}

	public void release()
	{
		if(m_oRec != null)
			m_oRec.release();
		m_oRec = null;
	}

	private static void sleepNs(long ns)
	{
		if(ns <= 0)
			return;
		try {
			Thread.sleep(ns / 1000000L, (int)(ns % 1000000L));
		} catch(InterruptedException e) {
		}
	}
}
