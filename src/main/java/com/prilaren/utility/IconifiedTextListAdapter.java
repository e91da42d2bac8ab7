/*
 * Backs a ListView with IconifiedText rows. setListItems keeps the caller's list itself rather
 * than a copy, and getView draws each row as one TextView with the row's icon on its left. After
 * setListItems the caller must call notifyDataSetChanged, while setIcon does that itself.
 */
package com.prilaren.utility;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * IconifiedTextListAdapter adapts a list of IconifiedText items for a ListView.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
	private Context m_oContext = null;
	private List<IconifiedText> m_listItems = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context)
	{
		m_oContext = context;
	}

	public void setListItems(List<IconifiedText> items)
	{
		m_listItems = items;
	}

	/*
	 * Replaces the icon of the item at pos and redraws the list
	 */
	public void setIcon(android.graphics.drawable.Drawable icon, int pos)
	{
		m_listItems.get(pos).setIcon(icon);
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return m_listItems.size();
	}

	public Object getItem(int position)
	{
		return m_listItems.get(position);
	}

	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift whenever the list is replaced.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		IconifiedText it = m_listItems.get(position);
		// A recycled view is reused only when it is a TextView, so every row stays a plain
		// TextView.
		TextView v = (convertView instanceof TextView) ? (TextView) convertView : new TextView(m_oContext);
		v.setText(it.getText());
		v.setCompoundDrawablesWithIntrinsicBounds(it.getIcon(), null, null, null);
		return v;
	}
}
