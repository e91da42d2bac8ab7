/*
 * Adapts a list of DBObjectInfo records to a list view. Each row is a ChkTxtListTwoLineView
 * showing a check-box image, the command text, a voice-tag icon when the item is trained, and a
 * second line for music artist, album and song items. An item counts as readable when the supplied
 * OnDetermineTextReadable accepts its command, or else when it is trained. Readability decides
 * whether its check box is enabled and whether it may be checked. Row views call back into this
 * adapter through ItmChkBoxStatus to ask for check state. Each mutator that changes an item calls
 * notifyDataSetChanged so visible rows redraw.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.VocabSetting.VocabSetting.OnDetermineTextReadable;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.utility.ChkTxtListTwoLineView.OnItmChkBoxClickListener;

import java.util.ArrayList;

public class DBObjListAdapter extends BaseAdapter implements
		ChkTxtListTwoLineView.ItmChkBoxStatus {
	private Context m_oContext = null;
	private OnDetermineTextReadable m_oTxtChk = null;
	/**
	 * setListItems replaces this with the caller's own list object, so later edits to that list
	 * show up here on the next redraw.
	 */
	private ArrayList<DBObjectInfo> m_oItems = new ArrayList<DBObjectInfo>();
	private OnItmChkBoxClickListener m_oItmChkBoxClick = null;

	public DBObjListAdapter(Context context, OnDetermineTextReadable chkTxt,
			OnItmChkBoxClickListener itmChkBoxClick) {
		m_oContext = context;
		m_oTxtChk = chkTxt;
		m_oItmChkBoxClick = itmChkBoxClick;
	}

	/**
	 * Returns null when there is no extra info or the type is not a music type. The cast of
	 * extraInfo follows objectType, so the two must agree. For example, an artist with 3 albums
	 * yields "3" followed by the IDS_NUM_ALBUM string.
	 */
	private String getExtraMusicInfo(DBObjectInfo objInfo) {
		String viewInfo = null;

		if (objInfo.extraInfo == null)
			return null;

		Log.d("[getExtraMusicInfo] extra=%s", objInfo.extraInfo.toString());
		switch (objInfo.objectType) {
		case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
			viewInfo = ((DBObjectInfo.ArtistInfo) objInfo.extraInfo).numOfAlbums
					+ VocabSetting.getStringFromStaticIni("IDS_NUM_ALBUM");
			break;
		case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
			DBObjectInfo.AlbumInfo albumInfo = (DBObjectInfo.AlbumInfo) objInfo.extraInfo;

			viewInfo = albumInfo.artistName + ", " + albumInfo.numOfSongs
					+ VocabSetting.getStringFromStaticIni("IDS_NUM_SONG");
			break;
		case DatabaseMgr.DB_OBJ_MUSIC:
			viewInfo = ((DBObjectInfo.MusicInfo) objInfo.extraInfo).artist;
			break;
		}

		return viewInfo;
	}

	/**
	 * An out-of-range position gives false, because getItem logs the miss and returns null.
	 */
	private boolean isItemReadable(int position) {
		boolean r = false;
		DBObjectInfo objInfo = getItem(position);
		if (objInfo != null) {
			r = m_oTxtChk.OnCheckTxtReadable(objInfo.command);
			if (!r)
				r = objInfo.trained;
		}
		return r;
	}

	/**
	 * Only childPos is used as the list index; parent and groupPos are ignored, and there is no
	 * bounds check here, unlike getItem.
	 */
	public boolean IsItmChkBoxChecked(View parent, int groupPos, int childPos) {
		return m_oItems.get(childPos).selected;
	}

	public boolean IsItmChkBoxEnable(View parent, int groupPos, int childPos) {
		return isItemReadable(childPos);
	}

	public int addItem(DBObjectInfo objInfo) {
		// The size is taken before the add, so the returned value is the new item's index; for
		// example, adding to a 4-item list returns 4.
		int posIdx = m_oItems.size();
		if (m_oItems.add(objInfo))
			notifyDataSetChanged();		
		return posIdx;
	}

	public boolean getCheckable(int position) {
		return isItemReadable(position);
	}

	public boolean getChecked(int position) {
		return m_oItems.get(position).selected;
	}

	public int getCount() {
		return m_oItems.size();
	}

	public DBObjectInfo getItem(int position) {
		DBObjectInfo objInfo = null;
		if (position >= 0 && position < m_oItems.size())
			objInfo = m_oItems.get(position);
		else {
			Log.w("[getItem] Error: %d is out of bound 0 to %d", position,
					m_oItems.size());
		}
		return objInfo;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean getTrained(int position) {
		return m_oItems.get(position).trained;
	}

	/**
	 * Listeners and the status callback are attached only when a new row is created. Recycled rows
	 * already carry them, but their item index must be reset every time because the position
	 * changes.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ChkTxtListTwoLineView view = null;
		if (convertView == null) {
			view = new ChkTxtListTwoLineView(m_oContext);
			view.setParentView(parent);
			view.setOnItmChkBoxClickListener(m_oItmChkBoxClick);
			view.setItmChkBoxStatusAnswer(this);
		} else
			view = (ChkTxtListTwoLineView) convertView;
		view.setItemIndex(position);

		// Get the image view, text view and check box
		ImageView isCheckedView = view.getCheckBox();
		TextView commandView = view.getTextView();
		TextView numberView = view.getTextView2();
		ImageView voiceTagView = view.getImageView();

		// Fill data in place
		DBObjectInfo objInfo = m_oItems.get(position);
		// The check-box image reflects both readability and selection, so a disabled, unselected
		// row looks different from an enabled one.
		isCheckedView.setImageDrawable(view.getCheckBoxAppearance(
				isItemReadable(position), objInfo.selected));
		commandView.setText(objInfo.command);
		commandView.setHorizontalFadingEdgeEnabled(true);
		voiceTagView.setVisibility((objInfo.trained) ? View.VISIBLE : View.GONE);
		String extraInfo = null;
		switch (objInfo.objectType) {
		case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
		case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
		case DatabaseMgr.DB_OBJ_MUSIC:
			extraInfo = getExtraMusicInfo(objInfo);
			if (extraInfo != null) {
				numberView.setText(extraInfo);
			} else {
				// Clearing the text keeps a recycled row from showing the previous item's second
				// line.
				numberView.setText("");
			}
			numberView.setVisibility(View.VISIBLE);
			view.setPadding(0, 5, 0, 5);
			break;
		default:
			numberView.setVisibility(View.GONE);
			// Non-music rows hide the second line and use larger vertical padding in its place.
			view.setPadding(0, 12, 0, 13);
			break;
		}
		return view;
	}

	/**
	 * The item always ends with selected equal to checkable. It notifies when readability differs
	 * from checkable or when selected actually changes. A bad position throws from m_oItems.get
	 * rather than being caught by the null check.
	 */
	public void setCheckableEx(boolean checkable, int position) {
		DBObjectInfo objInfo = m_oItems.get(position);
		boolean bNotify = false;
		if (objInfo == null)
			return;
		if (isItemReadable(position) != checkable) {
			objInfo.selected = checkable;
			bNotify = true;
		} else if (objInfo.selected != checkable) {
			objInfo.selected = checkable;
			bNotify = true;
		}
		if (bNotify)
			notifyDataSetChanged();
	}

	public void setChecked(boolean checked, int position) {
		DBObjectInfo objInfo = getItem(position);
		if (objInfo == null)
			return;
		// Only checking is gated. Unchecking always goes through, and the view is notified even
		// when the value does not change.
		if (checked && !isItemReadable(position) && !objInfo.trained)
			return;
		objInfo.selected = checked;
		notifyDataSetChanged();
	}

	public void setCheckedAll(boolean checked) {
		// Each setChecked call notifies separately, so a list of n items triggers n refreshes.
		for (int i = m_oItems.size() - 1; i >= 0; i--) 
			setChecked(checked, i);
	}

	public int setListItems(ArrayList<DBObjectInfo> arrayList) {
		// On null the current list is kept and -1 is returned; otherwise the new item count is
		// returned.
		if (arrayList == null) {
			Log.w("[setListItems] Error: List is null");
			return -1;
		}

		m_oItems = arrayList;
		int rCount = m_oItems.size();
		notifyDataSetChanged();

		return rCount;
	}

	/**
	 * Forwards to the static setter on ChkTxtListTwoLineView, not to any one adapter instance.
	 */
	public static boolean setCheckBoxDrawable(Drawable[] items) {
		return ChkTxtListTwoLineView.setCheckBoxDrawable(items);
	}

	public static void setVoiceTagDrawable(Drawable d) {
		ChkTxtListTwoLineView.setVoiceTagDrawable(d);
	}

	public void setTrained(boolean trained, int position) {
		DBObjectInfo objInfo = getItem(position);
		if (objInfo != null) {
			// Setting trained also makes the item readable and shows its voice-tag icon on the
			// next redraw.
			objInfo.trained = trained;
			notifyDataSetChanged();
		}
	}
}
