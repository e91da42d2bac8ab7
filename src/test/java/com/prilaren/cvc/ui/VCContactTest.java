/*
 * Round-trips a contact through a Parcel inside a Bundle, the way a state change's extras travel,
 * and checks that its IDs and primary number survive. Two numbers are added with only the second
 * one, the work number, marked primary. getPrimaryPhone must therefore return ID 22 and not the
 * home number added first.
 */
package com.prilaren.cvc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.prilaren.cvc.enums.PhoneType;
import com.prilaren.cvc.enums.VCAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCContactTest {
	@Test
	public void aContactSentToTheDialogsScreenKeepsItsIdsAndItsPrimaryNumber() {
		// As the dialog service reads a contact and hands it on in the extras of a state change
		VCContact oCnt = new VCContact();
		oCnt.setID(0x10000007);
		oCnt.setDatabaseID(7);
		oCnt.setName("Anna Lee");
		VCPhoneNumber oHome = new VCPhoneNumber();
		oHome.setID(21);
		oHome.setType(PhoneType.PT_HOME);
		VCPhoneNumber oWork = new VCPhoneNumber();
		oWork.setID(22);
		oWork.setType(PhoneType.PT_WORK);
		oWork.setPrimary(true);
		oCnt.addPhone(oHome);
		oCnt.addPhone(oWork);
		Bundle oExtra = new Bundle();
		oExtra.putParcelableArray(VCAction.ExtraName.EXTRA_NAME_ALL_CONTACT, new VCContact[] { oCnt });

		// The bundle is written, then the position is reset to 0 so reading starts at its
		// beginning.
		Parcel p = Parcel.obtain();
		p.writeBundle(oExtra);
		p.setDataPosition(0);
		// VCContact's class loader is passed so readBundle can find the Parcelable creator for the
		// custom class.
		VCContact oBack = (VCContact) p.readBundle(VCContact.class.getClassLoader())
				.getParcelableArray(VCAction.ExtraName.EXTRA_NAME_ALL_CONTACT)[0];
		p.recycle();

		assertEquals(0x10000007, oBack.getID());
		assertEquals(7, oBack.getDatabaseID());
		assertTrue(oBack.getPrimaryPhone().isPrimary());
		assertEquals(22, oBack.getPrimaryPhone().getID());
	}
}
