package com.prilaren.cvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.stubs.AppHost;
import com.prilaren.stubs.HopperClient;
import com.prilaren.stubs.Microphone;
import com.prilaren.stubs.PhoneData;
import com.prilaren.utility.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

// The secret codes, the Hopper client link and the headset, as the dialog service joins them
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest
{
	private static final long WAIT_MS = 30000;
	private final Application m_oApp = RuntimeEnvironment.getApplication();
	private final AppHost m_oHost = new AppHost();
	private final Broadcasts m_oHeard = new Broadcasts(m_oApp);

	@Before
	public void setUp() throws Exception
	{
		PhoneData.install();
	}

	@After
	public void tearDown()
	{
		m_oHost.close();
		Log.setWavFileEnabled(false);
	}

	private void await(java.util.function.BooleanSupplier oCond)
	{
		assertTrue(m_oHost.runUntil(oCond, WAIT_MS));
	}

	// A closed wave dump: its header is written when the round ends
	private static boolean dumped(File oDir) throws Exception
	{
		File[] aoWav = oDir.listFiles((d, s) -> s.matches("cvc_\\d{8}_\\d{6}\\.wav"));

		if (aoWav == null || aoWav.length == 0 || aoWav[0].length() <= 44)
		{
			return false;
		}
		RandomAccessFile oWav = new RandomAccessFile(aoWav[0], "r");
		int iRiff = oWav.readInt();

		oWav.close();
		return iRiff == 0x52494646;
	}

	@Test
	public void secretCodeTurnsWaveDumpsOn() throws Exception
	{
		Intent oCode = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://2829281"));

		// The phone sends the code to each receiver whose manifest filter takes it
		for (ResolveInfo oInfo : m_oApp.getPackageManager().queryBroadcastReceivers(oCode, 0))
		{
			m_oApp.sendBroadcast(new Intent(oCode).setClassName(oInfo.activityInfo.packageName, oInfo.activityInfo.name));
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Enable write Voice Commander wave to file", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new byte[] { 0, 1 }, Files.readAllBytes(new File(m_oApp.getFilesDir(), "logstate.bin").toPath()));
		// Help opens its page without a prompt, which the host could not stop while it starts
		Microphone.say("help");
		m_oHost.start(VoiceCommanderActivity.class);
		await(() -> {
			try
			{
				return dumped(m_oApp.getFilesDir());
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void recognisedCallReachesTheHopperClient()
	{
		HopperClient oClient = HopperClient.bind(m_oApp);

		PhoneData.addContact(m_oApp, 1, "Ann", "", "Lee", "home:0223456789", "mobile:0911222333");
		VoiceCommanderActivity oAct = m_oHost.start(VoiceCommanderActivity.class);
		// The names are in the commands once the Daemon has read the contacts; the phrase is said in the restarted round
		await(() -> m_oHeard.any(VCAction.ACTION_ADD_ALLCOMMANDS) && m_oHeard.any(VCAction.ACTION_SET_PROGRESS_MAX));
		oAct.findViewById(R.id.BTN_RESTART).performClick();
		await(() -> m_oHeard.count(VCState.VC_STATE_GREETING) == 2);
		Microphone.say("call Ann Lee at home");
		await(() -> !oClient.received().isEmpty());
		assertArrayEquals(new String[] { "IDS_CMD_CALL IDS_CMD_AT_HOME", "Ann Lee" }, oClient.received().get(0));
	}

	@Test
	public void dialogRunsWithoutAHeadset()
	{
		m_oHost.start(VoiceCommanderActivity.class);
		await(() -> m_oHeard.any(VCAction.ACTION_SET_PROGRESS_MAX));
		assertFalse(BtHeadset.withBtHeadset());
		assertTrue(Utility.getCurrUse16kFlag());
	}
}
