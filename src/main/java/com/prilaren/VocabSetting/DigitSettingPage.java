/*
 * Settings screen for up to four allowed lengths of dialled digit numbers and a no-constraint
 * switch, all stored in the DigitDial section of the dynamic ini. onCreate fills four adapters,
 * restores each spinner's selection from the ini, and gives each spinner its own dialog id, which
 * onCreateDialog later uses to let that spinner build its dialog. Every selection and checkbox
 * click is written to the ini at once, so there is no separate save step. Enabling happens in two
 * stages: onCreate sets only the flag, and a message posted from onPostResume later recolours the
 * selected text.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaren.cvc.R;

public class DigitSettingPage extends Activity
{

	/**
	 * Text colour for enabled spinners. 0 means it has not been captured yet; it is taken from the
	 * first selected text view seen and is shared by all instances.
	 */
	private static int m_iColo_Enable = 0;
	private static int m_iColo_Disable = Color.GRAY;
	
	private ArrayAdapter<CharSequence> m_listAdp_Set1 = null;
	private ArrayAdapter<CharSequence> m_listAdp_Set2 = null;
	private ArrayAdapter<CharSequence> m_listAdp_Set3 = null;
	private ArrayAdapter<CharSequence> m_listAdp_Set4 = null;

	private static final String MODEL_SECTION = "DigitDial";
	
	private SpinnerEx m_oSpin_Set1 = null;
	private SpinnerEx m_oSpin_Set2 = null;
	private SpinnerEx m_oSpin_Set3 = null;
	private SpinnerEx m_oSpin_Set4 = null;
	
	private CheckBox m_oChkBox_NoCons = null;

	private static final int ID_DIALOG_DIGIT1_SPINNER = 1;
	private static final int ID_DIALOG_DIGIT2_SPINNER = 2;
	private static final int ID_DIALOG_DIGIT3_SPINNER = 3;
	private static final int ID_DIALOG_DIGIT4_SPINNER = 4;
	
	private static final int MSG_INIT_DIGLEN = 0;
	private static final int MSG_POP_DIGLEN = 1;
	
	public static DigitSettingPage m_oLastInst = null;

	/**
	 * Enables or disables the spinner and greys out its selected text.
	 * @return true if the selected text view could be recoloured
	 */
	private static boolean setSpinnerEnable(Spinner oSpin, boolean bEnable)
	{
		// A null spinner is left untouched and reports false.
		if (oSpin == null)
			return false;
		
		boolean bRet = false;
		// getSelectedView can be null before the spinner has laid out its views; in that case only
		// the enabled flag changes and false is returned.
		View vSel = oSpin.getSelectedView();
		if (vSel != null)
		{
			TextView oTxt = null;
			
			try
			{
				// A selected view that is not a TextView is skipped rather than causing a failure.
				oTxt = TextView.class.cast(vSel);
			}
			catch (ClassCastException e)
			{
			}
			
			if (oTxt != null)
			{
				// The colour is captured before any greying, so re-enabling restores the original
				// colour.
				if (m_iColo_Enable == 0)
					m_iColo_Enable = oTxt.getTextColors().getDefaultColor();
		
				oTxt.setTextColor((bEnable) ? m_iColo_Enable : m_iColo_Disable);
				bRet = true;
			}
		}

		oSpin.setEnabled(bEnable);
		return bRet;
	}

	private void setSpinnerValues()
	{
		// Only spinners 2 to 4 get the none entry at index 0, and this offset decides how a
		// position maps to a stored length.
		String strValNone = VocabSetting.getStringFromStaticIni("IDS_NONE");
		m_listAdp_Set2.add(strValNone);
		m_listAdp_Set3.add(strValNone);
		m_listAdp_Set4.add(strValNone);
		
		String strValUnitDig = VocabSetting.getStringFromStaticIni("IDS_DIGIT_UNIT");
		// Lengths 1 to 18 are added to every adapter. Spinner 1 ends with 18 items (index = length
		// - 1); the others end with 19 (index = length, and 0 = none).
		for (int iIdx = 1; iIdx <= 18; ++iIdx)
		{ 
			m_listAdp_Set1.add(iIdx + " " + strValUnitDig);
			m_listAdp_Set2.add(iIdx + " " + strValUnitDig);
			m_listAdp_Set3.add(iIdx + " " + strValUnitDig);
			m_listAdp_Set4.add(iIdx + " " + strValUnitDig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_oLastInst = this;
		
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		setContentView(R.layout.page_digitset);
		
		m_listAdp_Set1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		m_listAdp_Set1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		m_listAdp_Set2 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		m_listAdp_Set2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		m_listAdp_Set3 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		m_listAdp_Set3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		m_listAdp_Set4 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		m_listAdp_Set4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		setSpinnerValues();

		// Any stored value above 0 counts as no constraint.
		final boolean bNoConstraint = VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "NoConstraint") > 0;
		
		m_oSpin_Set1 = (SpinnerEx)findViewById(R.id.spinDigitSetLen01);
		m_oSpin_Set1.setAdapter(m_listAdp_Set1);
		m_oSpin_Set1.setOnItemSelectedListener(ItemSelectedListener_Set);
		// Spinner 1 stores the length itself, so one is subtracted to get its index: the default 3
		// selects index 2, the entry for 3. Spinners 2 to 4 store the index directly, so a default
		// of 6 selects the entry for 6 and a default of 0 selects none.
		m_oSpin_Set1.setSelection(VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "LegalDigitLength1", 3)-1);
		// Only the flag is set here; the greyed text is applied later from the handler.
		m_oSpin_Set1.setEnabled(!bNoConstraint);
		// This id is what onCreateDialog matches to find this spinner.
		m_oSpin_Set1.setDialogID(ID_DIALOG_DIGIT1_SPINNER);

		m_oSpin_Set2 = (SpinnerEx)findViewById(R.id.spinDigitSetLen02);
		m_oSpin_Set2.setAdapter(m_listAdp_Set2);
		m_oSpin_Set2.setOnItemSelectedListener(ItemSelectedListener_Set);
		m_oSpin_Set2.setSelection(VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "LegalDigitLength2", 6));
		m_oSpin_Set2.setEnabled(!bNoConstraint);
		m_oSpin_Set2.setDialogID(ID_DIALOG_DIGIT2_SPINNER);

		m_oSpin_Set3 = (SpinnerEx)findViewById(R.id.spinDigitSetLen03);
		m_oSpin_Set3.setAdapter(m_listAdp_Set3);
		m_oSpin_Set3.setOnItemSelectedListener(ItemSelectedListener_Set);
		m_oSpin_Set3.setSelection(VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "LegalDigitLength3", 9));
		m_oSpin_Set3.setEnabled(!bNoConstraint);
		m_oSpin_Set3.setDialogID(ID_DIALOG_DIGIT3_SPINNER);

		m_oSpin_Set4 = (SpinnerEx)findViewById(R.id.spinDigitSetLen04);
		m_oSpin_Set4.setAdapter(m_listAdp_Set4);
		m_oSpin_Set4.setOnItemSelectedListener(ItemSelectedListener_Set);
		m_oSpin_Set4.setSelection(VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "LegalDigitLength4", 0));
		m_oSpin_Set4.setEnabled(!bNoConstraint);
		m_oSpin_Set4.setDialogID(ID_DIALOG_DIGIT4_SPINNER);

        m_oChkBox_NoCons = (CheckBox)findViewById(R.id.digitSet_noConstraint);
        m_oChkBox_NoCons.setText(VocabSetting.getStringFromStaticIni("IDS_NO_CONSTRAINT"));
        m_oChkBox_NoCons.setOnClickListener(ClickListener_NoConst);
        m_oChkBox_NoCons.setChecked(bNoConstraint);

		TextView txtSetting = (TextView)findViewById(R.id.digitset_temp01);
		txtSetting.setText(VocabSetting.getStringFromStaticIni("IDS_SET_DIGIT_NUMBER_LENGTH"));
		
        setTitle(getIntent().getStringExtra(VocabSetting.INTENT_FIELD_PAGE_TIT));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Maps the id back to the spinner that received it in onCreate and lets that spinner
		// create the dialog; any other id yields null.
		Dialog dialog = null;
		switch (id)
		{
			case ID_DIALOG_DIGIT1_SPINNER:
				dialog =  m_oSpin_Set1.createDialog(id);
				break;
			case ID_DIALOG_DIGIT2_SPINNER:
				dialog =  m_oSpin_Set2.createDialog(id);
				break;
			case ID_DIALOG_DIGIT3_SPINNER:
				dialog =  m_oSpin_Set3.createDialog(id);
				break;
			case ID_DIALOG_DIGIT4_SPINNER:
				dialog =  m_oSpin_Set4.createDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		m_oLastInst = null;
		super.onDestroy();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		// The 50 ms delay gives the spinners time to have selected views to recolour when the
		// message runs.
		m_oHandler.sendMessageDelayed(m_oHandler.obtainMessage(MSG_INIT_DIGLEN), 50);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	private AdapterView.OnItemSelectedListener ItemSelectedListener_Set = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			String strItemName = null;
			// One listener serves all four spinners, so the sender is found by identity. For
			// spinner 1 the position is raised by one to give the length (index 2 stores 3). For
			// the others the position already equals the length, and 0 stores none.
			if (parent == m_oSpin_Set1)
			{
				strItemName = "LegalDigitLength1";
				++position;
			}
			else if (parent == m_oSpin_Set2)
				strItemName = "LegalDigitLength2";
			else if (parent == m_oSpin_Set3)
				strItemName = "LegalDigitLength3";
			else if (parent == m_oSpin_Set4)
				strItemName = "LegalDigitLength4";

			// Events from any other view are ignored, and every accepted selection is written
			// immediately.
			if (strItemName != null)
				VocabSetting.setIntToDynamicIni(MODEL_SECTION, strItemName, position);
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	private View.OnClickListener ClickListener_NoConst = new View.OnClickListener()
	{		
		public void onClick(View v)
		{
			// The checked state is stored as 1 or 0 under the key onCreate reads. While it is
			// checked, all four spinners are disabled and their text is greyed.
			boolean bNoConstraint = m_oChkBox_NoCons.isChecked();
			VocabSetting.setIntToDynamicIni(MODEL_SECTION, "NoConstraint", (bNoConstraint) ? 1 : 0);
			
			setSpinnerEnable(m_oSpin_Set1, !bNoConstraint);
			setSpinnerEnable(m_oSpin_Set2, !bNoConstraint);
			setSpinnerEnable(m_oSpin_Set3, !bNoConstraint);
			setSpinnerEnable(m_oSpin_Set4, !bNoConstraint);
		}
	};

	private Handler m_oHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_INIT_DIGLEN:
					// Each spinner's current enabled flag is reapplied through setSpinnerEnable,
					// so the selected text gets the matching colour.
					setSpinnerEnable(m_oSpin_Set1, m_oSpin_Set1.isEnabled());
					setSpinnerEnable(m_oSpin_Set2, m_oSpin_Set2.isEnabled());
					setSpinnerEnable(m_oSpin_Set3, m_oSpin_Set3.isEnabled());
					setSpinnerEnable(m_oSpin_Set4, m_oSpin_Set4.isEnabled());
					break;

				case MSG_POP_DIGLEN:
					// arg1 picks which spinner's popup opens: 0 to 3 select spinners 1 to 4, and
					// other values do nothing.
					if (msg.arg1 == 0)
						m_oSpin_Set1.performClick();
					else if (msg.arg1 == 1)
						m_oSpin_Set2.performClick();
					else if (msg.arg1 == 2)
						m_oSpin_Set3.performClick();
					else if (msg.arg1 == 3)
						m_oSpin_Set4.performClick();
					break;
					
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
}
