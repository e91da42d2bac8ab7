/*
 * Inflates a contact row layout into itself, sets the contact's name, and shows the given icon or
 * collapses the photo when no icon is given. When the contact has a primary phone, it appends a
 * line with the phone's type label and number to the CONTACT_ROOT container. A
 * NullPointerException while filling the row, such as from a null contact or an absent view id, is
 * caught and logged, which leaves the row partly filled.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.cvc.R;
import com.prilaren.utility.Log;

class FindContactView extends LinearLayout {
       
    public FindContactView(Context context, VCContact contact,
                           Drawable icon) {
        super(context);    
        setOrientation(VERTICAL);
       
        LayoutInflater inflater = LayoutInflater.from( context );
        // With a non-null parent, the inflater attaches the layout to this view and returns this
        // view, so root is this view.
        LinearLayout root = (LinearLayout) inflater.inflate( R.layout.find_contact_row, this );
       
        try
        {
            LinearLayout ll = (LinearLayout) root.findViewById(R.id.CONTACT_ROOT );
            
            if(icon == null )
            {
            	( (ImageView) root.findViewById( R.id.CONTACT_IMAGE ) ).setVisibility( View.GONE );
            }else
            {
            	//顯示同名照片
            	( (ImageView) root.findViewById( R.id.CONTACT_IMAGE ) ).setVisibility( View.VISIBLE );
            	( (ImageView) root.findViewById( R.id.CONTACT_IMAGE ) ).setImageDrawable( icon );
            }           
            
            ( (TextView) root.findViewById( R.id.CONTACT_NAME ) ).setText( contact.getName() );

            // Primary phone number
            TextView primary = new TextView( context );
            VCPhoneNumber number = contact.getPrimaryPhone();
           
            // Without a primary phone, the row shows only the name.
            if( number != null ){
            	 
            	 primary.setPadding( 0, 0, 0, 0 );
                 primary.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );
                 primary.setTextColor( Color.rgb( 219, 219, 219 ) );
                 primary.setText( String.format( "%s  %s", number.getTypeText(), number.getNumber() ) );
                 ll.addView( primary, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );  
            }
        }
        catch(NullPointerException e)
        {         
            Log.e( "", e );
        }
    }    
}
