package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilaren.cvc.ui.VCContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The names and packages a recognition gives, as the dialog picks one of them
@RunWith(RobolectricTestRunner.class)
public class RecogResultTest
{
	@Test
	public void aContactPastTheSixtyFourthCanBeChosen()
	{
		RecogResult oRes = new RecogResult();

		for (int i = 0; i < 65; i++)
		{
			VCContact oCnt = new VCContact();
			oCnt.setName("Name " + i);
			oRes.addContact(oCnt);
		}
		assertTrue(oRes.useContact(64));
		assertEquals("Name 64", oRes.getContact(0).getName());
	}
}
