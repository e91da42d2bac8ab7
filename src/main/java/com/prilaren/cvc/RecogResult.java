/*
 * Gathers recognition candidates in three separate lists: contacts, database objects restricted to
 * app and music types, and phone numbers. A 64-slot flag array marks which candidates were matched
 * through a voice tag. Contacts and packages write it by their own list position, so both kinds
 * share the same slots. addContact also keeps a count of contacts without phones and the first
 * positions of contacts with exactly one or several phones. Each use* method shrinks its list to
 * the chosen entry at position 0, and clear resets everything.
 */
package com.prilaren.cvc;

import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;

import java.util.ArrayList;
import java.util.Arrays;

class RecogResult {
    // Suffix marking a name that was recognized through a voice tag
    public static final String EXT_CMD_TAG = "\t#%^?+\t";
    /**
     * Only the first 64 positions get a tag flag; isByVoiceTag reports false beyond that.
     */
    private static final int TAG_FLAG_LEN = 64;
    private static final int EXT_CMD_TAG_LEN = EXT_CMD_TAG.length();

    private int mContactsWOPhones = 0;
    /**
     * -1 means no such contact has been added yet.
     */
    private int mFirstWPhones = -1;
    private int mFirstWOnePhone = -1;
    private ArrayList<VCContact> mResults = new ArrayList<VCContact>();
    private ArrayList<VCPhoneNumber> mDigitResults = new ArrayList<VCPhoneNumber>();
    
    private ArrayList<DBObjectInfo> mPackage = new ArrayList<DBObjectInfo>();
    private boolean[] m_bTag = new boolean[TAG_FLAG_LEN];  

    public RecogResult() {
        Arrays.fill(m_bTag, false);
    }

    public void addContact(VCContact contact) {
        // Taken before the add, so it equals the new contact's position.
        int nNowIndex = mResults.size();
        String sName = (contact != null)? contact.getName():null;

        mResults.add(contact);
        int iPhoneCount = contact.getPhoneCount();

        // Only the first one-phone and first multi-phone positions are kept; for phone counts 0,
        // 2, 1, 1 this gives one phoneless contact, mFirstWPhones 1 and mFirstWOnePhone 2.
        if (iPhoneCount == 0) {
            ++mContactsWOPhones;
        } else if (iPhoneCount == 1 && mFirstWOnePhone == -1) {
            mFirstWOnePhone = mResults.size() - 1;
        }

        if (iPhoneCount > 1 && mFirstWPhones == -1) {
            mFirstWPhones = mResults.size() - 1;
        }

        if (nNowIndex < TAG_FLAG_LEN) {
            // A name ending in the tag suffix is stored without it and flagged, so callers see the
            // plain name.
            if (sName != null && sName.endsWith(EXT_CMD_TAG)) {
                contact.setName(sName.substring(0, sName.length() - EXT_CMD_TAG_LEN));
                m_bTag[nNowIndex] = true;
            } else {
                m_bTag[nNowIndex] = false;
            }
        }
    }

    public void addPackage(DBObjectInfo poi, String sName) throws IllegalArgumentException {
        int iNowIndex = mPackage.size();
        // Any other type throws before the list or flag changes.
        if (poi.objectType == DatabaseMgr.DB_OBJ_APP || poi.objectType == DatabaseMgr.DB_OBJ_MUSIC ||
        	poi.objectType == DatabaseMgr.DB_OBJ_MUSIC_ALBUM || poi.objectType == DatabaseMgr.DB_OBJ_MUSIC_ARTIST ||
        	poi.objectType == DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST) {
        	mPackage.add(poi);
        } else {
        	throw new IllegalArgumentException("Invalid object type");
        }

        if (iNowIndex < TAG_FLAG_LEN) {
            // Unlike addContact, the name only sets the flag and is neither stored nor trimmed.
            m_bTag[iNowIndex] = (sName != null)? sName.endsWith(EXT_CMD_TAG):false; 
        }
    }
    
    public void addPhoneNumber(VCPhoneNumber number) {
        mDigitResults.add(number);
    }

    public void clear() {
        mContactsWOPhones = 0;
        mFirstWPhones = -1;
        mFirstWOnePhone = -1;
        mResults.clear();
        mDigitResults.clear();
        mPackage.clear();
        Arrays.fill(m_bTag, false);
    }

