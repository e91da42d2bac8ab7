package com.prilaren.utility;

import android.graphics.drawable.Drawable;

/**
 * IconifiedText is one row of an IconifiedTextListAdapter: a text and the icon drawn beside it.
 */
public class IconifiedText {
	private String m_strText = "";
	private Drawable m_oIcon = null;

	public IconifiedText(String text, Drawable icon)
	{
		m_strText = text;
		m_oIcon = icon;
	}

	public String getText()
	{
		return m_strText;
	}

	public Drawable getIcon()
	{
		return m_oIcon;
	}

	public void setIcon(Drawable icon)
	{
		m_oIcon = icon;
	}
}
