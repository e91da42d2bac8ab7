/*
 * Maps contact and phone field names, URIs and phone-type constants onto the ContactsContract API,
 * which ContactMgr reaches when the OS version check selects it. It also exposes Data-table
 * helpers for structured names: a MIME-type filter plus given, middle and family name columns.
 * loadContactPhoto opens the contact's photo stream and decodes it, falling back to a placeholder
 * resource. isNameFirst classifies a name by its first character only. Apart from the stream that
 * loadContactPhoto opens and closes, no state is held.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import java.io.IOException;
import java.io.InputStream;

public class ContactMgr2 {
	public static final int getPhoneTypeCustom() {
		return Phone.TYPE_CUSTOM;
	}

	public static final int getPhoneTypeHome() {
		return Phone.TYPE_HOME;
	}

	public static final int getPhoneTypeMobile() {
		return Phone.TYPE_MOBILE;
	}

	public static final int getPhoneTypeOther() {
		return Phone.TYPE_OTHER;
	}

	public static final int getPhoneTypeWork() {
		return Phone.TYPE_WORK;
	}

	public static final Uri getPhonesContentUri() {
		return Phone.CONTENT_URI;
	}

	public static final Uri getPeopleContentUri() {
		return Contacts.CONTENT_URI;
	}

	public static final Uri getPeopleContentDataUri() {
		return ContactsContract.Data.CONTENT_URI;
	}

	/**
	 * Builds a selection clause of the form MIMETYPE='<structured name item type>', which limits a
	 * Data query to rows holding name parts; the value is wrapped in single quotes as a literal.
	 */
	public static final String getPeopleFilterString() {
		return ContactsContract.Data.MIMETYPE + "='"
				+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
	}

	public static final String getPeopleFieldFirstName() {
		return StructuredName.GIVEN_NAME;
	}

	public static final String getPeopleFieldMiddleName() {
		return StructuredName.MIDDLE_NAME;
	}

	public static final String getPeopleFieldLastName() {
		return StructuredName.FAMILY_NAME;
	}

	public static final String getPeopleFieldMimeType() {
		return ContactsContract.Data.MIMETYPE;
	}

	public static final String getPeopleFieldID() {
		return Contacts._ID;
	}

	public static final String getPeopleFieldContactID() {
		return ContactsContract.Data.CONTACT_ID;
	}

	public static final String getPeopleFieldName() {
		return Contacts.DISPLAY_NAME;
	}

	public static final String getPhonesFieldContactID() {
		return Phone.CONTACT_ID;
	}

	public static final String getPhonesFieldID() {
		return Phone._ID;
	}

	public static final String getPhonesFieldIsPrimary() {
		return Phone.IS_PRIMARY;
	}

	public static final String getPhonesFieldLabel() {
		return Phone.LABEL;
	}

	public static final String getPhonesFieldNumber() {
		return Phone.NUMBER;
	}

	public static final String getPhonesFieldType() {
		return Phone.TYPE;
	}

	public static Bitmap loadContactPhoto(Context context, Uri contactUri,
			int placeholderImageResource, BitmapFactory.Options options) {
		Bitmap photoBm = null;
		// A null stream means there is no photo for this contact URI, which leads to the
		// placeholder branch below.
		InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
				context.getContentResolver(), contactUri);
		if (is != null) {
			try {
				// decodeStream can yield null if the bytes cannot be decoded, and that null is
				// returned as is; the finally block closes the stream whether or not decoding
				// throws.
				photoBm = BitmapFactory.decodeStream(is, null, options);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		} else {
			// The caller's options are not passed here, so the placeholder is decoded with default
			// settings.
			photoBm = BitmapFactory.decodeResource(context.getResources(),
					placeholderImageResource);
		}
		return photoBm;
	}

	/**
	 * Returns false for null or empty input. Only the first character decides the result, and
	 * zhFirst matters only for characters below 256.
	 */
	public static boolean isNameFirst(String name, boolean zhFirst) {
		if (name == null || name.length() == 0)
			return false;

		char firstChar = name.charAt(0);
		// Characters below 256 return the inverse of zhFirst. For example, "Ivan" gives false when
		// zhFirst is true and true when it is false, while Thai or Cyrillic initials such as
		// "Иван" give true whatever zhFirst says.
		if (firstChar < 256) {
			// Latin char
			return !zhFirst;
		} else if (firstChar >= 0x0E00 && firstChar <= 0x0E7F) {
			// Thai char
			return true;
		} else if (firstChar >= 0x0410 && firstChar <= 0x044F
				|| firstChar == 0x0401 || firstChar == 0x0451) {
			// Russian, Cyrillic.
			return true;
		}
		// Every other first character, for example a CJK ideograph, gives false.
		return false;
	}
}
