package com.prilaren.cvc;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.IBinder;
import android.provider.MediaStore;

import com.prilaren.utility.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class MscAgent {
	/**
	 * All supported actions.
	 */
	public static final String ACT_PAUSE = "pause";
	public static final String ACT_PLAY = "play";
	public static final String ACT_NEXT = "next";
	public static final String ACT_PREV = "previous";
	public static final String ACT_RESUME = "resume";
	public static final String ACT_PLAYLST = "playlist";
	/**
	 * Player IDs.
	 */
	public static final int PLAYER_NONE = -1;
	public static final int PLAYER_STD = 0;
	public static final int PLAYER_HTC = 1;
	/**
	 * Service names, indexed by player ID.
	 */
	private static final ComponentName COMP_NAME[] = {
			new ComponentName("com.google.android.music", "com.android.music.MediaPlaybackService"),
			new ComponentName("com.htc.music", "com.htc.music.MediaPlaybackService") };
	/**
	 * Rules for music player selection.
	 */
	private static boolean PLAYER_RULE[] = { true,
											 android.os.Build.MODEL.startsWith("HTC") || android.os.Build.MODEL.startsWith("htc") };
	/**
	 * Music service is available or not.
	 */
	private static boolean m_bMscAva = false;
	/**
	 * Selected player ID.
	 */
	private static int m_iPlayer = PLAYER_NONE;
	/**
	 * Audio manager related filed.
	 */
	private static int AUDIOFOCUS_GAIN_TRANSIENT = 0;
	private static Class< ? > m_oCls_AudListener = null;
	private static Method m_oMet_Aud_ReqFocus = null;
	private static Method m_oMet_Aud_AbdFocus = null;
	private static boolean m_bLoaded = false;
	/**
	 * Reference of standard music service.
	 */
	private com.android.music.IMediaPlaybackService m_oMscServ_Std = null;
	/**
	 * Reference of htc music service.
	 */
	private com.htc.music.IMediaPlaybackService m_oMscServ_Htc = null;
	/**
	 * Application context.
	 */
	private Context m_oContext = null;
	/**
	 * Audio manager.
	 */
	private AudioManager m_oAud = null;
	/**
	 * Connection ready.
	 */
	private boolean m_bPlayer = false;
	/**
	 * Previous volume of music stream.
	 */
	private int m_iMscVol = 0;
	/**
	 * Whether music should be resumed on release.
	 */
	private boolean m_bResume = false;
	/**
	 * Information of connection.
	 */
	private ServiceConnection m_oConn = new ServiceConnection() {
		/**
		 * Hook for binder.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (PLAYER_NONE == m_iPlayer)
				Log.e("Without suitable player");
			else if (PLAYER_HTC == m_iPlayer)
				m_oMscServ_Htc = com.htc.music.IMediaPlaybackService.Stub.asInterface(service);
			else
				m_oMscServ_Std = com.android.music.IMediaPlaybackService.Stub.asInterface(service);
			m_bResume = m_bResume || pauseMusic(true);
		}
		/**
		 * For clean up kill by force.
		 */
		public void onServiceDisconnected(ComponentName className) {
			if (m_oMscServ_Htc != null) {
				synchronized (m_oMscServ_Htc) {
					m_oMscServ_Htc = null;
				}
			}
			else if (m_oMscServ_Std != null) {
				synchronized (m_oMscServ_Std) {
					m_oMscServ_Std = null;
				}
			}
		}
	};

	private MscAgent(Context c) {
		super();
		if (m_bMscAva) {
			ComponentName cTargetComp = COMP_NAME[m_iPlayer];
			ActivityManager oActMgr = ((ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE));
			List<ActivityManager.RunningServiceInfo> vecRuTasks = oActMgr.getRunningServices(2048);
			Intent oScvIt = new Intent();
			int iLen = ((null == vecRuTasks) ? 0 : vecRuTasks.size());
			int iTop = iLen - 1;
			boolean bFind = false;
			m_oContext = c;
			m_oAud = (AudioManager)m_oContext.getSystemService(Context.AUDIO_SERVICE);
			oScvIt.setComponent(cTargetComp);
			// Check the requested service is running
			while (!bFind && iTop >= 0) {
				bFind = vecRuTasks.get(iTop).service.equals(cTargetComp);
				iTop--;
			}
			// If not running, start it explicitly before binding
			if (!bFind) {
				Log.w("startService: %s", cTargetComp);
				m_oContext.startService(oScvIt);
			}
			// Bind service
			m_bPlayer = m_oContext.bindService(oScvIt, m_oConn, Context.BIND_AUTO_CREATE);
			if (!m_bPlayer) {
				Log.e("bineService failed: %s", cTargetComp);
			}
		}
		else
			Log.w("Music functions disabled.");
	}

	/**
	 * Create music utility.
	 *
	 * @param oCtx
	 *            Application context.
	 */
	public static MscAgent createInst(Context oCtx) {
		int i = 0;
		
		loadAudMgrClass();
		i = PLAYER_RULE.length - 1;
		while (m_iPlayer == PLAYER_NONE && i >= 0) {
			if (PLAYER_RULE[i])
				m_iPlayer = i;
			i--;
		}
		if (null == oCtx) {
			Log.e("Context is null");
			return null;
		}
		else if (m_iPlayer == PLAYER_NONE) {
			Log.w("Without suitable player: %s", android.os.Build.MODEL);
			return null;
		}
		return new MscAgent(oCtx);
	}

	/**
	 * If the Music service unavailable, any function is nothing to do.
	 *
	 * @return If the Music service is available, return true.
	 */
	public static boolean isMscFuncSup() {
		return m_bMscAva;
	}

	/**
	 * Load Android audio manger methods.
	 */
	protected final static boolean loadAudMgrClass() {
		if (!m_bLoaded) {
			try {
				Field oFld;
				m_oCls_AudListener = Class.forName("android.media.AudioManager$OnAudioFocusChangeListener");
				m_oMet_Aud_ReqFocus = AudioManager.class.getDeclaredMethod("requestAudioFocus", m_oCls_AudListener, Integer.TYPE, Integer.TYPE);
				m_oMet_Aud_AbdFocus = AudioManager.class.getDeclaredMethod("abandonAudioFocus", m_oCls_AudListener);
				oFld = AudioManager.class.getDeclaredField("AUDIOFOCUS_GAIN_TRANSIENT");
				AUDIOFOCUS_GAIN_TRANSIENT = oFld.getInt(null);
			} catch (Exception e) {
				Log.w("Load unnecessary function failed", e);
			}
			m_bLoaded = true;
		}
		return m_bLoaded;
	}

	/**
	 * Pause music player.
	 * @param bLowVol
	 * 			Reduce volume or not
	 */
	private boolean pauseMusic(boolean bLowVol) {
		boolean bRes = false;
		Object obj = (PLAYER_HTC == m_iPlayer) ? m_oMscServ_Htc : m_oMscServ_Std;

		if (obj != null) {
			synchronized (obj) {
				if (obj != null) {
					try {
						if ((PLAYER_HTC == m_iPlayer) && m_oMscServ_Htc.isPlaying()) {
							bRes = true;
							m_oMscServ_Htc.pause();
						}
						else if ((PLAYER_STD == m_iPlayer) && m_oMscServ_Std.isPlaying()) {
							bRes = true;
							m_oMscServ_Std.pause();
						}
					} catch(Exception e) {
						Log.e("pauseMusic failed", e);
					}
				}
			}
		}
		// Request transient audio focus
		if (null != m_oMet_Aud_ReqFocus && null != m_oMet_Aud_AbdFocus) {
			if (null != m_oAud)
				try {
					m_oMet_Aud_ReqFocus.invoke(m_oAud, null, AudioManager.STREAM_MUSIC, AUDIOFOCUS_GAIN_TRANSIENT);
				} catch(Exception e) {
					Log.e("requestAudioFocus failed", e);
				}
		}
		// Mute music stream, keeping the previous volume
		if (bLowVol && null != m_oAud && m_oAud.isMusicActive()) {
			int iVol = m_oAud.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (iVol > 0) {
				m_iMscVol = iVol;
				m_oAud.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
			}
		}
		return bRes;
	}

	private void prepareQueue() {
		Object obj = (PLAYER_HTC == m_iPlayer) ? m_oMscServ_Htc : m_oMscServ_Std;
		if (obj == null)
			return;
		synchronized (obj) {
			// Get status of queue
			int iRes = -1;
			final String PROJECT[] = {
					MediaStore.Audio.Media._ID };
			final String WHERE = String.format("%s!='' AND %s=1",
											   MediaStore.Audio.AudioColumns.TITLE,
											   MediaStore.Audio.AudioColumns.IS_MUSIC);
			try {
				if (PLAYER_HTC == m_iPlayer)
					iRes = m_oMscServ_Htc.getQueuePosition();
				else
					iRes = m_oMscServ_Std.getQueuePosition();
			} catch (Exception ex) {
				Log.e("Check queue state failed", ex);
			}
			if (iRes < 0) {
				final Cursor oCursor = m_oContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						PROJECT,
						WHERE,
						null,
						MediaStore.Audio.Media.TITLE_KEY);
				int iCnt = (oCursor != null) ? oCursor.getCount() : 0;
				// Enqueue all music items
				if (iCnt > 0) {
					oCursor.moveToFirst();
					if (PLAYER_HTC == m_iPlayer) {
						int iList[] = new int[iCnt];
						int iInd = iCnt - 1;
						while (iInd >= 0) {
							iList[iInd] = oCursor.getInt(oCursor.getColumnIndex(MediaStore.Audio.Media._ID));
							oCursor.moveToNext();
							iInd--;
						}
						try {
							m_oMscServ_Htc.enqueue(iList, 1);
						} catch (Exception e) {
							Log.e("Enqueue failed", e);
						}
					}
					else if (PLAYER_STD == m_iPlayer) {
						long lList[] = new long[iCnt];
						int iInd = iCnt - 1;
						while (iInd >= 0) {
							lList[iInd] = oCursor.getInt(oCursor.getColumnIndex(MediaStore.Audio.Media._ID));
							oCursor.moveToNext();
							iInd--;
						}
						try {
							m_oMscServ_Std.enqueue(lList, 1);
						} catch (Exception e) {
							Log.e("Enqueue failed", e);
						}
					}
				}
				else {
					Log.w("Music database is empty");
				}
				if (oCursor != null)
					oCursor.close();
			}
		}
	}

	/**
	 * Release music playback service and resume the music paused by this agent.
	 */
	private void release() {
		// Abandon audio focus
		if (null != m_oMet_Aud_AbdFocus && null != m_oAud) {
			try {
				m_oMet_Aud_AbdFocus.invoke(m_oAud, m_oCls_AudListener.cast(null));
			} catch(Exception e) {
				Log.e("abandonAudioFocus failed", e);
			}
		}
		// Resume music paused by this agent
		if (m_bResume)
			resumeMusic();
		m_bResume = false;
		if (m_bPlayer)
			m_oContext.unbindService(m_oConn);
		m_bPlayer = false;
	}

	public static void releaseInst(MscAgent mscInst) {
		if (mscInst != null)
			mscInst.release();
	}

	public boolean isPlayerAvailable() {
		return m_bPlayer;
	}

	/**
	 * Resume music play if any of music was played.
	 */
	private void resumeMusic() {
		Object obj = ((PLAYER_HTC == m_iPlayer) ? m_oMscServ_Htc : m_oMscServ_Std);
		if (obj != null) {
			synchronized(obj) {
				if (obj != null) {
					try {
						if (PLAYER_HTC == m_iPlayer)
							m_oMscServ_Htc.play();
						else
							m_oMscServ_Std.play();
					} catch(Exception e) {
						Log.e("resumeMusic failed", e);
					}
				}
			}
		}
		if (m_iMscVol > 0 && null != m_oAud) {
			m_oAud.setStreamVolume(AudioManager.STREAM_MUSIC, m_iMscVol, AudioManager.FLAG_PLAY_SOUND);
		}
		m_iMscVol = 0;
	}

	/**
	 * For VC, the action could be stop or play.
	 *
	 * @param oAction
	 *            Action in string.
	 * @param iMusicIDs
	 *            Music IDs array.
	 * @param iAlbumIDs
	 *            Album IDs array.
	 */
	public void controlMusic(String oAction, int iMusicIDs[], int iAlbumIDs[]) {
		Object obj = ((PLAYER_HTC == m_iPlayer) ? m_oMscServ_Htc : m_oMscServ_Std);
		if (obj != null) {
			int iMIds[] = null;
			int iBIds[] = null;
			// A non-empty music list always means the playlist action.
			if (null == iMusicIDs || iMusicIDs.length <= 0) {
				iMIds = iMusicIDs;
				iBIds = iAlbumIDs;
				if (ACT_PLAYLST.equalsIgnoreCase(oAction)) {
					Log.w("Without valid music list");
					// Play the current queue instead of the empty music list.
					oAction = ACT_PLAY;
				}
			}
			else if (null == iAlbumIDs || iAlbumIDs.length <= 0) {
				Log.w("Without valid album list");
				iMIds = iMusicIDs;
				iBIds = iAlbumIDs;
				oAction = ACT_PLAYLST;
			}
			else if (iAlbumIDs.length == iMusicIDs.length) {
				iMIds = iMusicIDs;
				iBIds = iAlbumIDs;
				oAction = ACT_PLAYLST;
			}
			else if (iAlbumIDs.length != iMusicIDs.length) {
				int iCnt = iAlbumIDs.length;
				if (iMusicIDs.length < iCnt)
					iCnt = iMusicIDs.length;
				// Copy section of list
				iMIds = new int[iCnt];
				iBIds = new int[iCnt];
				while (iCnt > 0) {
					--iCnt;
					iMIds[iCnt] = iMusicIDs[iCnt];
					iBIds[iCnt] = iAlbumIDs[iCnt];
				}
				Log.w("Music list not match with album list: %d, %d", iMusicIDs.length, iAlbumIDs.length);
				oAction = ACT_PLAYLST;
			}
			synchronized(obj) {
				if (obj != null) {
					boolean bPlay = true;
					Exception ex = null;
					try {
						if (ACT_PLAY.equalsIgnoreCase(oAction) || ACT_RESUME.equalsIgnoreCase(oAction)) {
							m_bResume = true;
							if (PLAYER_HTC == m_iPlayer) {
								if (m_oMscServ_Htc.isPlaying())
									bPlay = false;
							}
							else if (m_oMscServ_Std.isPlaying())
								bPlay = false;
						}
						else if (ACT_PAUSE.equalsIgnoreCase(oAction)) {
							// Wait for next commands to resume player
							m_bResume = false;
							bPlay = false;
							if (PLAYER_HTC == m_iPlayer) {
								if (m_oMscServ_Htc.isPlaying())
									m_oMscServ_Htc.pause();
							}
							else if (PLAYER_STD == m_iPlayer) {
								if (m_oMscServ_Std.isPlaying())
									m_oMscServ_Std.pause();
							}
						}
						else if (ACT_NEXT.equalsIgnoreCase(oAction)) {
							m_bResume = true;
							Log.w("Action not supported: %s", oAction);
							// Without a queue, prepare one and play it instead
							if (PLAYER_HTC == m_iPlayer) {
								bPlay = m_oMscServ_Htc.getQueuePosition() < 0;
								if (!bPlay)
									m_oMscServ_Htc.next();
							}
							else {
								bPlay = m_oMscServ_Std.getQueuePosition() < 0;
								if (!bPlay)
									m_oMscServ_Std.next();
							}
						}
						else if (ACT_PREV.equalsIgnoreCase(oAction)) {
							m_bResume = true;
							Log.w("Action not supported: %s", oAction);
							// Without a queue, prepare one and play it instead
							if (PLAYER_HTC == m_iPlayer) {
								bPlay = m_oMscServ_Htc.getQueuePosition() < 0;
								if (!bPlay) {
									m_oMscServ_Htc.seek(0);
									m_oMscServ_Htc.prev();
								}
							}
							else {
								bPlay = m_oMscServ_Std.getQueuePosition() < 0;
								if (!bPlay) {
									m_oMscServ_Std.seek(0);
									m_oMscServ_Std.prev();
								}
							}
						}
						else {
							m_bResume = true;
							bPlay = false;
							if (PLAYER_HTC == m_iPlayer) {
								m_oMscServ_Htc.stop();
								// To avoid the fact that task list over the cab size
								m_oMscServ_Htc.removeTracks(0, Integer.MAX_VALUE);
								m_oMscServ_Htc.setAlbumQueue(iBIds);
								m_oMscServ_Htc.open(iMIds, 0);
								m_oMscServ_Htc.play();
							}
							else {
								long uiIds[] = new long[iMIds.length];
								int iInd = iMIds.length - 1;
								while (iInd >= 0) {
									uiIds[iInd] = iMIds[iInd];
									iInd--;
								}
								m_oMscServ_Std.stop();
								// To avoid the fact that task list over the cab size
								m_oMscServ_Std.removeTracks(0, Integer.MAX_VALUE);
								m_oMscServ_Std.open(uiIds, 0);
								m_oMscServ_Std.play();
							}
						}
					} catch (Exception e) {
						ex = e;
						bPlay = false;
					}
					if (bPlay) {
						prepareQueue();
						try {
							if (PLAYER_HTC == m_iPlayer)
								m_oMscServ_Htc.play();
							else
								m_oMscServ_Std.play();
						} catch (Exception e) {
							ex = e;
						}
					}
					if (ex != null)
						Log.e("%s failed", ex, oAction);
				}
			}
		}
		// Restore music stream volume
		if (m_iMscVol > 0 && null != m_oAud) {
			m_oAud.setStreamVolume(AudioManager.STREAM_MUSIC, m_iMscVol, AudioManager.FLAG_PLAY_SOUND);
		}
		m_iMscVol = 0;
	}

	/**
	 * Set the usability of music service.
	 *
	 * @param bSup
	 *            true for supporting.
	 */
	public static void setMscFuncSup(boolean bSup) {
		m_bMscAva = bSup;
	}

	/**
	 * Pause music playing.
	 */
	public void pauseMusic() {
		m_bResume = m_bResume || pauseMusic(true);
	}
}
