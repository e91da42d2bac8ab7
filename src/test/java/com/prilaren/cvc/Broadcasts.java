package com.prilaren.cvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prilaren.cvc.enums.VCAction;

import java.util.ArrayList;

// The dialog's broadcasts, kept by a receiver of the test's own: the app's threads broadcast while the test reads
public class Broadcasts extends BroadcastReceiver
{
	private final ArrayList<Intent> m_aoHeard = new ArrayList<Intent>();

	public Broadcasts(Context oCtx)
	{
		IntentFilter oFilter = new IntentFilter(VCAction.ACTION_CHANGE_STATE);

		oFilter.addAction(VCAction.ACTION_ADD_ALLCOMMANDS);
		oFilter.addAction(VCAction.ACTION_SET_PROGRESS_MAX);
		oCtx.registerReceiver(this, oFilter);
	}

	public void onReceive(Context oCtx, Intent oIntent)
	{
		m_aoHeard.add(oIntent);
	}

	public boolean any(String sAct)
	{
		return m_aoHeard.stream().anyMatch(i -> sAct.equals(i.getAction()));
	}

	// Broadcasts received with the action (and, for CHANGE_STATE, the state)
	public int count(String sAct, int iState)
	{
		return (int) m_aoHeard.stream().filter(i -> sAct.equals(i.getAction()) && i.getIntExtra(VCAction.ExtraName.EXTRA_NAME_STATE, 0) == iState).count();
	}

	public int count(int iState)
	{
		return count(VCAction.ACTION_CHANGE_STATE, iState);
	}
}
