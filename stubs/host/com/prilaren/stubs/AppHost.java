/*
 * Stand-in for the phone's system side of a running app: Robolectric only records the services
 * an app asks to start or stop, and runs the main thread only when told. AppHost starts the app's
 * launcher activity, creates and starts each service of the app that is asked for and ends each
 * one that is stopped or stops itself (as the system would), and runs the main looper and its
 * clock while the app's threads work.
 */
package com.prilaren.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

public class AppHost
{
	private static final long STEP_MS = 10;
	private static final long SETTLE_MS = 5000;

	private final Application m_oApp = RuntimeEnvironment.getApplication();
	private final HashMap<String, ServiceController<? extends Service>> m_oServs = new HashMap<>();
	// The id of each service's latest start: each start has its own, one above the one before
	private final HashMap<String, Integer> m_oStartIds = new HashMap<>();
	private int m_iStartId = 0;
	private ActivityController<? extends Activity> m_oAct = null;
	private boolean m_bShown = false;

	// Starts the activity as the launcher does, and the services it asks for
	public <T extends Activity> T start(Class<T> cls)
	{
		ActivityController<T> oAct = Robolectric.buildActivity(cls);

		m_oAct = oAct;
		oAct.create();

		// An activity that finishes in onCreate is not started
		m_bShown = !oAct.get().isFinishing();
		if (m_bShown)
		{
			oAct.start().postCreate(null).resume().visible();
		}
		startServices();
		return oAct.get();
	}

	public ActivityController<? extends Activity> activity()
	{
		return m_oAct;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls)
	{
		ServiceController<? extends Service> oServ = m_oServs.get(cls.getName());

		return (oServ == null) ? null : (T) oServ.get();
	}

	// Creates (once) and starts each service of the app that was asked for since the last call
	@SuppressWarnings("unchecked")
	public void startServices()
	{
		Intent oIntent;

		while ((oIntent = Shadows.shadowOf(m_oApp).getNextStartedService()) != null)
		{
			String sCls = oIntent.getComponent() == null ? null : oIntent.getComponent().getClassName();
			ServiceController<? extends Service> oServ = m_oServs.get(sCls);

			if (sCls == null || !m_oApp.getPackageName().equals(oIntent.getComponent().getPackageName()))
			{
				// Another program's service (such as the music player or the Hopper client) is bound, not started here
				continue;
			}

			if (oServ == null)
			{
				try
				{
					oServ = Robolectric.buildService((Class<? extends Service>) Class.forName(sCls), oIntent).create();
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
				m_oServs.put(sCls, oServ);
			}
			m_oStartIds.put(sCls, ++m_iStartId);
			oServ.withIntent(oIntent).startCommand(0, m_iStartId);
		}
	}

	// Ends each service of the app that was stopped, or that stopped itself at its latest start
	private void stopServices()
	{
		Intent oIntent;

		while ((oIntent = Shadows.shadowOf(m_oApp).getNextStoppedService()) != null)
		{
			if (oIntent.getComponent() != null)
			{
				end(oIntent.getComponent().getClassName());
			}
		}

		for (String sCls : new ArrayList<>(m_oServs.keySet()))
		{
			ShadowService oShadow = Shadows.shadowOf(m_oServs.get(sCls).get());

			// stopSelf() ends the service at once, stopSelf(id) only when no later start has come
			if (oShadow.isStoppedBySelf() && (oShadow.getStopSelfId() == 0 || oShadow.getStopSelfId() == m_oStartIds.get(sCls)))
			{
				end(sCls);
			}
		}
	}

	// The service's onDestroy runs, and it is gone until it is started again
	private void end(String sCls)
	{
		ServiceController<? extends Service> oServ = m_oServs.remove(sCls);

		if (oServ != null)
		{
			oServ.destroy();
		}
	}

	// Runs the main looper, its clock and the asked-for services until the condition holds
	public boolean runUntil(BooleanSupplier oCond, long lTimeoutMs)
	{
		long lEnd = System.currentTimeMillis() + lTimeoutMs;

		while (!oCond.getAsBoolean())
		{
			if (System.currentTimeMillis() > lEnd)
			{
				return false;
			}
			step();
		}
		return true;
	}

	// One step of the main looper and its clock, and a moment of real time for the app's threads
	private void step()
	{
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		stopServices();
		startServices();

		try
		{
			Thread.sleep(2);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	// Stops the app: the activity, then the services, as the system does when it ends the process
	public void close()
	{
		// A prompt that is playing ends first: Robolectric's clock stands still while the main
		// thread waits for the player's thread
		for (int i = 0; i < SETTLE_MS / STEP_MS; i++)
		{
			step();
		}

		if (m_bShown)
		{
			m_oAct.pause().stop();
		}

		if (m_oAct != null)
		{
			m_oAct.destroy();
		}

		for (ServiceController<? extends Service> oServ : m_oServs.values())
		{
			oServ.destroy();
		}
		m_oServs.clear();
	}
}
