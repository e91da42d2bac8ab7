/*
 * Supplies contact-provider column names, URIs, phone-type constants and photo loading from one of
 * two sources, chosen on every call by whether ToolKit.getOSVer() is below 200. Below that value
 * each method returns the matching android.provider.Contacts constant or call. Otherwise it
 * delegates to the ContactMgr2 method of the same name. No state is kept, so the answer follows
 * whatever getOSVer() reports at the time of the call. Callers can therefore build queries with
 * these names without branching on the platform themselves.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;

public class ContactMgr {
	public static final int getPhoneTypeCustom() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.TYPE_CUSTOM
				: ContactMgr2.getPhoneTypeCustom();
	}
	
	public static final int getPhoneTypeHome() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.TYPE_HOME
				: ContactMgr2.getPhoneTypeHome();
	}

	public static final int getPhoneTypeMobile() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.TYPE_MOBILE
				: ContactMgr2.getPhoneTypeMobile();
	}

	public static final int getPhoneTypeOther() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.TYPE_OTHER
				: ContactMgr2.getPhoneTypeOther();
	}

	public static final int getPhoneTypeWork() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.TYPE_WORK
				: ContactMgr2.getPhoneTypeWork();
	}

	public static final Uri getPeopleContentUri() {
		return (ToolKit.getOSVer() < 200) ? Contacts.People.CONTENT_URI
				: ContactMgr2.getPeopleContentUri();
	}

	public static final String getPeopleFieldID() {
		return (ToolKit.getOSVer() < 200) ? Contacts.People._ID
				: ContactMgr2.getPeopleFieldID();
	}

	public static final String getPeopleFieldName() {
		return (ToolKit.getOSVer() < 200) ? Contacts.People.NAME
				: ContactMgr2.getPeopleFieldName();
	}
	
	public static final Uri getPhonesContentUri() {
		// Both branches are resolved first, so the log always records the URI actually handed
		// back.
		Uri r = (ToolKit.getOSVer() < 200) ? Contacts.Phones.CONTENT_URI
				: ContactMgr2.getPhonesContentUri();
		Log.i(r.toString());
		return r;
	}
	
	public static final String getPhonesFieldContactID() {
		// This is the column that links a phone row to its contact: PERSON_ID in the older API and
		// Phone.CONTACT_ID in the newer one.
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.PERSON_ID
				: ContactMgr2.getPhonesFieldContactID();
	}
	
	public static final String getPhonesFieldID() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones._ID
				: ContactMgr2.getPhonesFieldID();
	}
	
	public static final String getPhonesFieldIsPrimary() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.ISPRIMARY
				: ContactMgr2.getPhonesFieldIsPrimary();
	}

	public static final String getPhonesFieldLabel() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.LABEL
				: ContactMgr2.getPhonesFieldLabel();
	}
	
	public static final String getPhonesFieldNumber() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.NUMBER
				: ContactMgr2.getPhonesFieldNumber();
	}
	
	public static final String getPhonesFieldType() {
		return (ToolKit.getOSVer() < 200) ? Contacts.Phones.TYPE
				: ContactMgr2.getPhonesFieldType();
	}

	public static Bitmap loadContactPhoto(Context context, Uri contactUri,
			int placeholderImageResource, BitmapFactory.Options options) {
		// The two branches differ in fallback handling: the older call does its own placeholder
		// handling, while ContactMgr2 decodes the placeholder resource itself when no photo stream
		// exists.
		return (ToolKit.getOSVer() < 200) ? Contacts.People.loadContactPhoto(
				context, contactUri, placeholderImageResource, options)
				: ContactMgr2.loadContactPhoto(context, contactUri,
						placeholderImageResource, options);
	}
}
