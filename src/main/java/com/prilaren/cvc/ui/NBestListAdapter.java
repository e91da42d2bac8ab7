/*
 * Supplies ranked contacts to a list widget. Contacts are appended in order through addItem, and
 * each row is an NBestView numbered from the row's position.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 顯示名片為 NBest 的 List。
 */
public class NBestListAdapter extends BaseAdapter {
	private Context mContext;
	private List<VCContact> mItems = new ArrayList<VCContact>();

	public NBestListAdapter(Context c) {
		mContext = c;
	}

	/**
	 * 增加元件至 List 中。
	 * @param contact 欲增加的名片。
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

		// Passing the position lets NBestView prefix the name with position + 1, so the first row
		// reads "1. name".
		return new NBestView(mContext, contact, position);
	}
}
