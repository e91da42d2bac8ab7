/*
 * Shows the supported languages in a list and, once the user confirms a choice, broadcasts it.
 * onCreate loads the language codes, looks up a label for each one and finds the row of the
 * current language. The enabled-state listener disables that row, so only other rows can be
 * chosen. A click on another row stores its index and opens the confirmation dialog. The dialog's
 * Yes button shows a toast, sends the broadcast and closes the page.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvc.R;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.VCUtil;
import com.prilaren.utility.Log;
import com.prilaren.utility.TextEnabledAdapter;

public class LangSettingPage extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while a created page has
	 * not yet been destroyed.
	 */
	public static LangSettingPage m_oLastInst = null;
    private ListView m_oList_Lang = null;
    private TextView m_oText_Lang = null;
    private short[] m_oLangsCode = null;
    private String[] m_oLangsLabel = null;
    /**
     * Stays -1 when the current language is not among the supported codes; then every row is
     * enabled.
     */
    private int m_iSelIdx = -1;

    /**
     * Holds a list index into m_oLangsCode and m_oLangsLabel, not a language code.
     */
    private int mTargetLang = 0;
    
    final static int CONFIRM_CHANGE_LANG = 1;
    
    private TextEnabledAdapter.OnSetEnabledListener mSetListEnabledListener = new TextEnabledAdapter.OnSetEnabledListener() {
		// Returns false only for the current language's row, so that row is drawn disabled.
		public boolean onSetTextEnabledAdapterState(int position, int itemID) {
			boolean outIsEnable = true;
            if(position == m_iSelIdx)
            	outIsEnable = false;
		    return outIsEnable;
		}
	};
	
	private AdapterView.OnItemClickListener ItemClickListener_List=new AdapterView.OnItemClickListener()
    {
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
        {
            // The range check keeps mTargetLang a valid index for the dialog listener, which reads
            // both arrays with it.
            if(0 <= position && position < m_oLangsCode.length)
            {
            	// A click on the current language's row does nothing and opens no dialog.
            	if(m_iSelIdx != position)
            	{
            		mTargetLang = position;
            		showDialog(CONFIRM_CHANGE_LANG);
            	}
            }
        }
    };
	
    /**
     * The short code is widened to int for the extra, so receivers must read it as an int.
     */
    private void changeLanguage(int code) {
        Log.d("[changeLang] code =%04X", code);
        Intent oIntent = new Intent(VCAction.ACTION_CHANGE_LANGUAGE);

        oIntent.putExtra(VCAction.ExtraName.EXTRA_NAME_LANG_CODE, code);
        sendBroadcast(oIntent);
    }
    private String getLangLabelByCode(short shCode)
    {
    	// Builds a four-digit upper-case hex key, e.g. code 0x001A gives "IDS_LANG_001A", which is
    	// looked up in the static ini.
    	String sKey = String.format("IDS_LANG_" + "%04X", shCode);

    	return VocabSetting.getStringFromStaticIni(sKey);
    }
    private void setLangLabel(short[] langsCode)
    {
    	// Relies on m_oLangsLabel already being allocated with at least langsCode.length slots.
    	for(int i=0, iCount=langsCode.length; i<iCount ; i++)
    	{
    		m_oLangsLabel[i] = getLangLabelByCode(langsCode[i]);
    	}
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        m_oLastInst = this;
		setContentView(R.layout.page_langset);
		m_oLangsCode = Utility.getAllSupportLang();
		int iCount = m_oLangsCode.length;
		// An empty language list ends the page at once, because every later step indexes these
		// arrays.
		if(iCount <= 0)
		{
			throw new RuntimeException("LangSettingPage(): get Support language fail!!!");
		}
		// Must be allocated before setLangLabel, which writes into it by index.
		m_oLangsLabel = new String[iCount];
		setLangLabel(m_oLangsCode);

		short nCurLang = VCUtil.getSpecifiedLanguage();

		m_oText_Lang = (TextView)findViewById(R.id.textCurLang);
		m_oText_Lang.setText(String.format("%s %s",
				VocabSetting.getStringFromStaticIni("IDS_CURR_LANG"),
				getLangLabelByCode(nCurLang))
				);
		// Searches from the last code to the first and stops at the first match, so duplicates
		// resolve to the highest index.
		for(int i=m_oLangsCode.length-1;m_iSelIdx < 0 && i>=0;i--)
		{
			if(m_oLangsCode[i] == nCurLang)
			{
				m_iSelIdx = i;
			}
		}
		m_oList_Lang = (ListView)findViewById(R.id.listLangSet);


        TextEnabledAdapter ListItems = new TextEnabledAdapter(this, mSetListEnabledListener);
        m_oList_Lang.setAdapter(ListItems);
        ListItems.setListItems(m_oLangsLabel);

		m_oList_Lang.setOnItemClickListener(ItemClickListener_List);

        Intent intent = getIntent();
        this.setTitle(intent.getStringExtra(VocabSetting.INTENT_FIELD_PAGE_TIT));
	}


	private DialogInterface.OnClickListener ProcessDlgListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which)
        {
            // BUTTON1 is the positive button; the No button shares this listener and falls
            // through, so it only closes the dialog.
            if(which == DialogInterface.BUTTON1)
            {
				 
            	short iTarget = m_oLangsCode[mTargetLang];
                 
        		// The ini string is used as a format string that takes the app title first and the
        		// chosen language label second.
        		Toast.makeText(
        				LangSettingPage.this,
        				String.format(
        						VocabSetting.getStringFromStaticIni("IDS_LANG_CHANGED"),
        						VocabSetting.getStringFromStaticIni("VCStaticPrompt", "IDS_APP_TITLE"),
        						m_oLangsLabel[mTargetLang]),
        				Toast.LENGTH_LONG
        				).show();

       			changeLanguage(iTarget);
                
          	LangSettingPage.this.finish();
            }
        }
	};
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		AlertDialog.Builder build;

		// The Activity caches the dialog, so it is built here only once and reused on each later
		// showDialog.
		if(id==CONFIRM_CHANGE_LANG)
		{
			build = new AlertDialog.Builder(this);
			// With cancelling turned off, Back cannot close the dialog; only Yes or No can.
			build.setCancelable(false)
				.setTitle(VocabSetting.getStringFromStaticIni("IDS_LANGUAGE_SETTING"));
			build.setIcon(android.R.drawable.star_big_on);
			build.setMessage(VocabSetting.getStringFromStaticIni("IDS_LANG_CHANGE_CONFIRM"));
			build.setPositiveButton(VocabSetting.getStringFromStaticIni("IDS_YES"), ProcessDlgListener);
			build.setNegativeButton(VocabSetting.getStringFromStaticIni("IDS_NO"), ProcessDlgListener);
			dlg = build.create();
		}

		return dlg;
	}
	
	@Override
	protected void onDestroy()
	{
		m_oLastInst = null;
        super.onDestroy();
    }
}
