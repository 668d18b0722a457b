/*
 * An IntentService that loads, expands and saves a playlist, one request at a time on its worker
 * thread. It keeps the latest result in the static currentPlaylist and reports each outcome as a
 * local broadcast whose action starts with the action prefix. Every status change is also
 * committed to a private SharedPreferences file, so other components can poll it through the
 * static is... helpers. A CANCEL intent is handled in onStartCommand on the main thread: it sets
 * the cancelled flag and cancels the running loader or expander. onHandleIntent checks these
 * afterwards to report the cancellation.
 */
package com.mivorio.dev640835.app641925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377395_PlaylistManager extends IntentService {
	
	/**
	 * Shared through static accessors, so it outlives any single service instance. It is replaced
	 * only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;

	public Audio377395_PlaylistManager() {
		super("Audio377395_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio377395_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra defaults to 24 hours instead.
		intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Returns null for a stale, failed, cancelled or missing file, and the status set here says
	 * which. A cancelled loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(Audio377395_PlaylistManager.this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long difference = now-loader.timestamp;
					// A negative difference means the saved timestamp is in the future, and that
					// also counts as stale. Example: with a 24-hour limit of 86,400,000 ms, a file
					// saved 25 hours ago (difference 90,000,000) is STALE.
					if (maxAgeMillis > 0 && (difference < 0 || difference > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, the same name
		// setStatus writes to. PlaylistStatus.valueOf throws if the stored string is not one of
		// its constants.
		final SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev640835.app641925.Audio377395.PlaylistManager"+".";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// A SAVE intent has already set SAVING. It is set again here for the expand-then-save
		// path.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(Audio377395_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (final IOException e) {
			// Falls through to the error status and broadcast below. Only a successful save
			// returns early.
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a status poll from another component right after
				// this call sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status that was just set, so receivers can tell which
		// operation failed.
		intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so no request can be handled before onCreate
		// has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not flagged while saving, so a write in progress is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the extra is absent. createLoadIntent always supplies
				// 0, which disables the check.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes precedence, so a playlist that loaded anyway is still
				// reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null){
					final Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the miss.
					broadcast.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is assigned before sending, so a receiver calling
						// getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylistTmp = currentPlaylist;
				if (oldPlaylistTmp != null) {
					final String oldPlaylistId = oldPlaylistTmp.id;
					// A missing resource id extra defaults to 0, which getStringArray cannot
					// resolve.
					final int filesResId = intent.getIntExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (oldPlaylistTmp != null){
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylistTmp.id, oldPlaylistTmp.name); 
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = oldPlaylistTmp.artist;
								expander.album = oldPlaylistTmp.album;
								expander.artwork = oldPlaylistTmp.artwork;
								expander.genre = oldPlaylistTmp.genre;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the cancelled flag was set before expanding, the branch above has already
					// broadcast. In that case the playlist stays null, and the !cancelled guard
					// below prevents a second error broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so listeners learn of the new
							// playlist before the save finishes.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current. If none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				//Nothing to do
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This literal equals getActionPrefix()+"action.CANCEL". The intent is still passed to
		// super, so it is queued, and onHandleIntent does nothing with it.
		if (intent != null && "com.mivorio.dev640835.app641925.Audio377395.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
