/*
 * Backs a list widget with an in-memory list of phone numbers that callers fill through addItem.
 * Each row is a new MPhoneView built from the item at that position, and each row id is the
 * position itself.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 顯示多個電話號碼的 List。
 */
public class MultiPhoneAdapter extends BaseAdapter
{
	private Context mContext;
	private List<VCPhoneNumber> mItems = new ArrayList<VCPhoneNumber>();

	public MultiPhoneAdapter(Context c) {
		mContext = c;
	}

	/**
	 * 增加元件至 List 中。
	 * @param phone 欲增加的 Phone。
	 */
	public void addItem(VCPhoneNumber phone) {
		// Duplicates are kept, and items appear in the order they were added.
		mItems.add(phone);
	}

	public int getCount() {
		return mItems.size();
	}

	public VCPhoneNumber getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		VCPhoneNumber phone = mItems.get(position);

		return new MPhoneView(mContext, phone);
	}
}
