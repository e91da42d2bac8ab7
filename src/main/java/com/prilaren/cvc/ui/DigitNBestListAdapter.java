/*
 * Holds phone-number candidates in the order they were added and feeds them to a list widget as
 * numbered rows.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class DigitNBestListAdapter extends BaseAdapter {

  private List<VCPhoneNumber> mItems = new ArrayList<VCPhoneNumber>();
  private Context mContext = null;

  public DigitNBestListAdapter(Context context) {
    mContext = context;
  }

  public void addItem(VCPhoneNumber item) {
    mItems.add(item);
  }

  public int getCount() {
    return mItems.size();
  }

  public VCPhoneNumber getItem(int i) {
    return mItems.get(i);
  }

  public long getItemId(int i) {
    return i;
  }

  /**
   * Builds a new DigitNBestView on each call from the item's number and position, without reusing
   * convertView; position 0 is shown as "1. ".
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    VCPhoneNumber item = mItems.get(position);    
    return new DigitNBestView(mContext, item.getNumber(), position);
  }
  
}
