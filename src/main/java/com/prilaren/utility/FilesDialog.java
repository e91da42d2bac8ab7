package com.prilaren.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * FilesDialog is a file chooser under one root folder: it lists the folders, the parent entry
 * and the supported files of the current folder, and shows the chosen name above the list. In
 * save mode the name can be typed; in open mode it is the file picked from the list. OK and
 * Cancel call the given listeners with BUTTON_POSITIVE and BUTTON_NEGATIVE.
 */
public class FilesDialog {
	private static final String PARENT = "..";
	private static final String FOLDER = "/";
	/**
	 * Icons by key: "/" for a folder, ".." for the parent entry, a file extension for its files.
	 */
	private static HashMap<String, Drawable> m_mapIcons = new HashMap<String, Drawable>();

	private Context m_oContext = null;
	private DialogInterface.OnClickListener m_oOkListener = null;
	private DialogInterface.OnClickListener m_oCancelListener = null;
	private DialogInterface.OnCancelListener m_oOnCancel = null;
	private String m_szTitle = null;
	private String m_szOk = null;
	private String m_szCancel = null;
	private int m_iIcon = 0;
	private int m_iTheme = 0;
	private String m_szRoot = null;
	private boolean m_bSave = false;
	private boolean m_bFolders = true;
	private String m_szPath = null;
	private String m_szName = null;
	private String[] m_szExts = new String[0];
	private EditText m_oEdit_Name = null;
	private IconifiedTextListAdapter m_listAdp_Files = null;

	/*
	 * Registers the icon of every key in exts (the array is read now, the caller may reuse it)
	 */
	public static void SetFilesIcon(String[] exts, Drawable icon)
	{
		for(int i = 0; i < exts.length; i++) {
			if(exts[i] != null)
				m_mapIcons.put(exts[i].toLowerCase(), icon);
		}
	}

	/*
	 * iconId and theme: 0 for none and the default; bSave: save mode, the name can be typed;
	 * bFolders: list the folders and the parent entry to move among them
	 */
	public FilesDialog(Window win, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener, DialogInterface.OnCancelListener onCancel,
			String title, String ok, String cancel, int iconId, int theme, String root,
			boolean bSave, boolean bFolders)
	{
		m_oContext = win.getContext();
		m_oOkListener = okListener;
		m_oCancelListener = cancelListener;
		m_oOnCancel = onCancel;
		m_szTitle = title;
		m_szOk = ok;
		m_szCancel = cancel;
		m_iIcon = iconId;
		m_iTheme = theme;
		m_szRoot = root;
		m_bSave = bSave;
		m_bFolders = bFolders;
		m_szPath = root;
	}

	public FilesDialog(Window win, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener, DialogInterface.OnCancelListener onCancel,
			String title, String ok, String cancel, int iconId, int theme, String root,
			boolean bSave, boolean bFolders, String fileName)
	{
		this(win, okListener, cancelListener, onCancel, title, ok, cancel, iconId, theme, root, bSave, bFolders);
		m_szName = fileName;
	}

	/*
	 * Extensions of the files listed, e.g. ".cvc"
	 */
	public void SetSupportFiles(String[] exts)
	{
		m_szExts = exts.clone();
	}

	/*
	 * A folder becomes the current folder; a file also becomes the chosen name
	 */
	public void setSelectedFilePath(String path)
	{
		final File file = new File(path);
		if(file.isDirectory()) {
			m_szPath = file.getPath();
		} else {
			m_szPath = file.getParent();
			m_szName = file.getName();
		}
	}

	/*
	 * The current folder joined with the chosen name; without a name, the folder when bFolder
	 * is true, otherwise null
	 */
	public String getSelectedFilePath(boolean bFolder)
	{
		final String name = (m_oEdit_Name != null) ? m_oEdit_Name.getText().toString().trim() : m_szName;
		if(name == null || name.length() == 0)
			return bFolder ? m_szPath : null;

		return new File(m_szPath, name).getPath();
	}

	/*
	 * Builds the chooser for the caller to show; throws when the root folder is missing
	 */
	public Dialog show() throws FileNotFoundException
	{
		if(!new File(m_szRoot).isDirectory())
			throw new FileNotFoundException(m_szRoot);
		if(m_szPath == null || !m_szPath.startsWith(m_szRoot) || !new File(m_szPath).isDirectory())
			m_szPath = m_szRoot;

		LinearLayout layout = new LinearLayout(m_oContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		m_oEdit_Name = new EditText(m_oContext);
		m_oEdit_Name.setSingleLine();
		m_oEdit_Name.setText(m_szName);
		if(!m_bSave) {
			m_oEdit_Name.setKeyListener(null);
			m_oEdit_Name.setFocusable(false);
		}
		layout.addView(m_oEdit_Name);

		ListView list = new ListView(m_oContext);
		m_listAdp_Files = new IconifiedTextListAdapter(m_oContext);
		list.setAdapter(m_listAdp_Files);
		list.setOnItemClickListener(ItemClickListener_Files);
		layout.addView(list, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		fillList();

		AlertDialog.Builder builder = new AlertDialog.Builder(m_oContext, m_iTheme);
		builder.setTitle(m_szTitle);
		if(m_iIcon != 0)
			builder.setIcon(m_iIcon);
		builder.setView(layout);
		builder.setPositiveButton(m_szOk, m_oOkListener);
		builder.setNegativeButton(m_szCancel, m_oCancelListener);
		builder.setOnCancelListener(m_oOnCancel);
		return builder.create();
	}

	private AdapterView.OnItemClickListener ItemClickListener_Files = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			final String text = ((IconifiedText)m_listAdp_Files.getItem(pos)).getText();
			if(PARENT.equals(text)) {
				m_szPath = new File(m_szPath).getParent();
				fillList();
			} else if(text.endsWith(FOLDER)) {
				m_szPath = new File(m_szPath, text.substring(0, text.length() - 1)).getPath();
				fillList();
			} else {
				m_szName = text;
				m_oEdit_Name.setText(text);
			}
		}
	};

	/*
	 * Lists the parent entry (not above the root), the folders, then the supported files
	 */
	private void fillList()
	{
		List<IconifiedText> items = new ArrayList<IconifiedText>();
		List<String> files = new ArrayList<String>();
		File[] entries = new File(m_szPath).listFiles();
		if(entries == null)
			entries = new File[0];
		Arrays.sort(entries);

		if(m_bFolders && !new File(m_szPath).equals(new File(m_szRoot)))
			items.add(new IconifiedText(PARENT, m_mapIcons.get(PARENT)));
		for(File f : entries) {
			final String name = f.getName();
			if(f.isDirectory()) {
				if(m_bFolders)
					items.add(new IconifiedText(name + FOLDER, m_mapIcons.get(FOLDER)));
			} else if(isSupported(name)) {
				files.add(name);
			}
		}
		for(String name : files)
			items.add(new IconifiedText(name, m_mapIcons.get(name.substring(name.lastIndexOf('.')).toLowerCase())));

		m_listAdp_Files.setListItems(items);
		m_listAdp_Files.notifyDataSetChanged();
	}

	private boolean isSupported(String name)
	{
		for(int i = 0; i < m_szExts.length; i++) {
			if(name.toLowerCase().endsWith(m_szExts[i].toLowerCase()))
				return true;
		}
		return false;
	}
}
