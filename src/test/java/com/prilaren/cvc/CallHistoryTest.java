package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.prilaren.stubs.PhoneData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest
{
	// The type of the number called comes from the number, not from the direction of the call
	@Test
	public void lastCallHasItsNumbersType() throws Exception
	{
		Application oApp = RuntimeEnvironment.getApplication();

		PhoneData.install();
		PhoneData.addCall(oApp, "outgoing", "0223456789", "Ann Lee", "home");
		assertEquals(1, new CallHistory(oApp).getRecentOut().mPhone.getType());
	}
}
