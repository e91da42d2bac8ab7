package com.prilaren.cvc;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.cvc.vcutil.VCStaticIni;

public class About extends Activity {
    /* ---------- Private Data members --------------------------------------------------------------- */
    private VCStaticIni mStatic = null;
    
    /* ---------- Private Functions ------------------------------------------------------------------ */
    private String loadString (String id) {
        // Reads the key from the "VCStaticPrompt" section with an empty string as the fallback
        // value; mStatic must be set first, which onCreate does before any call.
        return mStatic.getString("VCStaticPrompt", id, "");
    }
    
    /* ---------- Public Functions ------------------------------------------------------------------- */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // data
        mStatic = VCStaticIni.getInstance(this);
        
        // central views
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.BLACK);
        
        // top view
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.icon);
        image.setScaleType(ScaleType.CENTER);
        // Weight 1.0 on both children, with wrap-content heights, splits the leftover vertical
        // space evenly between image and text.
        container.addView(image,
                          new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                                        LayoutParams.WRAP_CONTENT,
                                                        1.0f));
        
        // bottom view
        TextView text = new TextView(this);
        text.setBackgroundColor(Color.BLACK);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        text.setAutoLinkMask(Linkify.WEB_URLS);
        text.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                        LayoutParams.FILL_PARENT));
        text.setGravity(Gravity.CENTER);
        text.setText(loadString("IDS_COPYRIGHT"));
        // This call replaces the CENTER gravity set above, so the text is centred horizontally and
        // pinned to the top of its area.
        text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        container.addView(text,
                          new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                                        LayoutParams.WRAP_CONTENT,
                                                        1.0f));
        
        // set views
        setContentView(container);
        setTitle(loadString("IDS_APP_TITLE"));
    }
}
