package com.prilaren.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class TextEnabledAdapter extends BaseAdapter 
{
    private ArrayList<String> 	mItems = new ArrayList<String>();
    private int[] mIds = new int[0];
    private LayoutInflater mInflater;
    private OnSetEnabledListener mOnSetEnabledListener;
    
    public interface OnSetEnabledListener
    {
        boolean onSetTextEnabledAdapterState(int position, int item_id);
    }

    public void addItem(final String item, final int id) 
    {
    	mItems.add(item);
    	
    	// NOTE: Extend when list is too long
		if (mIds.length <= mItems.size())
		{
			final int[] newArray = new int[mItems.size() + 16];
			Arrays.fill(newArray, -1);
			System.arraycopy(mIds, 0, newArray, 0, Math.min(mIds.length, newArray.length));
			mIds = newArray;
		}
		mIds[mItems.size() - 1] = id;		
    }

    public void addItem(final String item) 
    { 
    	addItem(item, -1); 
    }

    /**
     * Construct the adapter. 
     * This adapter display {@link View} from {@link LayoutInflater#inflate(int, ViewGroup, boolean)} ({@link android.R.layout.simple_list_item_1}).
     * The content of {@link TextView}(s) can be empty</br>
     * In other case, you should do {@link #setListItems}
     * @param context for {@link LayoutInflater}
     * @param listener {@link TextEnabledAdapter.OnSetEnabledListener}
     */
    public TextEnabledAdapter(Context context, OnSetEnabledListener listener) 
    {
    	super();
    	mIds = new int[0];
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mOnSetEnabledListener = listener;
    }

    /**
     * BaseAdapter I/F
     */
    @Override
    public int getCount() 
    { 
    	return mItems.size(); 
    }
    
    /**
     * BaseAdapter I/F
     */
    @Override
    public Object getItem(int position) 
    { 
    	return mItems.get(position); 
    }
    
    /**
     * BaseAdapter I/F
     * @return id specified by {@link #addItem(String, int)} or {@link #setListItems(String[], int[])},
     * otherwise position number
     */
    @Override
    public long getItemId(int position) 
    {
    	if (position < 0 || position >= mIds.length || mIds[position] < 0)
    		return position;
    	return mIds[position];
    }

    /**
     * BaseAdapter I/F
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	TextView tv;
        if (convertView == null) 
        {
            tv = (TextView)mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        } 
        else 
        {
        	tv = (TextView)convertView;
        }
        tv.setText(mItems.get(position));
        tv.setEnabled(mOnSetEnabledListener.onSetTextEnabledAdapterState(position, mIds[position] >= 0 ? mIds[position] : position));
        return tv;
    }
    
    /**
     * Set the items to s.
     * When argument is null, the adapter would keep using the previous array.
     * Otherwise its inner array will be changed with it.
     * @param s items
     */
    public void setListItems(final String[] s)
    {
    	setListItems(s, null);
    }

    /**
     * Set the items to s.
     * When argument (s) is null, the adapter would keep using the previous array.
     * Otherwise its inner array will be changed with it.
     * @param s items
     * @param i item identifiers
     */
    public void setListItems(final String[] s, final int[] i)
    {
        if (s != null)
        {
            int[] ids = null;
            if (i == null)
            {	// initialize array
        		ids = new int[s.length];
        		Arrays.fill(ids, -1);
            }
            else if (i.length != s.length)
            {	// fit array to item count
        		ids = new int[s.length];
        		Arrays.fill(ids, -1);
        		System.arraycopy(i, 0, ids, 0, Math.min(i.length, ids.length));
            }
            else
            	ids = i;

            mItems.clear();
            mItems.addAll(Arrays.asList(s));
            mIds = ids;
        }
    }
}
