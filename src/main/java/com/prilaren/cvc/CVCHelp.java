/*
 * Shows the help page in a full-screen WebView, choosing the page by whether the music service is
 * available and then by its language-specific file name, and titles the window from the prompt
 * strings.
 */
package com.prilaren.cvc;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCStaticIni;

import java.io.File;

// @formatter:off
public class CVCHelp extends Activity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WebView webview = new WebView(this);
        webview.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
            LayoutParams.FILL_PARENT));
        
        // Select HTML help file
        String strHtmlFile;
        if (VoiceCommanderActivity.isMusicServAvailable()) {
            strHtmlFile = "VC.htm";
        } else {
            strHtmlFile = "VC_NoM.htm";
        }
        // Turns the base name into its language-specific variant before any lookup, so every
        // location is searched for the same name.
        strHtmlFile = Utility.getLangFileName(this, strHtmlFile, '.', true);
        
        // Load HTML file
        String strFilePath;
        File file;
        // Download HTML
        strFilePath = Utility.CVC_DATA_DIRECTORY + '/' + strHtmlFile;
        file = new File(strFilePath);
        // Lookup order is the data directory, then the library directory, then the copy bundled in
        // the app's assets under htm, which is loaded without an existence check.
        if (file.exists()) {
            webview.loadUrl("file://" + strFilePath);
        } else {
            // External HTML
            strFilePath = Utility.CVC_LIB_DIRECTORY + '/' + strHtmlFile;
            file = new File(strFilePath);
            if (file.exists()) {
                webview.loadUrl("file://" + strFilePath);
            } else {
                webview.loadUrl("file:///android_asset/htm/" + strHtmlFile);
            }
        }
        
        setContentView(webview);
        setTitle(VCStaticIni.getInstance(this).getString("VCStaticPrompt", "IDS_APP_TITLE", ""));
    }
}
