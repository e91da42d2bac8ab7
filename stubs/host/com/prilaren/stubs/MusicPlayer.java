/*
 * Stand-in for the phone's music player: the playback service of com.android.music that the
 * app's MscAgent binds. It keeps a queue of audio IDs, a position in it and a playing flag; it
 * makes no sound. MusicPlayer.bind puts it into the Robolectric host as that service.
 */
package com.prilaren.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.music.IMediaPlaybackService;

import org.robolectric.Shadows;

import java.util.ArrayList;

public class MusicPlayer extends IMediaPlaybackService.Stub
{
	public static final ComponentName COMPONENT = new ComponentName("com.google.android.music",
			"com.android.music.MediaPlaybackService");

	private final ArrayList<Long> m_alQueue = new ArrayList<Long>();
	private int m_iPos = -1;
	private boolean m_bPlaying = false;

	// Makes binding to the player's service in the host hand out this player
	public static MusicPlayer bind(Application oApp)
	{
		MusicPlayer oPlayer = new MusicPlayer();

		Shadows.shadowOf(oApp).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(COMPONENT), COMPONENT, oPlayer);
		return oPlayer;
	}

	public synchronized boolean isPlaying()
	{
		return m_bPlaying;
	}

	public synchronized void play()
	{
		m_bPlaying = m_iPos >= 0;
	}

	public synchronized void pause()
	{
		m_bPlaying = false;
	}

	public synchronized void stop()
	{
		m_bPlaying = false;
	}

	public synchronized void next()
	{
		if (m_iPos >= 0)
		{
			m_iPos = (m_iPos + 1) % m_alQueue.size();
		}
	}

	public synchronized void prev()
	{
		if (m_iPos > 0)
		{
			m_iPos--;
		}
	}

	public synchronized long seek(long pos)
	{
		// Tracks have no length here: every track is at its start
		return 0;
	}

	public synchronized ArrayList<Long> getQueue()
	{
		return new ArrayList<Long>(m_alQueue);
	}

	public synchronized int getQueuePosition()
	{
		return m_iPos;
	}

	public synchronized void open(long[] list, int position)
	{
		m_alQueue.clear();
		enqueue(list, 0);
		m_iPos = m_alQueue.isEmpty() ? -1 : Math.min(Math.max(position, 0), m_alQueue.size() - 1);
	}

	public synchronized void enqueue(long[] list, int action)
	{
		int iFirst = m_alQueue.size();

		for (long lId : list)
		{
			m_alQueue.add(lId);
		}

		// Action 1 plays the first new track now
		if (!m_alQueue.isEmpty() && (m_iPos < 0 || action == 1))
		{
			m_iPos = Math.min(iFirst, m_alQueue.size() - 1);
		}
	}

	public synchronized int removeTracks(int first, int last)
	{
		int iLast = Math.min(last, m_alQueue.size() - 1);
		int iCnt = Math.max(iLast - first + 1, 0);

		m_alQueue.subList(first, first + iCnt).clear();

		if (m_alQueue.isEmpty())
		{
			m_iPos = -1;
			m_bPlaying = false;
		}
		else if (m_iPos > iLast)
		{
			m_iPos -= iCnt;
		}
		else if (m_iPos >= first)
		{
			m_iPos = Math.min(first, m_alQueue.size() - 1);
		}
		return iCnt;
	}
}
