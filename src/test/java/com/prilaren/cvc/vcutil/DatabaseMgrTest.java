/*
 * Checks DatabaseMgr's saved vocabulary: a list of person records is saved, a flag or trained data
 * is changed, and the records are read back. person builds a selected record whose objectID is
 * 0x10000000 plus its database ID. That is the form changeSelect and addTrainedData use to address
 * it.
 */
package com.prilaren.cvc.vcutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.app.Application;

import com.prilaren.providers.cvcdb.CVCDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseMgrTest {
	private static DBObjectInfo person(int id, String name) {
		DBObjectInfo o = new DBObjectInfo();
		o.databaseID = id;
		// For example, database ID 7 gives object ID 0x10000007.
		o.objectID = 0x10000000 + id;
		o.command = name;
		o.selected = true;
		return o;
	}

	@Test
	public void savedVocabularyReadsBackAndKeepsItsRecordsWhenAFlagChanges() {
		DatabaseMgr db = new DatabaseMgr(RuntimeEnvironment.getApplication());
		ArrayList<DBObjectInfo> list = new ArrayList<DBObjectInfo>();
		list.add(person(7, "Bob Stone"));
		list.add(person(3, "Anna Lee"));
		db.saveDBObj2Bin(list, DatabaseMgr.DB_OBJ_PERSON, true);

		// Clears the selected flag of the record with database ID 7, addressed by its object ID.
		db.changeSelect(DatabaseMgr.DB_OBJ_PERSON, 0x10000000 + 7, false);

		// Anna Lee, saved second with database ID 3, is expected first, with both records kept and
		// only Bob Stone's flag changed.
		ArrayList<DBObjectInfo> back = db.getAllObject(DatabaseMgr.DB_OBJ_PERSON, false);
		assertEquals(2, back.size());
		assertEquals("Anna Lee", back.get(0).command);
		assertTrue(back.get(0).selected);
		assertEquals("Bob Stone", back.get(1).command);
		assertFalse(back.get(1).selected);
	}

	@Test
	public void voiceDataOfSeveralTrainedTagsIsReadAndEveryQueryClosed() {
		Application app = RuntimeEnvironment.getApplication();
		DatabaseMgr db = new DatabaseMgr(app);
		ArrayList<DBObjectInfo> list = new ArrayList<DBObjectInfo>();
		list.add(person(1, "Anna Lee"));
		list.add(person(2, "Bob Stone"));
		db.saveDBObj2Bin(list, DatabaseMgr.DB_OBJ_PERSON, true);
		// Each object ID matches a saved person: 0x10000001 is database ID 1 and 0x10000002 is
		// database ID 2.
		db.addTrainedData(DatabaseMgr.DB_OBJ_PERSON, 0x10000001, new int[] { 1 }, new byte[] { 5 });
		db.addTrainedData(DatabaseMgr.DB_OBJ_PERSON, 0x10000002, new int[] { 2 }, new byte[] { 6 });

		// Reading with true, unlike the first test, is expected to fill voiceData for each record
		// from its trained data.
		ArrayList<DBObjectInfo> back = db.getAllObject(DatabaseMgr.DB_OBJ_PERSON, true);
		assertEquals(5, back.get(0).voiceData[0]);
		assertEquals(6, back.get(1).voiceData[0]);
		// a cursor left open keeps watching the address
		assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(CVCDB.TRAINED_CONTENT_URI).size());
	}
}
