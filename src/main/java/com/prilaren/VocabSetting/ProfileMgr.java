/*
 * Gives one object for reading and writing two kinds of ini settings. Reads come from a shared
 * static ini, while an editable dynamic ini is opened per manager and can be both read and
 * written. release closes only the dynamic ini, so after it the dynamic getters and setters can no
 * longer be used, but the static getters keep working.
 */
package com.prilaren.VocabSetting;

import android.content.Context;

import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.cvc.vcutil.VCStaticIni;

public class ProfileMgr
{
    private VCDynamicIni mDynamicIni;
    private VCStaticIni mStaticIni;

    public ProfileMgr(Context oCont)
    {
        // The static ini comes from getInstance, so it is not closed by release, while the dynamic
        // ini is created for this manager alone.
        mStaticIni = VCStaticIni.getInstance(oCont);
        mDynamicIni = new VCDynamicIni(oCont);
    }

    public void release()
    {
        mDynamicIni.release();
        // Clearing the reference makes any dynamic get or set after release fail with a
        // NullPointerException.
        mDynamicIni = null;
    }

    public void setDynamicIniInt(final String sSection, final String sTag, final int iVal)
    {
        mDynamicIni.writeInt(sSection, sTag, iVal);
    }

    public int getDynamicIniInt(final String sSection, final String sTag, final int iDefault)
    {
        return mDynamicIni.getInt(sSection, sTag, iDefault);
    }

    public void setDynamicIniString(final String sSection, final String sTag, final String sVal)
    {
        mDynamicIni.writeString(sSection, sTag, sVal);
    }

    public String getDynamicIniString(final String sSection, final String sTag, final String sDefault)
    {
        return mDynamicIni.getString(sSection, sTag, sDefault);
    }
    public int getStaticIniInt(final String sSection, final String sTag, final int iDefault)
    {
        return mStaticIni.getInt(sSection, sTag, iDefault);
    }    
    public String getStaticIniString(final String sSection, final String sTag, final String sDefault)
    {
        return mStaticIni.getString(sSection, sTag, sDefault);
    }    
}
