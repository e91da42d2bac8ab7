package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * AdvIconifiedTextListAdapter provides, including rendering from icon data and text content, 
 * indexed-icon state management and height-adjusted layout of desired indexed-icon, 
 * adaptation for a ListView control.
 *
 */
public class AdvIconifiedTextListAdapter extends IconifiedTextListAdapter {

	// ***********************************************************************
	// Member Data
	// ***********************************************************************
	/*
	 * Context
	 */
	private Context m_oContext = null;

	/*
	 * Indexed object if existed
	 */
	private static Drawable m_oIcon_Idx = null; // Indexed-icon
	private int m_iIdx = -1; // -1: No item associated
	
	// ***********************************************************************
	// Methods
	// ***********************************************************************
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public AdvIconifiedTextListAdapter(Context context)
	{
		super(context);
		this.m_oContext = context;
	}
	/* 
	 * Locks the index icon for future use; nevertheless, passing a null value would disable the  
	 * icon index usage
	 */
	public static void setIndexedIcon(Drawable d)
	{
		 m_oIcon_Idx = d;
	}
	/*
	 * Returns the index of item with which user focused last
	 * [Return Value] Index of item with which user focused last
	 */
	public int getIndexedItm()
	{
		return this.m_iIdx;
	}
	/*
	 * Reset the index of object with which user focused last
	 * [Return Value] The former index of the indexed item; -1: nothing indexed previously
	 */
	public int cleanIndexedItm(boolean dataNotifyChanged)
	{
		return this.setIndexedItm(-1, dataNotifyChanged);
	}

	/*
	 * Moves the indexing position to the desired object with which user focused last
	 * [Return Value] The former index of the indexed item; -1: nothing indexed previously
	 */
	public int setIndexedItm(int idx, boolean dataNotifyChanged)
	{
		int formerIdx = this.m_iIdx;
		this.m_iIdx = idx;
		/* Notify to reflect ui changes from new indexing position */
		if (dataNotifyChanged) this.notifyDataSetChanged();
		return formerIdx;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.prilaren.utility.IconifiedTextListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		IconifiedText it = (IconifiedText) getItem(position);
		
		LinearLayout container = null;
		ImageView svStar = null;
			TextView desc = null;
		ImageView svRightIcon = null;
		
		if (convertView == null) // No view has been created
		{
			/* Initiation of parent and children layout for achieving view-holding */
			container = new LinearLayout(m_oContext); // The layout container

			/* Layout */
			container.setOrientation(LinearLayout.HORIZONTAL); /* overall layout is horizontal */
			container.setPadding(3, 0, 5, 0);
			container.setGravity(Gravity.CENTER_VERTICAL); /* center-vertical */
			
				/* Star Icon */
				svStar = new ImageView(m_oContext);
				svStar.setId(android.R.id.icon1);
				
				/* Name label */
			desc = new TextView(m_oContext);
				desc.setId(android.R.id.text1);
				desc.setTextAppearance(m_oContext, android.R.style.TextAppearance_Large);
				desc.setTextSize(21);
				desc.setPadding(0, 12, 0, 12);
				
				/* Right-hand icon */
				svRightIcon = new ImageView(m_oContext);
				svRightIcon.setId(android.R.id.icon2);
			
			// Define the Layout Params(for Star Icon)
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(m_oIcon_Idx != null) ? m_oIcon_Idx.getMinimumWidth() : LinearLayout.LayoutParams.WRAP_CONTENT, 
					(m_oIcon_Idx != null) ? m_oIcon_Idx.getMinimumHeight() : LinearLayout.LayoutParams.WRAP_CONTENT					
				);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL; // (1 | 16) = 17
			
			// Add texts and symbols to the layout
			container.addView(svStar, params);
			container.addView(desc, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			// Define the Layout Params(for the right-hand icon)
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					(m_oIcon_Idx != null) ? m_oIcon_Idx.getMinimumWidth() : LinearLayout.LayoutParams.WRAP_CONTENT, 
					(m_oIcon_Idx != null) ? m_oIcon_Idx.getMinimumHeight() : LinearLayout.LayoutParams.WRAP_CONTENT					
				);
			params2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL; // (1 | 16) = 17
			container.addView(svRightIcon, params2);
		}
		else
		{
			/* Reuse the recycled view */
			container = (LinearLayout) convertView;
			svStar = (ImageView) container.findViewById(android.R.id.icon1); /* first icon */
			desc = (TextView) container.findViewById(android.R.id.text1); /* txt content */
			svRightIcon = (ImageView) container.findViewById(android.R.id.icon2); /* second icon */
		}

		/* Set values */
		Drawable icon_s = null;
		String text = null;
		
		/* -1- star icon; shown only on the indexed item */
		if (m_oIcon_Idx != null && m_iIdx == position) {
			icon_s = this.m_oIcon_Idx;
		}
		svStar.setImageDrawable(icon_s);
		/* -2- A name-labeled item */
		if (it != null && it.getText() != null) {
			text = it.getText();
		} else {
			text = "";
		}
		desc.setText(text);
		/* -3- right-hand icon */
		icon_s = null;
		if (it != null && it.getIcon() != null){
			icon_s = it.getIcon();
		}
		svRightIcon.setImageDrawable(icon_s);

		return container;
	}

}
