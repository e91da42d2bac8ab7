package com.prilaren.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdvIconTxtListAdapter extends BaseAdapter {

	// ***********************************************************************
	// Constants
	// ***********************************************************************
	/*
	 * Default values
	 */
	public final static int AITLADAPT_LAYOUT_DEFAULT = 0;
	public final static int AITLADAPT_LAYOUT_ICON_RIGHT = 1;
	public final static int AITLADAPT_LAYOUT_TITLE_BOTTOM = 2;
	public final static int AITLADAPT_FONT_SIZE_DEFAULT = 0;
	public final static int AITLADAPT_COLOR_DEFAULT = 0;
	
	private static final int AITLADAPT_FONT_SIZE_DEFAULT_TIT = 20;
	private static final int AITLADAPT_FONT_SIZE_DEFAULT_INFO = 12;
	
	/*
	 * Resource ID(s)
	 */
	private static final int AITLADAPT_ID_ICON = 1;
	private static final int AITLADAPT_ID_INFO = 12;
	private static final int AITLADAPT_ID_TIT = 11;
	private static final int AITLADAPT_ID_LABELS = 10;
	
	// ***********************************************************************
	// Data structure
	// ***********************************************************************
	/**
	 * Class represents the information of item
	 */
	public class ItemInfo {
		long m_lId;
		Drawable m_oIcon;
		String m_szTit;
		String m_szInfo;
		protected int m_iSize_Tit;
		protected int m_iSize_Info;
		protected int m_iColo_Tit;
		protected int m_iColo_Info;
		
		public ItemInfo() {
			this.m_lId = -1;
			this.m_oIcon = null;
			this.m_szTit = null;
			this.m_szInfo = null;
			
			this.m_iSize_Tit = AITLADAPT_FONT_SIZE_DEFAULT_TIT;
			this.m_iSize_Info = AITLADAPT_FONT_SIZE_DEFAULT_INFO;
			this.m_iColo_Tit = AITLADAPT_COLOR_DEFAULT;
			this.m_iColo_Info = AITLADAPT_COLOR_DEFAULT;
		}
		
		@Override
		public boolean equals(Object o) {
			return (o == null) ? false : this.m_lId == ((ItemInfo) o).m_lId;
		}
		
	}
	
	// ***********************************************************************
	// Member Data
	// ***********************************************************************
	private ArrayList<ItemInfo> m_oItems = new ArrayList<ItemInfo>();
	private Context m_oContext = null;
	
	/* Styles */
	private int m_iLayout = AITLADAPT_LAYOUT_DEFAULT;
	private int m_iSize_Tit = AITLADAPT_FONT_SIZE_DEFAULT_TIT;
	private int m_iSize_Info = AITLADAPT_FONT_SIZE_DEFAULT_INFO;
	private int m_iColo_Tit = AITLADAPT_COLOR_DEFAULT;
	private int m_iColo_Info = AITLADAPT_COLOR_DEFAULT;
	
	private boolean m_bRefreshUI = false; /* Refresh UI only after some customization is applied */
	
	// ***********************************************************************
	// Methods
	// ***********************************************************************
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public AdvIconTxtListAdapter(Context context)
	{
		super();
		this.m_oContext = context;
	}
	public AdvIconTxtListAdapter(Context context, int layout, int size_tit, int size_info, int clr_tit, int clr_info)
	{
		super();
		this.m_oContext = context;
		this.m_iLayout = layout;
		this.m_iSize_Tit = size_tit;
		this.m_iSize_Info = size_info;
		this.m_iColo_Tit = clr_tit;
		this.m_iColo_Info = clr_info;
	}
	public int AddItem(long id, String text, String info, Drawable icon)
	{
		int retCnt = -1;
		ItemInfo i = new ItemInfo();
		i.m_iSize_Tit = this.m_iSize_Tit;
		i.m_iColo_Tit = this.m_iColo_Tit;
		i.m_iSize_Info = this.m_iSize_Info;
		i.m_iColo_Info = this.m_iColo_Info;
		i.m_lId = id;
		i.m_szTit = text;
		i.m_szInfo = info;
		i.m_oIcon = icon;
		if (m_oItems.add(i))
		{
			retCnt = m_oItems.size();
			this.m_bRefreshUI = true; /* Set a flag for future refresh */
		}
		return retCnt;
	}
	public void RefreshUI()
	{
		if (m_bRefreshUI){
			/* Refresh for data-changed and size-changed event */
			notifyDataSetChanged();
		}
		m_bRefreshUI = false;
	}
	public void RemoveAll()
	{
		if (m_oItems.size() > 0) {
			// Remove all data and notify set data changed if needed 
			m_oItems.clear();
			notifyDataSetChanged();
		}
	}
	public int RemoveItem(int position)
	{
		int retCnt = -1;
		try
		{
			m_oItems.remove(position);
			retCnt = 0;
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.w("[RemoveItem] Invalid index: %d out of range 0 to %d", e, position, m_oItems.size());
		}
		if (retCnt >= 0)
		{
			retCnt = m_oItems.size();
			this.m_bRefreshUI = true; /* Set a flag for future refresh */
		}
		return retCnt;
	}
	public int RemoveItemById(long id)
	{
		int retCnt = -1;
		ItemInfo i = new ItemInfo();
		i.m_lId = id;
		if (m_oItems.remove(i))
		{
			retCnt = m_oItems.size();
			this.m_bRefreshUI = true; /* Set a flag for future refresh */
		}
		return retCnt;
	}
	public boolean SetItemIcon(int position, Drawable icon)
	{
		boolean retCode = false;
		ItemInfo i = (ItemInfo) this.getItem(position);
		if (i != null)
		{
			/* Set the icon; it is shown on the next refresh */
			i.m_oIcon = icon;
			this.m_bRefreshUI = true; /* Set a flag for future refresh */
			retCode = true;
		}
		return retCode;
	}
	public boolean SetItemText(int position, boolean firstVisibleLine, String text)
	{
		boolean retCode = false;
		ItemInfo i = (ItemInfo) this.getItem(position);
		if (i != null)
		{
			/* Set the text; it is shown on the next refresh */
			if (firstVisibleLine){
				i.m_szTit = text;
			}else{
				i.m_szInfo = text;
			}
			this.m_bRefreshUI = true; /* Set a flag for future refresh */
			retCode = true;
		}
		return retCode;
	}
	public boolean SetItemTextColor(int position, boolean firstVisibleLine, int color)
	{
		boolean retCode = false;
		ItemInfo i = (ItemInfo) this.getItem(position);
		if (i != null)
		{
			/* Set the text color; it is shown on the next refresh */
			if (firstVisibleLine){
				i.m_iColo_Tit = color;
			}else{
				i.m_iColo_Info = color;
			}
			this.m_bRefreshUI = true; /* Set a flag for future refresh */
			retCode = true;
		}
		return retCode;
	}
	public boolean SetItemTextSize(int position, boolean firstVisibleLine, int size)
	{
		boolean retCode = false;
		ItemInfo i = (ItemInfo) this.getItem(position);
		if (i != null)
		{
			/* Set the text size; it is shown on the next refresh */
			if (firstVisibleLine){
				i.m_iSize_Tit = size;
			}else{
				i.m_iSize_Info = size;
			}
			this.m_bRefreshUI = true; /* Set a flag for future refresh */
			retCode = true;
		}
		return retCode;
	}
	private float GetTxtSize(ItemInfo item, boolean isTit)
	{
		float sz = 0;
		if (item != null){
			int iSize = isTit ? item.m_iSize_Tit : item.m_iSize_Info;
			if (iSize < 0)
			{
				/* A negative size means autoresizing to match icon's height; of course, icon is also needed */
				if (item.m_oIcon != null)
					sz = item.m_oIcon.getMinimumHeight();
				else
					sz = 12 + ((isTit)?2:0);
			}
			else
			{
				sz = iSize;
			}
		}
		return sz;
	}
	
    /** Return the number of items in the list */
	@Override
	public int getCount() {
		return m_oItems.size();
	}

    /** Return the associated item in the position in the list */
	@Override
	public Object getItem(int position) {
		if (position >= 0 && position < m_oItems.size())
			return m_oItems.get(position);
		/** or else return null */
		Log.w("[getItem] index: %d out of range 0 to %d", position, m_oItems.size());
		return null;
	}

    /** Return the id of the associated item in the position in the list */
	@Override
	public long getItemId(int position) {
		ItemInfo i = (ItemInfo) this.getItem(position);
		return (i != null) ? i.m_lId : Long.MIN_VALUE;
	}

    /** Return an instance (ViewGroup) that renders for display the specified position in the list */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemInfo i = (ItemInfo) this.getItem(position);
		
		LinearLayout container = null;
		LinearLayout labels = null;
		ImageView icon = null;
		TextView tit = null;
		TextView info = null;
		
		if (convertView == null)
		{
			/* Initialized the layout */
			container = new LinearLayout(m_oContext);
			labels = new LinearLayout(m_oContext);
			
			/* Icon view */
			icon = new ImageView(m_oContext);
			icon.setId(AITLADAPT_ID_ICON);
			icon.setPadding(3, 0, 5, 0);

			/* Title view */
			tit = new TextView(m_oContext);
			tit.setId(AITLADAPT_ID_TIT);
			tit.setTextSize(21);
			tit.setTextAppearance(m_oContext,
					android.R.style.TextAppearance_Large);
			tit.setTag(tit.getTextColors()); /* default colour, for an item without its own */

			info = new TextView(m_oContext);
			info.setId(AITLADAPT_ID_INFO);
			info.setTag(info.getTextColors());
			
			/* Layout */
			labels.setId(AITLADAPT_ID_LABELS);
			labels.setOrientation(LinearLayout.VERTICAL);
			
			// Define the Layout Params for TEXT(away from Icon)
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; // (3 | 16) = 19
			if ((m_iLayout & AITLADAPT_LAYOUT_TITLE_BOTTOM) > 0){
				labels.addView(info, params);
				labels.addView(tit, params);
			}else{
				labels.addView(tit, params);
				labels.addView(info, params);
			}

			// Parent layout for icon and text label
			container.setOrientation(LinearLayout.HORIZONTAL);
			
			// Add text and icon
			if ((m_iLayout & AITLADAPT_LAYOUT_ICON_RIGHT) > 0)
			{
				// Add the text texts to the left of the image
				container.addView(labels, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				/* Add the image to the layout with center-align */
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL; // (1 | 16) = 17
				container.addView(icon, p);
			}
			else
			{
				// Add the image to the layout with center-align
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL; // (1 | 16) = 17
				container.addView(icon, p);
				
				// Add the text to the right of the image
				container.addView(labels, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}

		}
		else
		{
			/* Reuse the recycled view */
			container = (LinearLayout) convertView;
			labels = (LinearLayout) container.findViewById(AITLADAPT_ID_LABELS);
			icon = (ImageView) container.findViewById(AITLADAPT_ID_ICON);
			tit = (TextView) labels.findViewById(AITLADAPT_ID_TIT);
			info = (TextView) labels.findViewById(AITLADAPT_ID_INFO);
		}

		/* Set values */
		if (i.m_oIcon != null){
			icon.setImageDrawable(i.m_oIcon);
			/* Layout the icon view only if a non-null icon data is populated, or else hide the view */
			icon.setVisibility(View.VISIBLE);
		}else{
			icon.setVisibility(View.GONE);
		}
		if (i.m_szTit != null){
			tit.setText(i.m_szTit);
			tit.setMaxLines(1);
			tit.setTextSize(GetTxtSize(i, true));
			if (i.m_iColo_Tit != 0){
				tit.setTextColor(i.m_iColo_Tit);
			}else{
				tit.setTextColor((ColorStateList) tit.getTag());
			}
			/* Layout the title view only if a non-null title text data is populated, or else hide the view */
			tit.setVisibility(View.VISIBLE);
		}else{
			tit.setVisibility(View.GONE);
		}
		if (i.m_szInfo != null){
			info.setText(i.m_szInfo);
			info.setTextSize(GetTxtSize(i, false));
			if (i.m_iColo_Info != 0){
				info.setTextColor(i.m_iColo_Info);
			}else{
				info.setTextColor((ColorStateList) info.getTag());
			}
			/* Layout the info view only if a non-null info text data is populated, or else hide the view */
			info.setVisibility(View.VISIBLE);
		}else{
			info.setVisibility(View.GONE);
		}

		return container;
	}
}
