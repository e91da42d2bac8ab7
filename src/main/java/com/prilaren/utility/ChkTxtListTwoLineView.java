/*
 * Builds, in code, a horizontal list row with three parts: a tappable image used as a check box, a
 * column of two text lines that takes the spare width, and a fixed 32 by 32 icon. The row stores a
 * group index, a child index and a parent view. It passes them to two callbacks set from outside.
 * One is told of check box clicks. The other is asked, on each touch down, up or cancel, whether
 * the box is enabled and checked, so the image can be redrawn. Check box images come from a shared
 * eight-slot table, with the platform check box images as fallback.
 */
package com.prilaren.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChkTxtListTwoLineView extends LinearLayout
						 implements View.OnClickListener,View.OnTouchListener
{
	/**
	 * These ids let the getters find the child views again with findViewById. They are only unique
	 * within one row.
	 */
	private static final int CHKTXTLVIEW_ID_CHK = 1;
	private static final int CHKTXTLVIEW_ID_TXT_UP = 2;
	private static final int CHKTXTLVIEW_ID_TXT_DOWN = 3;
	private static final int CHKTXTLVIEW_ID_ICON = 4;
	private static final int CHKTXTLVIEW_ID_LAYOUT = 5;
	/**
	 * Shared by every row: eight images indexed by the bit sum built in getCheckBoxAppearance, or
	 * null to use the platform images.
	 */
	private static Drawable [] m_icon_ChkBox=null;
	
	/**
	 * Read only in the constructor, so setting it affects rows built afterwards but not rows that
	 * already exist.
	 */
	private static Drawable m_icon_VoiceTag = null;
	private Context m_oContext=null;
	private View m_oParent=null;
	private OnItmChkBoxClickListener m_oItmChkBoxClick=null;
	private ItmChkBoxStatus m_oItmChkBoxStatus=null;
	/**
	 * -1 means no index was given. The one-argument setItemIndex also leaves the group at -1.
	 */
	private int m_iIdx_Group=-1;
	private int m_iIdx_Child=-1;
	
	public ChkTxtListTwoLineView(Context context )
    {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
        
		// Only vertical padding is set, so the check box sits flush at the left edge.
		setPadding( 0, 8, 0, 8);
		m_oContext=context;
		
		LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(
                                                                 LayoutParams.WRAP_CONTENT,
                                                                 LayoutParams.WRAP_CONTENT
                                                                 );
		// Weight 1 makes the text column take whatever width the two images leave.
		LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(
                                                                 LayoutParams.WRAP_CONTENT,
                                                                 LayoutParams.WRAP_CONTENT,
                                                                 1.0f
                                                                 );
	    // Raw ints, so the icon is 32 by 32 pixels whatever the screen density.
	    LinearLayout.LayoutParams p3 =new LinearLayout.LayoutParams(32,32);
        p1.gravity=Gravity.CENTER;
        p3.gravity = Gravity.CENTER;
		ImageView checkBoxView = new ImageView(context);
		checkBoxView.setId(CHKTXTLVIEW_ID_CHK);
		checkBoxView.setPadding(1, 0, 5, 0);
		
		LinearLayout.LayoutParams wrapWL=new LinearLayout.LayoutParams(
                                                                   LayoutParams.FILL_PARENT,
                                                                   LayoutParams.WRAP_CONTENT
                                                                   );  
		wrapWL.gravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;
		
        LinearLayout layoutText=new LinearLayout(context);
        layoutText.setId(CHKTXTLVIEW_ID_LAYOUT);
        layoutText.setOrientation(LinearLayout.VERTICAL);
        layoutText.setPadding( 3, 0, 3, 0);
        
        TextView oTextUp=new TextView(context);
        oTextUp.setSingleLine();
		oTextUp.setId(CHKTXTLVIEW_ID_TXT_UP);
        oTextUp.setGravity( Gravity.CENTER_VERTICAL );
        oTextUp.setTextAppearance(context,android.R.style.TextAppearance_Large);
        
        TextView oTextDown=new TextView(context); 
        oTextDown.setId(CHKTXTLVIEW_ID_TXT_DOWN);
        oTextDown.setGravity( Gravity.CENTER_VERTICAL );
        oTextDown.setTextAppearance(context, android.R.style.TextAppearance_Small);
       
        layoutText.addView(oTextUp, wrapWL);
        layoutText.addView(oTextDown, wrapWL);
        
        ImageView iconVoiceTag = new ImageView(context);
        iconVoiceTag.setImageDrawable(m_icon_VoiceTag);
        iconVoiceTag.setId(CHKTXTLVIEW_ID_ICON);
        iconVoiceTag.setPadding(5,0,5,0);


        // The order of these calls sets the left-to-right order: check box, text, icon.
        addView(checkBoxView,p1);
		addView(layoutText, p2);
        addView(iconVoiceTag, p3);
		
		checkBoxView.setClickable(true);
		checkBoxView.setLongClickable(false);
		checkBoxView.setOnClickListener(this);
		// The touch listener redraws the pressed state and the click listener reports the click.
		// The box needs both.
		checkBoxView.setOnTouchListener(this);
		
    }

	/**
	 * Worked example: enabled and checked but not pressed gives 1+2=3, and all three flags give 7,
	 * so the slots run 0 to 7. An empty slot falls back to the platform images.
	 */
	private Drawable getCheckBoxAppearance(boolean isEnabled, boolean isChecked, 
			boolean isPressed)
	{
		Drawable icon = null;
		if(m_icon_ChkBox != null)
		{
			// index bits: 1 = enabled, 2 = checked, 4 = pressed
			int index=0;
			if(isEnabled)
				index+=1;
			if(isChecked)
				index+=2;
			if(isPressed)
				index+=4;
			icon = m_icon_ChkBox[index];
		}	
		// The fallback shows only the checked state and ignores the enabled and pressed flags.
		if(icon == null)
		{
			if(isChecked)
				icon = m_oContext.getResources().getDrawable(
						android.R.drawable.checkbox_on_background);
			else
				icon = m_oContext.getResources().getDrawable(
						android.R.drawable.checkbox_off_background);
		}					
		return icon;
	}
	
	public static boolean setCheckBoxDrawable(Drawable icon[])
	{
		if(icon!=null 
			&& icon.length>=8)
		{
			// Copies the first eight entries into a new array, so later writes to the caller's
			// array do not change the table. Extra entries are ignored. A null or shorter array
			// leaves the old table in place and returns false.
			m_icon_ChkBox = new Drawable[8];
			System.arraycopy(icon,0,m_icon_ChkBox,0,8);
			return true;
		}
		else
			return false;
	}
	
	public static void setVoiceTagDrawable(Drawable icon){
	    m_icon_VoiceTag = icon;
	}

	public ImageView getCheckBox()
    {
		 return  ((ImageView)findViewById(CHKTXTLVIEW_ID_CHK));
    }
	  
	/**
	 * Always draws the unpressed image, which suits drawing a row at rest.
	 */
	public Drawable getCheckBoxAppearance(boolean isEnabled, boolean isChecked)
	{
		return getCheckBoxAppearance(isEnabled, isChecked, false);
	}
	
	
	 public ImageView getImageView()
	    {
			 return  ((ImageView)findViewById(CHKTXTLVIEW_ID_ICON));
	    }
	    
	    public TextView getTextView()
	    {
	        return  ((TextView)findViewById(CHKTXTLVIEW_ID_TXT_UP));
	    }
	    
	    public TextView getTextView2()
	    {
	        return  ((TextView)findViewById(CHKTXTLVIEW_ID_TXT_DOWN));
	    }
	    
	    public void onClick(View v)
		{	
			if(m_oItmChkBoxClick!=null)
				m_oItmChkBoxClick.onItemChkBoxClick(m_oParent, m_iIdx_Group, m_iIdx_Child);			
		}
		
		public boolean onTouch(View v, MotionEvent event) 
		{
	        int action=event.getAction();
	        if(m_oItmChkBoxStatus!=null && 
	        		 (action==MotionEvent.ACTION_DOWN
	        		 || action==MotionEvent.ACTION_UP 
	        		 || action==MotionEvent.ACTION_CANCEL))	        	 
	        {
	        	// Both answers are read on every event, so the image follows the caller's current
	        	// state rather than a value cached in the row.
	        	boolean isEnable=m_oItmChkBoxStatus.IsItmChkBoxEnable(m_oParent,
        													  m_iIdx_Group, m_iIdx_Child);
	        	boolean isChecked=m_oItmChkBoxStatus.IsItmChkBoxChecked(m_oParent,
        													  m_iIdx_Group, m_iIdx_Child);
	        	// Only ACTION_DOWN shows the pressed image. UP and CANCEL put back the resting
	        	// image.
	        	boolean isDown=(action==MotionEvent.ACTION_DOWN)?true:false;
	        	getCheckBox().setImageDrawable(getCheckBoxAppearance(isEnable, isChecked, isDown));
	        }    
		    // Returning false lets the event reach normal click handling, so onClick still fires
		    // after the touch.
		    return false;
		}
	    
	   
	    
	    public void setItemIndex(int iIdx_Child)
	    {
	    	// For flat lists with no groups: the group is passed on as -1.
	    	setItemIndex(-1, iIdx_Child);
	    }
	    public void setItemIndex(int iIdx_Group, int iIdx_Child)
	    {
	    	m_iIdx_Group=iIdx_Group;
	    	m_iIdx_Child=iIdx_Child;
	    }
	    
	    public void setOnItmChkBoxClickListener(OnItmChkBoxClickListener listener)
	    {
	    	m_oItmChkBoxClick=listener;
	    }
	    
	    public void setItmChkBoxStatusAnswer(ItmChkBoxStatus answer)
	    {
	    	m_oItmChkBoxStatus=answer;
	    }
	    public void setParentView(View parent)
	    {
	    	m_oParent=parent;
	    }
	    
	    /**
	     * Receives the parent view and both indexes exactly as last set on the row, without
	     * checking them.
	     */
	    public static interface OnItmChkBoxClickListener
	    {  
	    	public void onItemChkBoxClick(View view, int iIdx_Group, int iIdx_Child);  	    		
	    } 
	    /**
	     * Asked during touches for the current state. Both methods get the same parent view and
	     * indexes as the click listener.
	     */
	    public static interface ItmChkBoxStatus
	    {  
	    	public boolean IsItmChkBoxEnable(View view, int iIdx_Group, int iIdx_Child);
	    	public boolean IsItmChkBoxChecked(View view, int iIdx_Group, int iIdx_Child);  	    		
	    } 
}
