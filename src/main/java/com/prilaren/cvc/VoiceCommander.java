package com.prilaren.cvc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Calendar;

public class VoiceCommander extends Service
{
	/* ---------- Inner Classes ---------------------------------------------------------------------- */
	public static class ParcelCalnendar implements Parcelable
	{
		private Calendar m_oCal = Calendar.getInstance();

		public ParcelCalnendar(Calendar oCal)
		{
			m_oCal = oCal;
		}

		public String getDateString()
		{
			return DateFormat.getDateInstance().format(m_oCal.getTime());
		}

		public int describeContents()
		{
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeLong(m_oCal.getTimeInMillis());
		}

		public static final Parcelable.Creator<ParcelCalnendar> CREATOR = new Parcelable.Creator<ParcelCalnendar>()
		{
			public ParcelCalnendar createFromParcel(Parcel in)
			{
				Calendar oCal = Calendar.getInstance();
				oCal.setTimeInMillis(in.readLong());
				return new ParcelCalnendar(oCal);
			}

			public ParcelCalnendar[] newArray(int size)
			{
				return new ParcelCalnendar[size];
			}
		};
	}

	/* ---------- Data members ----------------------------------------------------------------------- */
	private static boolean m_bRunning = false;
	private boolean m_bActivityOn = false;

	/* ---------- Public functions ------------------------------------------------------------------- */
	public static boolean isRunning()
	{
		return m_bRunning;
	}

	public boolean isActivityOn()
	{
		return m_bActivityOn;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
