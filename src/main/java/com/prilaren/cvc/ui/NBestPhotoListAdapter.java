/*
 * Builds list rows of icon, title and subtitle for ranked results, reading each VCContact
 * according to the type fixed at construction. Contacts get their photo and a subtitle of
 * phone-type labels. Music entries get a category label and a matching icon. App entries unpack a
 * label, package and class from the stored name and use them to fetch the activity icon. Every row
 * ends as an NBestPhotoView.
 */
package com.prilaren.cvc.ui;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prilaren.cvc.R;
import com.prilaren.cvc.enums.PhoneType;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.utility.ContactMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 顯示照片為 NBest 的 List。
 */
public class NBestPhotoListAdapter extends BaseAdapter {
	/**
	 * These are the values for mType; any other value leaves the text and icon null and the
	 * subtitle empty.
	 */
	public static final int TYPE_CONTACT = 0;
	public static final int TYPE_MUSIC = 1;
	public static final int TYPE_APP = 2;

	private Context mContext;
	private List<VCContact> mItems = new ArrayList<VCContact>();
	private int mType;

	public NBestPhotoListAdapter(Context c, int type) {
		mContext = c;
		mType = type;
	}

	/**
	 * 增加元件至 List 中。
	 * @param contact 欲增加的 Contact。
	 */
	public void addItem(VCContact contact) {
		mItems.add(contact);
	}

	public int getCount() {
		return mItems.size();
	}

	public VCContact getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		VCContact contact = mItems.get(position);
		Drawable draw = null;
		String text = null;
		StringBuffer subText = new StringBuffer();

		if (mType == TYPE_CONTACT) {
			Bitmap bm;
			Uri uri;

			// Sorting first means the label kept for each type comes from whichever number
			// VCContact's comparator puts first, with primary numbers ahead of the rest.
			contact.sortPhoneNumber();
			int homeCount = 0, workCount = 0, mobileCount = 0, otherCount = 0;
			for (int i = 0; i < contact.getPhoneCount(); i++) {
				VCPhoneNumber phone = contact.getPhone(i);
				// For types mobile, mobile, work, the second mobile is skipped, so the subtitle is
				// the mobile label, then ". ", then the work label; types outside the four cases
				// are never skipped.
				boolean skip = false;

				// Only the first number of each phone type is listed
				switch (phone.getType()) {
				case PhoneType.PT_HOME:
					homeCount++;
					if (homeCount > 1)
						skip = true;
					break;
				case PhoneType.PT_WORK:
					workCount++;
					if (workCount > 1)
						skip = true;
					break;
				case PhoneType.PT_MOBILE:
					mobileCount++;
					if (mobileCount > 1)
						skip = true;
					break;
				case PhoneType.PT_OTHER:
					otherCount++;
					if (otherCount > 1)
						skip = true;
					break;
				}

				if (skip)
					continue;
				// Index 0 is never skipped because its type count is only 1 at that point, so the
				// subtitle never starts with a separator.
				if (i == 0)
					subText.append(phone.getTypeText());
				else
					subText.append(String.format(". %s", phone.getTypeText()));
			}

			uri = ContentUris.withAppendedId(ContactMgr.getPeopleContentUri(), contact.getDatabaseID());
			bm = ContactMgr.loadContactPhoto(mContext, uri, R.drawable.contact_no_photo, null);
			draw = new BitmapDrawable(bm);
			text = contact.getName();
		} else if (mType == TYPE_MUSIC) {
			VCStaticIni ini;
			int resource = 0;

			ini = VCStaticIni.getInstance(mContext);
			// For music entries this field holds the object kind; anything other than album,
			// artist or playlist is shown as a song.
			switch (contact.getRequestPhoneType()) {
			case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
				subText.append(ini.getString("VCSetting", "IDS_ALBUMS", ""));
				resource = R.drawable.music_album;
				break;
			case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
				subText.append(ini.getString("VCSetting", "IDS_ARTISTS", ""));
				resource = R.drawable.music_artist;
				break;
			case DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST:
				subText.append(ini.getString("VCSetting", "IDS_PLAYLIST", ""));
				resource = R.drawable.music_playlist;
				break;
			default:
				subText.append(ini.getString("VCSetting", "IDS_SONGS", ""));
				resource = R.drawable.music_music;
				break;
			}
			draw = mContext.getResources().getDrawable(resource);
			text = contact.getName();
		} else if (mType == TYPE_APP) {
			PackageManager pm = mContext.getPackageManager();
			String packageName, className, app_name = contact.getName();
			int start = 3, offset = 0;

			// The first three chars hold the lengths of the label, package and class parts that follow
			text = app_name.substring(start, start + app_name.charAt(offset));
			// Example: if the first three chars have code values 3, 7 and 4, the label is chars 3
			// to 5, the package is chars 6 to 12, and the class is chars 13 to 16.
			start += app_name.charAt(offset);
			offset++;
			packageName = app_name.substring(start, start + app_name.charAt(offset));
			start += app_name.charAt(offset);
			offset++;
			className = app_name.substring(start, start + app_name.charAt(offset));
			ComponentName cName = new ComponentName(packageName, className);
			try {
				// If the lookup throws, draw stays null and the row keeps the layout's own image.
				draw = pm.getActivityIcon(cName);
			} catch (Exception e) {
			}
		}

		// The position is passed as the order, so rows are numbered from 1; every row gets phone
		// id -1.
		return new NBestPhotoView(mContext, position, -1, text, subText.toString(), draw);
	}
}
