/*
 * Supplies contacts to a list widget, either added one at a time or taken over as a whole caller's
 * list, and renders each one as a FindContactView with no photo.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class FindContactListAdapter extends BaseAdapter {

  private List<VCContact> mItems = new ArrayList<VCContact>();;
  private Context         mContext;
  /**
   * Every row reports itself as selectable.
   */
  public boolean isSelectable(int position) {
        return true;
    } 

  public FindContactListAdapter(Context c) {
    mContext = c;
  }

  public void addItem(VCContact item) {
    mItems.add(item);
  }
  
  /**
   * Stores the caller's list object itself rather than a copy, so later changes to that list, and
   * later addItem calls, act on the same list.
   */
  public void setList(List<VCContact> list) {
    mItems = list;   
  }  

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public VCContact getItem(int position) {
    return mItems.get(position);    
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    VCContact item = mItems.get(position);
    return new FindContactView(mContext, item, null);
  }

  
}
