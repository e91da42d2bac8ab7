/*
 * Writes the same three-sample frame twice to a 16-bit, mono, 16 kHz wave file, closes it, and
 * reads the raw bytes back. It then checks the 44-byte RIFF header field by field and the samples
 * after it.
 */
package com.prilaren.cvc.vcutil;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class WaveFileTest {
	@Test
	public void framesWrittenReadBackAsAWaveWithItsHeaderAndSamples() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		WaveFile wf = new WaveFile(ctx, "t.wav");
		wf.setFormat(16, 1, 16000);
		// Three shorts take 6 bytes. flip sets position 0 and limit 6 so the frame can be read.
		ByteBuffer frame = ByteBuffer.allocateDirect(6).order(ByteOrder.LITTLE_ENDIAN);
		frame.putShort((short)1).putShort((short)-2).putShort((short)300).flip();
		wf.writeData(frame);
		// writeData leaves the position at 0, so the same buffer is written again, giving 12 data
		// bytes.
		assertEquals(0, frame.position());
		wf.writeData(frame);
		wf.close();

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(ctx.getFilesDir(), "t.wav").toPath()))
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(44 + 12, b.limit());
		assertEquals("RIFF", new String(b.array(), 0, 4, "US-ASCII"));
		// The RIFF size counts everything after its own 8 bytes: 56 - 8 = 48.
		assertEquals(36 + 12, b.getInt(4));
		assertEquals("WAVEfmt ", new String(b.array(), 8, 8, "US-ASCII"));
		assertEquals(1, b.getShort(20));
		assertEquals(1, b.getShort(22));
		assertEquals(16000, b.getInt(24));
		// Byte rate is 16000 samples × 1 channel × 2 bytes = 32000, and block align is 2.
		assertEquals(32000, b.getInt(28));
		assertEquals(2, b.getShort(32));
		assertEquals(16, b.getShort(34));
		assertEquals("data", new String(b.array(), 36, 4, "US-ASCII"));
		assertEquals(12, b.getInt(40));
		// Offset 46 is 44 + 2, the second sample of the first frame. Offset 54 is 44 + 10, the
		// sixth sample, which is the third sample of the second frame.
		assertEquals(-2, b.getShort(46));
		assertEquals(300, b.getShort(54));
	}
}