    public int firstIndexOfContactWOnePhone() {
        return mFirstWOnePhone;
    }

    public int firstIndexOfContactWPhones() {
        return mFirstWPhones;
    }

    public VCContact getContact(int nIndex) {
        // Out-of-range indexes give null here, whereas getPackage and getPhoneNumber throw
        // IndexOutOfBoundsException from the list.
        return nIndex < 0 || nIndex >= mResults.size() ? null : mResults.get(nIndex);
    }

    public int getContactCount() {
        return mResults.size();
    }

    public int getContactCountWOPhones() {
        return mContactsWOPhones;
    }

    @Deprecated
    public VCContact getFirstContactHasOnePhone() {
        return mFirstWOnePhone == -1 ? null : mResults.get(mFirstWOnePhone);
    }

    @Deprecated
    public VCContact getFirstContactHasPhone() {
        // A one-phone contact wins over a multi-phone one even when the latter was added earlier.
        return  mFirstWOnePhone != -1 ? mResults.get(mFirstWOnePhone) :
                mFirstWPhones != -1   ? mResults.get(mFirstWPhones) : null;
    }
    
    public DBObjectInfo getPackage(int nIndex) {
		return mPackage.get(nIndex);
	}
    
    public int getPackageCount() {
        return mPackage.size();
    }
    
    /**
     * Returns Integer.MAX_VALUE when no suitable contact or phone exists; iPhoneType must hold at
     * least one slot once a phone is found, while sNumber may be null or empty.
     */
    public int getPhoneIdOfFirstContactHasPhone(int[] iPhoneType, String[] sNumber) {
        int iId = Integer.MAX_VALUE;

        VCContact oContact = getFirstContactHasPhone();
        if (oContact != null) {
            VCPhoneNumber oPhone = oContact.getPhone(0);
            iId = oPhone != null ? oPhone.getID() : Integer.MAX_VALUE;

            if (oPhone != null) {
                iPhoneType[0] = oPhone.getType();
                if (sNumber != null && sNumber.length > 0) sNumber[0] = oPhone.getNumber();
            }
        }
        return iId;
    }
    
    public VCPhoneNumber getPhoneNumber(int nIndex) {
        return mDigitResults.get(nIndex);
    }
    
    public int getPhoneNumberCount() {
        return mDigitResults.size();
    }
    
    public boolean isByVoiceTag(int nIndex) {
        if (nIndex < 0 || nIndex >= TAG_FLAG_LEN) {
            return false;
        }
        return m_bTag[nIndex];
    }

    public boolean useContact(int nIndex) {
        if (nIndex < 0 || nIndex >= mResults.size()) {
            return false;
        }

        int phoneCount = mResults.get(nIndex).getPhoneCount();

        // The counters are rebuilt to describe the single surviving contact at position 0.
        mContactsWOPhones = phoneCount == 0 ? 1 : 0;
        mFirstWOnePhone = phoneCount == 1 ? 0 : -1;
        mFirstWPhones = phoneCount > 1 ? 0 : -1;

        // The chosen entry is copied to the front first, and removal runs from the tail so earlier
        // positions do not shift.
        mResults.set(0, mResults.get(nIndex));
        mResults.get(0).setRequestPhoneType(-1);
        for (int i = mResults.size() - 1; i > 0; --i) {
            mResults.remove(i);
        }

        // Read before the list shrinks; a chosen index of 64 or more yields false.
        m_bTag[0] = isByVoiceTag(nIndex);

        return true;
    }
    
    public boolean usePackage(int nIndex) {
        int iSize = mPackage.size();
        
        if (nIndex < 0 || nIndex >= iSize) {
            return false;
        }
        
        // Same collapse as useContact, without counters to rebuild.
        mPackage.set(0, mPackage.get(nIndex));
        for (int i = iSize - 1; i >= 1; --i) {
	        mPackage.remove(i);
        }
        m_bTag[0] = isByVoiceTag(nIndex);
        
        return true;
    }
    
    
    public boolean usePhoneNumber(int nIndex) {
        if (nIndex < 0 || nIndex >= mDigitResults.size()) {
            return false;
        }

        // Phone numbers carry no tag flag, so only the list is collapsed.
        mDigitResults.set(0, mDigitResults.get(nIndex));
        for (int i = mDigitResults.size() - 1; i > 0; --i) {
            mDigitResults.remove(i);
        }

        return true;
    }

}
