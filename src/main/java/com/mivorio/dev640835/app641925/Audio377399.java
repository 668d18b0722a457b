package com.mivorio.dev640835.app641925;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio377399 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * One checker shared by every instance of the activity; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();
	private static boolean enabled = true;
		/**
		 * Obtained in onCreate; every receiver of this activity is registered through it, so only
		 * broadcasts sent inside this process reach them.
		 */
		private LocalBroadcastManager localBroadcastManager;
		/**
		 * Non-null exactly while registered: onStart creates and registers it only when null, and
		 * onStop unregisters it and sets it back to null, which prevents a second registration on
		 * a repeated onStart.
		 */
		private Audio377399.AudioServiceReceiver audioServiceReceiver;

		/**
		 * Follows the same create-in-onStart, clear-in-onStop pairing as the audio service
		 * receiver.
		 */
		private Audio377399.SetRingtoneReceiver setRingtoneReceiver;

		/**
		 * Receives the playlist manager's loaded, not loaded, expanded, saved and error
		 * broadcasts; created and registered in onStart only when null, cleared in onStop.
		 */
		private Audio377399.PlaylistManagerReceiver playlistManagerReceiver;


	/**
	 * Set from the swatch in onToolbarSwatchReady and applied as the background of the music
	 * controls.
	 */
	private int toolbarColor;

		/**
		 * True when the resource track list can be expanded by the playlist manager; it decides
		 * whether the playlist is loaded, saved and refreshed through that service, and it is kept
		 * across recreation as PlaylistIsExpandable.
		 */
		private boolean playlistExpandable;
		/**
		 * When true, the next service connection or refreshList plays track 0 and then clears it;
		 * onCreate starts it at false.
		 */
		private boolean pendingRefresh;

		protected RecyclerView playlistRecycler;
		protected LinearLayoutManager layoutManager;
				/**
				 * The options menu's refresh item while refreshNeeded holds; null before the menu
				 * exists and after the refresh action is removed, which is what makes
				 * startRefreshAnimation defer the animation.
				 */
				private MenuItem refreshMenuItem;
		/**
		 * Records that the refresh animation must start once the menu item exists; saved as
		 * StartProgressWhenActionReady so a recreated activity resumes the spinner.
		 */
		private boolean refreshInProgress;
		/**
		 * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable
		 * playlists and saved as NeedRefreshAction.
		 */
		private boolean refreshNeeded;
				/**
				 * True from showTrackInfo until the info dialog's OK button or cancel; saved, and
				 * while true onCreate loads the saved playlist with a maximum age of 0 instead of
				 * one day.
				 */
				boolean showingTrackInfo;
		/**
		 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
		 */
		private boolean retainingInstance;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppIdentity, and the share paths pass it
	 * to AppIdentity.getLabel.
	 */
	int accentColor = -1;



		/**
		 * Set when the binder connects and cleared in onDestroy; because binding is asynchronous,
		 * every path that uses it checks for null first.
		 */
		private AudioService audioService;
				/**
				 * The playlist this screen shows; it may be replaced by the service's own instance
				 * when the two match, and by the manager's result when a load or expand finishes.
				 */
				private Playlist playlist;

		/**
		 * Bound in every onStart through cacheServiceConnection; several context menu actions call
		 * it directly when set and fall back to start intents for AudioCacheService when not.
		 */
		private AudioCacheService audioCacheService;
		private boolean cacheServiceBound;
		/**
		 * Cleared when the cache service disconnects.
		 */
		private AudioCacheManager cacheSession;
		/**
		 * The running cache sync; started on each cache service connection and cancelled in
		 * onStop.
		 */
		private Audio377399.CacheSyncTask cacheTask;
						/**
						 * The last text passed to setTrackTitle; it is compared against the
						 * no_track string to decide whether a stopped state shows an empty title,
						 * and it is saved as StatusText.
						 */
						private String statusText;
				// Player type
				private PlayerType playerType = PlayerType.STREAM;
				/**
				 * A single Toast reused by showToast, so a new shuffle or repeat message replaces
				 * the shown one instead of queueing behind it.
				 */
				private Toast toast = null;
		/**
		 * Tint for active controls; applyToolbarTheme replaces this starting value from the
		 * toolbar theme or the toolbar text color.
		 */
		private int activeColor = 0xdfffffff;
		/**
		 * Tint for inactive indicators, derived from activeColor in applyToolbarTheme.
		 */
		private int inactiveColor = 0xdfffffff;

		// Audio controls
		private SeekBar seekBar;
		/**
		 * The seek bar and these views are looked up lazily by the setters and cleared where the
		 * layout may have changed, so a later call finds the current view.
		 */
		private TextView timeCurrentView;
		private TextView timeTotalView;
		/**
		 * Cleared in onStop and playTrack so the next setTrackTitle looks the view up again.
		 */
		private TextView trackTitleView;
		private ImageButton playButton;
		private ImageButton pauseButton;

				// Audio service and binding
				private boolean serviceBound = false;
		/**
		 * True between asking for the audio service binding and its connection; onStop unbinds
		 * when either this or serviceBound is set, so a binding still in progress is also
		 * released.
		 */
		private boolean serviceBindPending = false;


		// Alarm, notify and ringtone setters
		private boolean ringtoneAllowed = false;
		/**
		 * These flags together with ringtoneAllowed decide both which entries onTrackContextMenu
		 * adds for groups 1 to 3 and whether onContextItemSelected acts on those groups; all start
		 * false.
		 */
		private boolean notificationAllowed = false;
		private boolean alarmAllowed = false;

	/**
	 * 1 for ringtone, 2 for notification sound, 3 for alarm, -1 when nothing is pending; the same
	 * number is used as the permission request code, and pendingPermissionTrack holds the playlist
	 * position it applies to.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Gates both the Share context menu entry and its handling in onContextItemSelected.
	 */
	private boolean shareAllowed = true;
	/**
	 * When true the Share item is pinned to the action bar; when false it is removed from the
	 * options menu.
	 */
	private boolean showShareMenu = true;

				// Handler used to run things on the main GUI thread
				private final Handler mainHandler = new Handler();

		// Display rotation
		private int displayRotation = -1;

		// What track should be autoplayed
		private int autoPlayTrack = -1;


	/**
	 * Stores the type and position first, because the rationale dialog and
	 * onRequestPermissionsResult only get them back from these fields. With the storage permission
	 * already granted it sets the sound at once; for example type 2 with position 5 calls
	 * setAsRingtone(5, TYPE_NOTIFICATION) and then clears the pending state.
	 */
	private void requestStoragePermissionThenSet(int type, int itemIndex) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the request waits behind a confirm
			// dialog; OK asks with pendingPermissionRequest as the request code so the result maps
			// back to the same sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Ask for permission
										ActivityCompat.requestPermissions(Audio377399.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									// Cancel and any other button clear the pending state so a
									// later permission result cannot act on a stale track.
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							// Dismissing the dialog without a button also clears the pending
							// request.
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			}
			else {
				// Without a rationale the permission is asked for directly, with the type 1 to 3
				// as request code; the answer arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audio377399.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Already have permission
			switch (type) {
				// Types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm; any
				// other value sets nothing but still clears the pending state below.
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}

	}

		/**
		 * Asks the playlist manager service to load the saved playlist file, passing the allowed
		 * age in milliseconds; onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000) normally and 0
		 * while track info is showing. The answer arrives later as a PLAYLIST_LOADED or
		 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
		 */
		private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.action.LOAD",
				null,
				this,
				Audio377399_PlaylistManager.class
		);
		intent.putExtra(
				"com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME",
				"Audio377399_playlist.json");
		intent.putExtra(
				"com.mivorio.dev640835.app641925.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

		// Brings the cache states of the playlist items in line with the player
		final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by cacheServiceConnection before execute; the background loop reads the playlist and
		 * both services through this reference.
		 */
		Audio377399 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Returns true when any cache entry's flag or state was changed, which is what makes
		 * onPostExecute redraw the list; each loop checks isCancelled so onStop's cancel(true)
		 * ends it early.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Being on Wi-Fi decides whether a downloaded file may be used. Being
				// connected decides whether queued items are started.
				boolean wifiCanWork = ConnectivityChecker.isOnWifi();
				boolean dataCanWork = ConnectivityChecker.isConnected();
				// With a bound audio service the pass also repairs queued, playing and streaming
				// states; without one only the downloaded-file checks in the else branch run.
				if (activity.audioService != null) {
					// We have an audio service so we know what the current
					// item on the playlist is
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist the current item is
					// AudioItem.empty(), so matchesCurrent is false for every item of this one.
					AudioItem currentItem = samePlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					// The size is read once; items are fetched by index each round and null items
					// are skipped.
					int count = activity.playlist.size();
					for(int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						// The item's uri is the key for every cache lookup and update below.
						String filename = item.uri;
						boolean matchesCurrent = item.matches(currentItem);

						// If we have a current cache entry, we need to do some cleanup
						if (activity.audioCacheService.containsItem(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

							// A cached entry loses its flag when not on Wi-Fi, the local
							// name is null or empty, or the file no longer exists.
							if (cacheItem.keep) {
								// A kept entry stays kept only when all five checks pass: on
								// Wi-Fi, the service still bound, a non-empty local name, and the
								// cached file present on disk. For example, off Wi-Fi the flag is
								// cleared even though the file exists.
								boolean canUseFile = wifiCanWork &&
										(activity.audioCacheService != null) &&
										(cacheItem.localFileName != null) &&
										(cacheItem.localFileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(filename))).exists();

								if (!canUseFile) {
									activity.audioCacheService.setItemFlag(filename, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded but unkept entry is flagged as kept when its file
								// is usable, otherwise reset to NONE; both outcomes count as a
								// change.
								boolean canUseFile = wifiCanWork &&
										(activity.audioCacheService != null) &&
										(cacheItem.localFileName != null) &&
										(cacheItem.localFileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(filename))).exists();

								if (canUseFile) {
									activity.audioCacheService.setItemFlag(filename, true);
								}
								else {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// Second, clean up the queued and playing states
							CacheItem.CacheState originalState = cacheItem.state;
							// Queued items start their download only while connected, and only
							// when the item is downloadable and not a live stream; when not
							// connected the queued state is left alone.
							if (dataCanWork && (originalState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadAudio(item.uri);
								}
							}
							else if (originalState == CacheItem.CacheState.PLAYING ||
									originalState == CacheItem.CacheState.STREAMING)
							{
								// Playing and streaming only stay for the current item
								// of the playlist that is playing
								boolean shouldStop = !samePlaylist || !matchesCurrent;

								// Playing or streaming states of any item other than the service's
								// current item of this playlist are turned into STOPPED.
								if (shouldStop) {
									activity.audioCacheService.setItemStatus(filename,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Do some checks to see if the cache entry for the current
						// song should show paused or playing
						if (samePlaylist && matchesCurrent) {
							// This runs after the cleanup, so the current item of the played
							// playlist ends with STREAMING, PLAYING or PAUSED taken from the live
							// service; any other service state leaves the entry as it is.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(filename,
											CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setItemStatus(filename,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(filename,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// No audio service, so only the downloaded files are checked
					int count = activity.playlist.size();
					// The no-service pass runs only the kept and downloaded file checks; queued,
					// playing and streaming states are not touched.
					for(int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String filename = item.uri;
						// If we have a current cache entry, we need to do some cleanup
						if (activity.audioCacheService.containsItem(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

							if (cacheItem.keep) {
								boolean canUseFile = wifiCanWork &&
										(activity.audioCacheService != null) &&
										(cacheItem.localFileName != null) &&
										(cacheItem.localFileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(filename))).exists();

								if (!canUseFile) {
									activity.audioCacheService.setItemFlag(filename, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean canUseFile = wifiCanWork &&
										(activity.audioCacheService != null) &&
										(cacheItem.localFileName != null) &&
										(cacheItem.localFileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(filename))).exists();

								if (canUseFile) {
									activity.audioCacheService.setItemFlag(filename, true);
								} else {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Runs on the main thread; the adapter is refreshed only when the task was not cancelled,
		 * something changed and the recycler exists.
		 */
		@Override
		protected final void onPostExecute(Boolean updated) {
			if (!isCancelled() && updated && activity.playlistRecycler != null) {
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

		// Sets the text for the total time
				private void setTimeTotal(String value) {
			// Looked up on first use, so calls before the controls are inflated silently do
			// nothing.
			if (timeTotalView == null) {
				timeTotalView = (TextView) findViewById(R.id.time_total);
			}

			if (timeTotalView != null) {
				timeTotalView.setText(value);
			}
		}

		/**
		 * Builds "Title (Album, Year, Artist)" leaving out empty parts and the brackets when all
		 * three are empty, then adds the uri after a space for shareable items. For example title
		 * "Song", no album, year "1999" and artist "Band" gives "Song (1999, Band)". With no title
		 * the uri alone is used, and the result is always wrapped in the listening_to string.
		 */
		private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String originalTitle = item.title;
			if (originalTitle != null && originalTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackYear = item.year;
				String trackArtist = item.artist;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;

				trackDescription = originalTitle;

				// The order is fixed as album, year, artist, each joined by ", " only when an
				// earlier part was written.
				if (hasAlbum || hasYear || hasArtist) {
					trackDescription += " (";
					if (hasAlbum) {
						trackDescription += trackAlbum;
						if (hasYear) {
							trackDescription += ", " + trackYear;
						}
						if (hasArtist) {
							trackDescription += ", " + trackArtist;
						}
					}
					else if (hasYear) {
						trackDescription += trackYear;
						if (hasArtist) {
							trackDescription += ", " + trackArtist;
						}
					}
					else if (hasArtist) {
						trackDescription += trackArtist;
					}
					trackDescription += ")";
				}

				if (item.isShareable()) {
					if (trackDescription.length() > 0) {
						trackDescription += ' ';
					}
					trackDescription += item.uri;
				}
			}
			else {
				// Without a title the uri is used when non-empty; with neither, an empty string
				// goes into listening_to.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

		/**
		 * Updates the controls from the audio service's broadcasts; every action is ignored unless
		 * the service's playlist matches this one.
		 */
		public class AudioServiceReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (!isPlayingThisPlaylist()) return;

				// The STATE extra must hold the exact name of an AudioService.PlaybackState
				// constant, since Enum.valueOf throws for any other string.
				if ("com.mivorio.dev640835.app641925.broadcast.STATE_CHANGED".equals(action)) {
					// Update cursor and text views when the state changes
					String playbackStateString = intent.getStringExtra(
							"com.mivorio.dev640835.app641925.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev640835.app641925.extra.PLAYER_TYPE",
							0);

					AudioService.PlaybackState playbackState =
							AudioService.PlaybackState.valueOf(playbackStateString);

					switch (playbackState) {
						// Preparing shows the new track title, the pause button and a zeroed
						// position before any progress arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							showProgressBar();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");

							break;
						// Playing reloads duration, position and title through refreshPlaybackUi,
						// which also starts the once-a-second progress updater.
						case Playing:
							refreshPlaybackUi();
							updatePlayButtons(true);
							showProgressBar();
							break;
						// Paused blinks the elapsed time; showProgressBar on the other states
						// stops the blinking.
						case Paused:
							updatePlayButtons(false);
							if (blinkController != null) {
								blinkController.start();
							}
							break;
						// Stopped zeroes the position and clears the title only when it showed a
						// real track, so the no_track text stays as it is.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							updatePlayButtons(false);
							showProgressBar();
							if (statusText != null &&
								!statusText.equals(
									getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
					}
					// After every state change the rows are redrawn so their play state follows
					// the service.
					RecyclerView.Adapter adapter =
						playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev640835.app641925.broadcast.POSITION_CHANGED".equals(
						action)) {
					// The position extra is in the same unit as the seek bar's maximum, the
					// service's duration, and is formatted by TimeFormat for the elapsed label.
					if (seekBar != null) {
						int progress = intent.getIntExtra(
								"com.mivorio.dev640835.app641925.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormat.format(progress));
					}
				}
				else if ("com.mivorio.dev640835.app641925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Set the now playing text
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; a non-empty text while the service is stopped
					// after a real track becomes empty instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							// We were playing a real track, not "no track",
							// so show stopped instead of no track
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev640835.app641925.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev640835.app641925.broadcast.ERROR".equals(action)) {
					// A service error message replaces the title; a missing message changes
					// nothing.
					String errorText = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}

		/**
		 * Registered in onStart for the ringtone service's done and error broadcasts.
		 */
		public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev640835.app641925.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev640835.app641925.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

		/**
		 * Takes over the playlist that the playlist manager loaded or expanded, reapplies the
		 * user's shuffle and repeat modes, and hands it to the service.
		 */
		public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because afterwards the
				// comparison would use the new instance; a service without a playlist counts as
				// using this one.
				boolean wasUsingThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));

				// Modes come from preferences so the loaded playlist follows the user's current
				// choices rather than the values stored with it.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The broadcast carries no playlist; the result is read from the manager's static
				// current playlist.
				Playlist loadedPlaylist =
						Audio377399_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;

					// The service gets the new instance first so refreshList and the indicators
					// work against the same object the service plays.
					applyPlaylistToService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the playlist back through the manager now that the preference modes
					// are applied.
					savePlaylist();

					// When the service was on this playlist it is handed the new instance again
					// and its playlistIndex reset to 0.
					if (wasUsingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}

					refreshPlaybackUi();

					// A paused playlist resumes the blinking elapsed time once the UI has been
					// refreshed.
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null) {
							blinkController.start();
						}
					}

				}
			}
			else if ("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading the saved playlist failed, so expand it instead
				expandPlaylist();
			}
			else if ("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same takeover as the loaded case, but without saving here since the expand
				// request asks the manager to save after expanding; the refresh animation stops
				// even when no playlist came back.
				boolean wasUsingThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist =
						Audio377399_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;

					applyPlaylistToService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasUsingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is the name of a PlaylistStatus constant; only an expanding
				// error stops the refresh animation.
				String playlistStatus = intent.getStringExtra(
						"com.mivorio.dev640835.app641925.PlaylistManager.extra.STATUS");

				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch(status) {
						case ERROR_SAVING:

							break;
						case ERROR_LOADING:

							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

		public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {


		}
	}

		/**
		 * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog and
		 * onPrepareDialog switch on them.
		 */
		private static final int DIALOG_SHOW_TRACK_INFO = 2;
		private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * These fields hold the info dialog's content between showTrackInfo and onPrepareDialog and
	 * are saved in the instance state so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog; read from the live view in onSaveInstanceState and
	 * restored by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched; saved as GettingTrackInfo so a recreated activity
	 * knows a fetch was running, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	LoadTask infoTask;
	/**
	 * The inflated info layout, created once in onCreateDialog and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Uri of the last live stream whose metadata fetch failed; isNewTrackHtml compares against it,
	 * and it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	// Keeps the current track of the service's playlist when a new
	// instance of the same playlist is handed to the service
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist; a service with no playlist
		// simply receives the new one below.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// When the service already holds this activity's current playlist instance the
				// index carry-over is skipped and only the playback state is copied.
				if (!servicePlaylist.sameAs(playlist)) {
					// A service playing an unrelated playlist is left untouched by returning
					// before setPlaylist.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's index is used when it points at the service's current
					// item; otherwise the current item is searched in the new playlist by item and
					// then by uri. For example, with index -1 and current uri "b.mp3" at position
					// 3 of the new list, the index becomes 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not valid for the new playlist leaves that playlist's own current
					// index.
					if (newPlaylist.isValid(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service always ends on the new instance with playlistIndex reset to 0, the same
			// pairing used everywhere setPlaylist is called.
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * Called by the fetch callbacks; it drops the task references at once and posts the dialog
	 * work to the main handler, replacing the progress dialog with the info dialog.
	 */
	void showTrackInfo(final AudioItem pendingItem,
							   final ShoutcastInfo meta)
	{
		this.infoTask = null;
		this.pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// ShoutcastInfo.empty() is compared by identity, so only that exact object or
					// null means no details were fetched; then only the title is shown.
					if (meta == null || meta == ShoutcastInfo.empty()) {
						// Could not get details
						trackInfoTitle = pendingItem.title;
						trackInfoShoutcast = "";
					}
					else {
						// Populate the details
						String title;
						String shoutcastDetails;

						String lineSeparator = System.getProperty("line.separator");

						// A non-empty current song is put after a blank line; for example "Radio
						// X" with song "Tune" gives "Radio X", two line separators, then "Tune".
						if (meta.getCurrentSong().length() > 0) {
							title = pendingItem.title + lineSeparator + lineSeparator +
									meta.getCurrentSong();
						}
						else {
							title = pendingItem.title;
						}

						// Server status 0 is shown as offline and any other value as online,
						// followed by listener counts, peak, maximum and bitrate on separate
						// lines.
						shoutcastDetails = getString(
								meta.serverStatus == 0 ?
										R.string.metadata_status_offline :
										R.string.metadata_status_online)
								+ lineSeparator +
								getString(
										R.string.metadata_current_listeners,
										meta.currentListeners,
										meta.uniqueListeners)
								+ lineSeparator +
								getString(
										R.string.metadata_peak_listeners,
										meta.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners,
										meta.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate,
										meta.bitrate);

						trackInfoTitle = title;
						trackInfoShoutcast = shoutcastDetails;
					}

					// Artist, album and year are cleared on this path, so their sections stay
					// hidden and only title, stream details and description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog calls onCreateDialog only the first time for this id and
					// onPrepareDialog every time, which is where these fields reach the views.
					showDialog(DIALOG_SHOW_TRACK_INFO);

					isNewTrackHtml(pendingItem.uri);
				}
			});
		}
	}

	// The step of showTrackInfo the track info helpers leave out: a newly
	// shown dialog starts scrolled to the top
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * True when the uri is non-null and not the last stream whose fetch failed; a null uri gives
	 * false, so no fetch is started for it.
	 */
	private boolean isNewTrackHtml(String filename) {
		return filename != null && !filename.equals(lastBadHtml);
	}

		/**
		 * Dispatches the music control buttons by view id; a null view does nothing.
		 */
		@Override
			public void onClick(View view) {
			if (view != null) {
				final int id = view.getId();

				// Play hands this playlist to the service and starts its play action at the
				// playlist's current index, or 0 when there is no playlist.
				if (id == R.id.play) {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
						startService(new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass()).putExtra(
								"com.mivorio.dev640835.app641925.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0)
							.putExtra("com.mivorio.dev640835.app641925.extra.PLAYER_TYPE",
								0));

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				else if (id == R.id.pause) {
					if (audioService != null) {
						startService(new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
						));
					}
				}
				else if (id == R.id.stop) {
					if (audioService != null) {
						startService(new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
						));
					}
				}
				else if (id == R.id.prev) {
					// Previous goes to the service only while it holds this playlist; otherwise
					// just the local cursor moves and the rows are redrawn, and without a playlist
					// a toast reports it.
					if (isPlayingThisPlaylist()) {
						startService(new Intent(
								audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass()
						));
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				else if (id == R.id.next) {
					// Next mirrors previous, advancing the local playlist as a manual advance when
					// the service holds another playlist.
					if (isPlayingThisPlaylist()) {
						startService(new Intent(
								audioService.getNextAction(),
								null,
								this,
								audioService.getClass()));
					}
					else {
						if (playlist != null) {
							playlist.advance(Playlist.TrackAdvance.MANUAL);
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				else if (id == R.id.indicator_shuffle) {

					// Any mode other than SEQUENTIAL is treated as on, so the toggle turns it to
					// SEQUENTIAL.
					final Playlist.ShuffleMode shuffle = getShuffleMode();
					if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
				}
				else if(id == R.id.indicator_repeat) {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
					// each new mode.
					final Playlist.RepeatMode repeat = getRepeatMode();
					switch (repeat) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
					}
				}
			}
		}

		@Override
			protected boolean isToolbarEnabled() {
			return true;
		}

		/**
		 * A swatch of -1 means none, so the controls keep their background; the text color is
		 * always passed on, and applyToolbarTheme treats -1 as a request to resolve colors from
		 * the theme.
		 */
		@Override
			protected void onToolbarSwatchReady(int swatchColor, int textColor) {
			if (swatchColor != -1) {
				toolbarColor = swatchColor;
				LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
				if (musicControls != null) {
					musicControls.setBackgroundColor(toolbarColor);
				}
			}

			applyToolbarTheme(textColor);
		}

		/**
		 * The item id carries the playlist position and the group carries the action, as set by
		 * menu.add; every group in the switch ends with true even when it did nothing, and only
		 * unknown groups and invalid positions go to the superclass.
		 */
		@Override
			public boolean onContextItemSelected(MenuItem item) {

			final int position = item.getItemId();

			if (position != AdapterView.INVALID_POSITION) {
				int group = item.getGroupId();
				boolean handled = false;
				Intent intent = null;

				switch (group) {
					// Ringtone, notification and alarm first need permission to write system
					// settings; without it the settings screen is offered and onActivityResult
					// continues to the storage permission step.
					case 1: // Ringtone
						if(ringtoneAllowed) {
							if (canWriteSettings()) {
								requestStoragePermissionThenSet(1, position);
								return true;
							} else {
								requestWriteSettingsPermission(1, position);
								return true;
							}
						}
						break;
					case 2: // Notification sound
						if(notificationAllowed) {
							if (canWriteSettings()) {
								requestStoragePermissionThenSet(2, position);
								return true;
							} else {
								requestWriteSettingsPermission(2, position);
								return true;
							}
						}
						break;
					case 3: // Alarm sound
						if(alarmAllowed) {
							if (canWriteSettings()) {
								requestStoragePermissionThenSet(3, position);
								return true;
							} else {
								requestWriteSettingsPermission(3, position);
								return true;
							}
						}
						break;
					// Share sends the track description as plain text; a missing playlist or item
					// only shows a toast.
					case 4: // Share

						// Create share intent
						if (shareAllowed) {
							if (playlist != null) {
								AudioItem chosenItem = playlist.getItem(position);
								if (chosenItem != null) {
									String trackDescription =
										describeTrack(chosenItem);

									// An empty description falls back to listening_to with the
									// app's label.
									if (trackDescription.length() == 0) {
										trackDescription = getString(
											R.string.listening_to,
											AppIdentity.getLabel(this, accentColor));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
								}
								else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					// Track info stores the item and opens the progress dialog; onPrepareDialog
					// for that dialog starts the actual fetch.
					case 6: // Show Track Info
						if (playlist != null) {
							AudioItem target = playlist.getItem(position);
							if (target != null) {
								target.type.isLiveStream();
								this.pendingItem = target;
								this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
						break;
					// Download and play builds a pending play intent for this position that the
					// cache service is given to fire after the download; live streams and
					// undownloadable items fall through.
					case 11: // Download and play
						if (playlist != null) {
							AudioItem chosenItem = playlist.getItem(position);
							if (chosenItem != null && chosenItem.isDownloadable()
									&& !chosenItem.type.isLiveStream()) {
								// Each PendingIntent gets its own code from RequestCodes.
								// With flags 0, an existing PendingIntent with the same code and
								// an equal intent is returned unchanged and keeps its old extras.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = chosenItem.title;
								Intent playIntent = new Intent(
										"com.mivorio.dev640835.app641925.audio.action.PLAY",
										null,
										this,
										AudioService.class);
								// The play intent carries the track index, player type 0, the
								// playlist id when present, the manager's prefix and the title
								// only when it is non-empty.
								playIntent.putExtra("com.mivorio.dev640835.app641925.extra.TRACK_INDEX",
										position);
								playIntent.putExtra("com.mivorio.dev640835.app641925.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev640835.app641925.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra(
										"com.mivorio.dev640835.app641925.extra.PLAYLIST_MANAGER_PREFIX",
										Audio377399_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev640835.app641925.extra.TITLE", title);
								}
								// The manager's load intent is wrapped in a separate PendingIntent
								// with another fresh request code and passed inside the play
								// intent.
								Intent loadIntent = Audio377399_PlaylistManager.createLoadIntent(this,
										"Audio377399_playlist.json");
								playIntent.putExtra(
										"com.mivorio.dev640835.app641925.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent autoplayIntent =
										PendingIntent.getService(this, requestCode, playIntent, 0);
								// A null PendingIntent stops here with a toast and still reports
								// the item as handled.
								if (autoplayIntent == null) {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									return true;
								}
								// A bound cache service is called directly; otherwise the same
								// download with the autoplay intent is requested through a
								// DOWNLOAD start intent.
								if (audioCacheService != null) {
									audioCacheService.download(chosenItem.uri, false, true,
											autoplayIntent);
								}
								else {
									intent = new Intent(
										"com.mivorio.dev640835.app641925.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI",
										chosenItem.uri);
									intent.putExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY_INTENT",
										autoplayIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
						}
						break;
					case 12: // Download
						if (playlist != null) {
							AudioItem chosenItem = playlist.getItem(position);
							if (chosenItem != null && chosenItem.isDownloadable()
									&& !chosenItem.type.isLiveStream()) {
								// Download only: direct call when the cache service is bound,
								// otherwise a DOWNLOAD intent with autoplay off.
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(chosenItem.uri);
									return true;
								}
								intent = new Intent(
									"com.mivorio.dev640835.app641925.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI",
									chosenItem.uri);
								intent.putExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break;
					case 13: // Cancel download
						// Cancelling needs the bound cache service; there is no intent fallback
						// for it.
						if (playlist != null && audioCacheService != null) {
							AudioItem chosenItem = playlist.getItem(position);
							if (chosenItem != null) {
								audioCacheService.cancelDownload(chosenItem.uri);
								return true;
							}
						}
						break;
					// Groups 14 and 15 both play the row.
					case 14: // Play
					case 15:
						playTrack(position);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					case 16: // Pause
						// Pause and stop act only when the service holds this playlist and the
						// position can play; autoplay is turned off before the action is sent.
						if (audioService != null && playlist != null &&
								(playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position))) {
							audioService.playlistIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(intent);
							return true;
						}
						break;
					case 17: // Stop
						if (audioService != null && playlist != null &&
								(playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position))) {
							audioService.playlistIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(intent);
							return true;
						}
						break;
					// Reset rewinds the service to 0 when it plays this playlist and also stores a
					// zero position for the track in the cache; with another playlist only the
					// stored position is reset, and only when the cache service is bound.
					case 18: // Reset
						if (audioService != null && playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position)) {
								audioService.playlistIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setPlaybackPosition(
											playlist.getTrackUri(position), 0);
								}
								handled = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(
										playlist.getTrackUri(position), 0);
								handled = true;
							}

							if (handled) {
								RecyclerView.Adapter adapter =
										playlistRecycler.getAdapter();

								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					case 19: // Delete
						if (playlist != null) {
							AudioItem chosenItem = playlist.getItem(position);
							if (chosenItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteAudio(
											chosenItem.uri);
								}
								else {
									intent = new Intent(
										"com.mivorio.dev640835.app641925.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra(
										"com.mivorio.dev640835.app641925.extra.FROM_URI",
										chosenItem.uri);
									startService(intent);
								}
								return true;
							}
						}
						break;
					default:
						// Unknown groups are left to the superclass.
						return super.onContextItemSelected(item);
				}

				return true;
			}

			return super.onContextItemSelected(item);
		}

		@Override
		public void onDelayedAdLoad()
		{
			super.onDelayedAdLoad();
			AdHelper.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		}

		/**
		 * Negative positions are ignored; the rest play the row.
		 */
		@Override
		public final void onTrackClick(int position) {
			if (position < 0) return;
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		/**
		 * Adds entries whose group is the action and whose item id is the row position, matching
		 * the decoding in onContextItemSelected. The info entry appears only when the row has an
		 * item, and the ringtone entry also needs a phone.
		 */
		@Override
		public final void onTrackContextMenu(ContextMenu menu, int position) {
			if (playlist != null && playlist.isValid(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(6,
							position,
							0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasPhoneService()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}

		@Override
			public void onBackPressed() {
			super.onBackPressed();
		}

		/**
		 * Runs each time a managed dialog is shown; for the info dialog every section is shown
		 * with its heading and divider only when its text is non-empty, and hidden otherwise.
		 */
		@Override
			protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);
			switch (id) {
				case DIALOG_SHOW_TRACK_INFO:
					// The view exists only after onCreateDialog inflated it; the flag keeps a
					// dialog shown after dismissal from being filled again.
					if (showingTrackInfo && trackInfoView != null) {
						TextView title =
								(TextView)trackInfoView.findViewById(
										R.id.title_text);
						if (title != null) {
							// An empty title is replaced by the track_has_no_title string.
							title.setText(
									(trackInfoTitle != null &&
											trackInfoTitle.length() > 0) ?
											trackInfoTitle :
											getString(R.string.track_has_no_title));
						}

						View artistHeader =
								trackInfoView.findViewById(
										R.id.artist_heading);
						View artistDivider =
								trackInfoView.findViewById(R.id.artist_line);
						TextView artist =
								(TextView)trackInfoView.findViewById(
										R.id.artist_text);

						if (trackInfoArtist != null &&
								trackInfoArtist.length() > 0)
						{
							if (artistHeader != null) {
								artistHeader.setVisibility(View.VISIBLE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.VISIBLE);
							}
							if (artist != null) {
								artist.setText(trackInfoArtist);
								artist.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (artistHeader != null) {
								artistHeader.setVisibility(View.GONE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.GONE);
							}
							if (artist != null) {
								artist.setVisibility(View.GONE);
							}
						}

						View albumHeader =
								trackInfoView.findViewById(
										R.id.album_heading);
						View albumDivider =
								trackInfoView.findViewById(R.id.album_line);
						TextView album =
								(TextView)trackInfoView.findViewById(
										R.id.album_text);

						if (trackInfoAlbum != null &&
								trackInfoAlbum.length() > 0)
						{
							if (albumHeader != null) {
								albumHeader.setVisibility(View.VISIBLE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.VISIBLE);
							}
							if (album != null) {
								album.setText(trackInfoAlbum);
								album.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (albumHeader != null) {
								albumHeader.setVisibility(View.GONE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.GONE);
							}
							if (album != null) {
								album.setVisibility(View.GONE);
							}
						}

						View yearHeader =
								trackInfoView.findViewById(R.id.year_heading);
						View yearDivider =
								trackInfoView.findViewById(R.id.year_line);
						TextView year =
								(TextView)trackInfoView.findViewById(
										R.id.year_text);

						if (trackInfoYear != null &&
								trackInfoYear.length() > 0)
						{
							if (yearHeader != null) {
								yearHeader.setVisibility(View.VISIBLE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.VISIBLE);
							}
							if (year != null) {
								year.setText(trackInfoYear);
								year.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (yearHeader != null) {
								yearHeader.setVisibility(View.GONE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.GONE);
							}
							if (year != null) {
								year.setVisibility(View.GONE);
							}
						}

						View shoutcastHeader =
								trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastDivider =
								trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcast =
								(TextView)trackInfoView.findViewById(
										R.id.shoutcast_text);

						if (trackInfoShoutcast != null &&
								trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.VISIBLE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.VISIBLE);
							}
							if (shoutcast != null) {
								shoutcast.setText(trackInfoShoutcast);
								shoutcast.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (shoutcastHeader != null) {
								shoutcastHeader.setVisibility(View.GONE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.GONE);
							}
							if (shoutcast != null) {
								shoutcast.setVisibility(View.GONE);
							}
						}

						View descriptionHeader =
								trackInfoView.findViewById(R.id.description_heading);
						View descriptionDivider =
								trackInfoView.findViewById(R.id.description_line);
						final TextView description =
								(TextView)trackInfoView.findViewById(
										R.id.description_text);

						if (trackInfoDescription != null &&
								trackInfoDescription.length() > 0)
						{
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.VISIBLE);
							}
							if (descriptionDivider != null) {
								descriptionDivider.setVisibility(View.VISIBLE);
							}
							if (description != null) {
								description.setText(trackInfoDescription);
								description.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the new description has
								// been laid out; scrolling before layout would have nothing to
								// scroll.
								final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollview != null) {
									scrollview.post(new Runnable() {
										@Override
										public void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									}
									);
								}
							}
						}
						else {
							if (descriptionHeader != null) {
								descriptionHeader.setVisibility(View.GONE);
							}
							if (descriptionDivider != null) {
								descriptionDivider.setVisibility(View.GONE);
							}
							if (description != null) {
								description.setVisibility(View.GONE);
							}
						}
					}
					break;
				// Showing the progress dialog starts the fetch for pendingItem; without one the
				// dialog is removed at once.
				case DIALOG_TRACK_INFO_PROGRESS:
					if (pendingItem != null) {
						final AudioItem item = pendingItem;
						// Live streams fetch stream metadata unless isNewTrackHtml reports the
						// stream's last fetch failed.
						if (item.type.isLiveStream()) {
							boolean fetchNeeded = isNewTrackHtml(item.uri);

							if (fetchNeeded) {
								this.pendingItem = item;

								MetadataFetchTask fetchTask = new MetadataFetchTask(
										new MetadataFetchTask.OnLoadListener() {
											public void onLoaded(ShoutcastInfo info) {
												showTrackInfo(item, info);
											}

											public void onError(String uri, int error) {
												// The next request for this stream then shows
												// the info at once, without a fetch.
												lastBadHtml = uri;
												infoTask = null;
												pendingItem = null;
												if (mainHandler != null) {
													mainHandler.post(new Runnable() {
														@Override
														public void run() {
															removeDialog(DIALOG_TRACK_INFO_PROGRESS);
														}
													});
												}
											}
										});
								infoTask = fetchTask;
								fetchTask.execute(new String[]{item.uri});
							}
							else {
								// A stream whose fetch failed before shows its info at once with
								// the empty metadata object, so only title and description appear.
								showTrackInfo(item,
										ShoutcastInfo.empty());
							}
						}
						else {
							// Other items load through an asset or file task; both callbacks call
							// showTrackInfo with null metadata and do not use the loaded text.
							this.pendingItem = item;

							LoadTask.Callback listener = new LoadTask.Callback() {
								public void onLoaded(String text, boolean empty) {
									showTrackInfo(item, null);
								}

								public void onError(String message) {
									infoTask = null;
									pendingItem = null;
									if (mainHandler != null) {
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											}
										});
									}
								}
							};

							if (item.isAsset()) {
								AssetInfoTask assetTask = new AssetInfoTask(listener);
								this.infoTask = assetTask;
								try {
									final String assetname;
									// Assets are opened under the playlist folder when one is set.
									// For example, folder "music" and uri "a.mp3" open
									// "music/a.mp3". A playlist still loading has no folder yet.
									if (playlist != null && playlist.folder != null &&
										!"".equals(playlist.folder)) {
										assetname = playlist.folder +
											"/" + item.uri;
									}
									else {
										assetname = item.uri;
									}

									// openFd throws IOException when the asset cannot be opened as
									// a descriptor; then the info is shown without details.
									AssetFileDescriptor fd = getAssets()
										.openFd(assetname);
									assetTask.execute(new AssetFileDescriptor[]{fd});
								} catch (IOException ioe) {
									ioe.printStackTrace();

									this.infoTask = null;
									this.pendingItem = null;

									if (mainHandler != null) {
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												showTrackInfo(item,
													null);
											}
										});
									}
								}
							}
							else {
								// Items not flagged as assets are read by uri through the file
								// task.
								FileInfoTask fileTask = new FileInfoTask(listener);
								this.infoTask = fileTask;
								fileTask.execute(new String[]{item.uri});
							}
						}
					}
					else {
						// Nothing to get the track info for
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							});
						}
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Creates each managed dialog once per id until removeDialog; the info layout is kept in
		 * trackInfoView for onPrepareDialog and onSaveInstanceState.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog retval = null;

			switch (id) {
				case DIALOG_SHOW_TRACK_INFO:
					this.trackInfoView = LayoutInflater.from(
						Audio377399.this).inflate(
							R.layout.audio_track_info,
						null);

					retval = new android.support.v7.app.AlertDialog.Builder(Audio377399.this)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Closing the info dialog by button or cancel clears
									// showingTrackInfo, so it is not restored after recreation.
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
							.create();
					break;
				case DIALOG_TRACK_INFO_PROGRESS:
					// Cancelling the progress dialog cancels a running fetch and removes the
					// dialog so the next request creates a fresh one; with no task running it does
					// nothing.
					ProgressDialog busyDialog = new ProgressDialog(this);
					busyDialog.setMessage(getString(R.string.getting_track_info));
					busyDialog.setIndeterminate(true);
					busyDialog.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									if (infoTask != null) {
										infoTask.cancel(true);
										infoTask = null;
										pendingItem = null;
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									}
								}
							});
					retval = busyDialog;
					break;
				default:
					retval = super.onCreateDialog(id);
					break;
			}
			return retval;
		}

		/**
		 * Share is pinned to the action bar or removed; the refresh item is kept only while
		 * refreshNeeded, and a deferred animation starts now that the item exists.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu, menu);
			if (showShareMenu) {
				MenuItem shareItem = menu.findItem(R.id.share);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (shareItem != null) {
						shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
			else {
				menu.removeItem(R.id.share);
			}

			if (refreshNeeded) {
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (refreshInProgress) {
					startRefreshAnimation();
				}
			}
			else {
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}

			return super.onCreateOptionsMenu(inflater, menu, false);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = true;
			switch (item.getItemId())
			{
				case R.id.goto_current_track:
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					break;
				// Share prefers the service's now-playing text when the service is prepared,
				// adding the uri for a shareable item; otherwise it describes the playlist's
				// current item.
				case R.id.share:
					// Create share intent
					String trackDescription = "";

					if (audioService != null && audioService.isPrepared()) {
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null
							&& trackTitle.length() > 0
							&& ! trackTitle
								.equals(getString(R.string.no_track))) {
							trackDescription = getString(R.string.listening_to, trackTitle);
						}

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							if (currentItem.isShareable()) {
								if (trackDescription.length() > 0) {
									trackDescription += ' ';
								}
								trackDescription += currentItem.uri;
							}
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						trackDescription = describeTrack(currentItem);
					}

					// With nothing to describe, the app's label is shared.
					if (trackDescription.length() == 0) {
						trackDescription = getString(
							R.string.listening_to, AppIdentity.getLabel(this, accentColor));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					startActivity(intent);
					break;
				case R.id.shuffle_mode_off:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					handled = false; // Needed to update the checkbox
					break;
				case R.id.shuffle_mode_on:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					handled = false; // Needed to update the checkbox
					break;
				// Repeat changes need a playlist; without one the item goes to the superclass.
				case R.id.repeat_mode_off:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
					}
					else {
						handled = false;
					}
					break;
				case R.id.repeat_mode_single:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					}
					else {
						handled = false;
					}
					break;
				case R.id.repeat_mode_all:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					}
					else {
						handled = false;
					}
					break;
				// Refresh stores the list position before asking the manager to expand the
				// playlist again.
				case R.id.refresh:
					savePlaylistState();
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
						);
						startService(intent);
					}
					break;
				default:
					handled = false;
			}

			if (handled) {
				return true;
			}
			else {
				return super.onOptionsItemSelected(item);
			}
		}

		/**
		 * Checks the submenu entries matching the stored shuffle and repeat modes each time the
		 * menu is shown.
		 */
		@Override
			public boolean onPrepareOptionsMenu(Menu menu)
		{
			MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
			if (submenuItem != null) {
				SubMenu submenu = submenuItem.getSubMenu();
				if (submenu != null) {
					final Playlist.ShuffleMode mode = getShuffleMode();

					MenuItem menuItem = submenu.findItem(
							(mode == Playlist.ShuffleMode.SEQUENTIAL) ?
									R.id.shuffle_mode_off :
									R.id.shuffle_mode_on);
					if (menuItem != null) {
						menuItem.setChecked(true);
					}
				}
			}
			submenuItem = menu.findItem(R.id.repeat_mode);
			if (submenuItem != null) {
				SubMenu submenu = submenuItem.getSubMenu();
				if (submenu != null) {
					final Playlist.RepeatMode mode = getRepeatMode();
					// OFF is the starting value, so an unmatched mode checks the off entry.
					int modeId = R.id.repeat_mode_off;
					switch (mode) {
						case OFF:
							modeId = R.id.repeat_mode_off;
							break;
						case ONE_TRACK:
							modeId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							modeId = R.id.repeat_mode_all;
							break;
					}
					MenuItem menuItem = submenu.findItem(modeId);
					if (menuItem != null) {
						menuItem.setChecked(true);
					}
				}
			}
			return super.onPrepareOptionsMenu(menu);
		}

		/**
		 * Builds the controls, restores the info dialog and refresh state, then either asks the
		 * manager for the playlist or builds it from resources.
		 */
		@Override
			public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			localBroadcastManager = LocalBroadcastManager.getInstance(this);
			setToolbarTitle(R.string.Audio377399_activity_title);
			// Inflate our UI
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null) {
					stub.setVisibility(View.GONE);
				}
			}
			// Set up button click listeners
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}
			View controlButton = findViewById(R.id.prev);
			if (controlButton != null) {
				controlButton.setOnClickListener(this);
			}
			controlButton = findViewById(R.id.next);
			if (controlButton != null) {
				controlButton.setOnClickListener(this);
			}
			controlButton = findViewById(R.id.indicator_shuffle);
			if (controlButton != null) {
				controlButton.setOnClickListener(this);
			}
			controlButton = findViewById(R.id.indicator_repeat);
			if (controlButton != null) {
				controlButton.setOnClickListener(this);
			}

			// Connect the UI elements to the playlist
			playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
			playlistRecycler.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			playlistRecycler.setLayoutManager(layoutManager);
			if (accentColor == -1) {
				accentColor = AppIdentity.getAccentColor(Audio377399.this);
			}

			boolean showPendingInfo = false;
			if (savedInstanceState != null) {
				showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
				// These keys must match the ones written in onSaveInstanceState.
				lastBadHtml = savedInstanceState.getString("LastBad7Html");
				pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
				// A saved pendingItem means a fetch was running, which also forces a fresh
				// playlist load below.
				if (pendingItem != null) showPendingInfo = true;

				trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
				trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
				trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
				trackInfoYear = savedInstanceState.getString("TrackInfoYear");
				trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
				trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
				trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
				statusText = savedInstanceState.getString("StatusText");
				// A saved title goes through setTrackTitle so statusText and the view agree.
				if (statusText != null) {
					setTrackTitle(statusText);
				}

				refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
				playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

			// The activity can be started with an extra
			// which can auto-select a certain item
			Intent intent = getIntent();
			if (intent != null) {
				// AutoPlayTrack selects a row to play once the playlist and service are ready; -1
				// means none.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}

			pendingRefresh = false;

			// See if we are already creating a list - if we are,
			// do not even try to read the list of contents asset
			boolean isBusy = Audio377399_PlaylistManager.isLoadingOrExpanding(this);

			// When the manager is already loading or expanding, its broadcast will deliver the
			// playlist, so no new request is made.
			if (!isBusy) {
				// Read the list of contents and get the user interface ready
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio377399_track_types,
					R.array.Audio377399_track_files);
				// An expandable playlist is read from the saved file and refreshed through the
				// manager.
				if (playlistExpandable) {
					refreshNeeded = true;

					// Saved playlists up to one day old are used, unless
					// track info is being shown
					long maxAge = (showingTrackInfo || showPendingInfo) ?
							0 :
							DateUtils.DAY_IN_MILLIS;
					loadPlaylist(maxAge);

					// The playlist is taken over when the playlist manager
					// broadcasts its result.
				}
				else {
					// A fixed playlist is built directly from the four resource arrays with the
					// stored modes and this class as owner.
					Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
					builder.cacheKey = "Audio377399/playlist_641925_640835_377399";
					builder = builder.fromResources(this,
							R.array.Audio377399_track_files,
							R.array.Audio377399_track_titles,
							R.array.Audio377399_track_descriptions,
							R.array.Audio377399_track_types);
					builder.source = Playlist.PlaylistSource.AUTOMATIC;
					builder.shuffleMode = getShuffleMode();
					builder.repeatMode = getRepeatMode();
					builder.ownerClass = getClass().getName();

					playlist = builder.build();
					// Sync the list view
					refreshList();
				}
			}
			else {
				// On a first launch the flags are computed here; after recreation the restored
				// ones are kept.
				if (savedInstanceState == null) {
					refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio377399_track_types,
						R.array.Audio377399_track_files);
				}
				// And the ui controller should show the refresh button running
				if (Audio377399_PlaylistManager.isExpanding(this)) {
					startRefreshAnimation();
				}
			}

			// Hardware volume keys control the music stream while this screen is shown.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			LinearLayout contentAdLayout = 	(LinearLayout)findViewById(R.id.contentAdLayout);
			AdHelper.showBanner(this, contentAdLayout);

			// Query the display rotation
			Display display = ((WindowManager)
					getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// The rotation is read once per creation.
			if (display != null) {
				displayRotation = display.getRotation();
			}

			applyToolbarTheme(-1);
		}

		/**
		 * Reads the player type and binds the audio service unless bound or pending, binds the
		 * cache service, registers the receivers, then redraws.
		 */
		@Override
			protected void onStart() {
			super.onStart();

			playerType = PodcastPreferences.getPlayerType(this);

			if (!serviceBound && ! serviceBindPending) {
				serviceBindPending = true;
				// The binding intent carries the START action and player type 0, and
				// BIND_AUTO_CREATE creates the service if needed.
				Intent intent = new Intent("com.mivorio.dev640835.app641925.audio.action.START", null,
					this, AudioService.class);
				intent.putExtra("com.mivorio.dev640835.app641925.extra.PLAYER_TYPE",
						0);
				bindService(intent, playlistServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
			// The cache service is bound on every start, matching the unbind on every stop.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

			if (audioServiceReceiver == null) {
				IntentFilter filter = new IntentFilter(
						"com.mivorio.dev640835.app641925.broadcast.STATE_CHANGED");
				filter.addAction("com.mivorio.dev640835.app641925.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.mivorio.dev640835.app641925.broadcast.POSITION_CHANGED");
				filter.addAction("com.mivorio.dev640835.app641925.broadcast.TRACK_CHANGED");
				filter.addAction("com.mivorio.dev640835.app641925.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				audioServiceReceiver = new Audio377399.AudioServiceReceiver();
				if (audioServiceReceiver != null) {
					localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
				}
			}
			if (setRingtoneReceiver == null) {
				IntentFilter filter = new IntentFilter(
						"com.mivorio.dev640835.app641925.SetRingtoneService.RINGTONE_SET");
				filter.addAction("com.mivorio.dev640835.app641925.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				setRingtoneReceiver = new Audio377399.SetRingtoneReceiver();
				if (setRingtoneReceiver != null) {
					localBroadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
				}
			}

			if (playlistManagerReceiver == null) {
				IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				playlistManagerReceiver = new Audio377399.PlaylistManagerReceiver();
				if (playlistManagerReceiver != null) {
					localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
				}
			}

			// The UI is redrawn now and again when the service connects, since the binding
			// finishes later.
			refreshPlaybackUi();
		}

		/**
		 * Undoes onStart in order: save, cancel the sync, unbind both services, unregister the
		 * receivers and drop view references.
		 */
		@Override
			protected void onStop() {
			super.onStop();

			// Saving is skipped while the manager is saving or expanding, since expansion saves
			// its own result.
			if (playlistExpandable) {
				if (!Audio377399_PlaylistManager.isSavingOrExpanding(this)) {
					savePlaylist();
				}
			}

			// Stop the cache sync task if it is running
			if(cacheTask != null) {
				// cancel(true) interrupts the sync, and the loop's isCancelled checks end it
				// early.
				cacheTask.cancel(true);
				cacheTask = null;
			}
			unbindService(cacheServiceConnection);

			// Unbinding is done only when bound or pending, and both flags are reset so onStart
			// binds again.
			if (serviceBound || serviceBindPending) {
				unbindService(playlistServiceConnection);
				serviceBound = false;
				serviceBindPending = false;
			}

			if (audioServiceReceiver != null) {
				localBroadcastManager.unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
			}

			if (setRingtoneReceiver != null) {
				localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
				setRingtoneReceiver = null;
			}

			if (playlistManagerReceiver != null) {
				localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
				playlistManagerReceiver = null;
			}

			// Views are dropped so later lookups find the current layout.
			trackTitleView = null;
			seekBar = null;
			// Stop any animation in the action bar from playing
			stopRefreshAnimation();
		}

		@Override
			protected void onDestroy() {

			// A running info fetch is cancelled, and the service reference dropped, before the
			// activity is destroyed.
			if (infoTask != null) {
				infoTask.cancel(true);
				infoTask = null;
			}

			pendingItem = null;
			audioService = null;


			super.onDestroy();
		}

		@Override
			protected void onPause()
		{
			super.onPause();

			// Stores the list position and the playlist's state each time the activity pauses.
			savePlaylistState();

			retainingInstance = false;
		}

	@Override
		protected void onUserLeaveHint()
	{
	}

		@Override
			protected void onResume() {
			super.onResume();

		}

	/**
	 * Saves the info dialog, refresh and title state under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

			if (pendingItem != null) {
				out.putParcelable("GettingTrackInfo",
						pendingItem);
			}

			out.putString("LastBad7Html",
					lastBadHtml);

			out.putBoolean("ShowingTrackInfo",
					showingTrackInfo);

			// The scroll is read from the live view only while the dialog shows; otherwise no
			// scroll is stored and onCreate restores 0.
			if (showingTrackInfo && trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					out.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

			out.putString("TrackInfoTitle", trackInfoTitle);
			out.putString("TrackInfoAlbum", trackInfoAlbum);
			out.putString("TrackInfoArtist", trackInfoArtist);
			out.putString("TrackInfoYear", trackInfoYear);
			out.putString("TrackInfoShoutcast", trackInfoShoutcast);
			out.putString("TrackInfoDescription", trackInfoDescription);

			out.putBoolean("StartProgressWhenActionReady", refreshInProgress);

			out.putBoolean("NeedRefreshAction", refreshNeeded);

			out.putBoolean("PlaylistIsExpandable", playlistExpandable);

			out.putString("StatusText", statusText);
		}

		/**
		 * An expandable playlist is re-read from the manager's stored status: EXPANDED starts a
		 * new expand, SAVED reloads with a one-day maximum age, and other statuses do nothing.
		 */
		@Override
			protected void onRestart() {
			super.onRestart();

			if (playlistExpandable) {
				AdHelper.resume();
				PlaylistStatus status = Audio377399_PlaylistManager.readStatus(this);

				if (status == PlaylistStatus.EXPANDED) {
					expandPlaylist();
				} else if (status == PlaylistStatus.SAVED) {
					// The same one-day maximum age that onCreate uses.
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}

		@Override
			protected void onRestoreInstanceState(Bundle in) {
			super.onRestoreInstanceState(in);
		}

		@Override
			public Object onRetainCustomNonConfigurationInstance() {
			// Marked before the superclass keeps its object.
			retainingInstance = true;

			return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * Below API level 23 writing settings needs no runtime grant, so true is returned.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;
	}

	/**
	 * Stores type and position, then offers the system write-settings screen for this package; it
	 * is started with request code 50, which onActivityResult checks.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = itemId;

			showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev640835.app641925"));
								startActivityForResult(settingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				}
			);
	}

	// Returning from the write settings screen continues the pending
	// ringtone request if the permission was given
		@Override
		protected void onActivityResult(int requestCode,
										int resultCode,
										Intent data)
	{
		// Returning from the settings screen continues to the storage step only when writing is
		// now allowed and a request is still pending; otherwise the pending state is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 &&
					pendingPermissionTrack != -1)
				{
					requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the seek bar up again each call, then shows the service's track when it holds this
	 * playlist, or a disabled, zeroed, no_track state otherwise.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// Before the service is prepared only the position is zeroed; duration, times and
				// title wait for a later call.
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is shown yet or it shows no_track, so
					// an error or custom text is kept.
					if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int progress = audioService.getCurrentPosition();
					String progressText = "0:00";

					// A position or duration of -1 means unknown and is shown as 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						progressText = TimeFormat.format(progress);
					}
					else {
						seekBar.setProgress(0);
					}

					setTimeCurrent(progressText);

					final int total = audioService.getDuration();

					progressText = "0:00";
					if (total != -1) {
						progressText = TimeFormat.format(total);
					}
					setTimeTotal(progressText);

					// While playing, the progress updater is posted a second later and reposts
					// itself each second until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call; only user drags seek, and only while the
				// service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
													final int progress,
													boolean fromUser)
					{
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								setTimeCurrent(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				// Without this playlist in the service the seek bar is disabled and the title
				// falls back to no_track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(
						getString(R.string.no_track));
					showProgressBar();
					RecyclerView.Adapter adapter =
							playlistRecycler.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			}
		}
	}

	// Sets the text on the now playing track info box
	private void setTrackTitle(String value) {
		// statusText is updated even when the view is missing, so saved state and comparisons
		// still see the latest text.
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	// Sets the text for the elapsed time
	private void setTimeCurrent(String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}

	/**
	 * The pause button shows only while playing this playlist and the play button otherwise, so
	 * exactly one of the two is visible when both exist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		final boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, the playlist and item exist, the item is
	 * not a live stream, and a phone exists for the ringtone type, toasting on the first failure.
	 * Notification and alarm sounds skip the phone check, so they can be set on a device without
	 * one.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		final String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValid(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if(hasPhoneService() ||
								ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev640835.app641925.SetRingtoneService.AUDIO_ITEM", item);
							// The service receives the item, the playlist's folder and the
							// RingtoneManager type.
							intent.putExtra("com.mivorio.dev640835.app641925.SetRingtoneService.AUDIO_FOLDER", (playlist.folder));
							intent.putExtra("com.mivorio.dev640835.app641925.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on the main thread through the seek bar's postDelayed; it stops rescheduling itself
	 * once the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

		/**
		 * Maps the three RingtoneManager types to display names; any other value throws
		 * IllegalArgumentException.
		 */
		private String getRingtoneTypeName(int ringtoneType) {
			int result = 0;
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					result = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_ALARM:
					result = R.string.alarm_sound;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					result = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " +
							ringtoneType);
			}
			return getString(result);
		}

		/**
		 * On connection it takes the service from the binder, redraws, aligns playlists and starts
		 * any pending autoplay.
		 */
		private ServiceConnection playlistServiceConnection = new ServiceConnection() {
			@Override
				public void onServiceConnected(ComponentName entityName, IBinder binder) {
				audioService = (AudioService) ((AudioCacheBinder) binder).service.get();
				serviceBound = true;

				// The redraw comes before the playlists are aligned, so the controls reflect the
				// service's state right away.
				refreshPlaybackUi();

				// Blink the elapsed time while paused
				if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkController != null) {
						blinkController.start();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist audioPlaylist =
							audioService.getPlaylist();
					// A service with a non-empty matching playlist lends its instance to this
					// screen; a service with an empty or no playlist receives ours; a service with
					// another non-empty playlist is left alone.
					if (audioPlaylist != null && audioPlaylist.size() != 0) {
						if (playlist.matches(
								audioPlaylist)) {
							// Same playlist, so take over the service's instance
							playlist = audioPlaylist;
							audioService.playlistIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter =
									(PlaylistAdapter) playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioPlaylist);
							}
						}
					} else {
						// The service has no playlist yet, so give it ours
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
					}

					// A requested autoplay row wins over the pending refresh, and both are cleared
					// once one plays.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					} else if (pendingRefresh) {
						playTrack(0);
						pendingRefresh = false;
					}
				}

				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
				public void onServiceDisconnected(ComponentName entityName) {
				// Only the flag is reset; the service reference stays until onDestroy.
				serviceBound = false;
			}
		};

		/**
		 * Sets the cache file name, asks the service to merge and delete the per-screen cache
		 * file, then starts a fresh sync task over the current playlist.
		 */
		private ServiceConnection cacheServiceConnection = new ServiceConnection() {
			@Override
				public void onServiceConnected(ComponentName entityName, IBinder binder) {
				audioCacheService = (AudioCacheService) ((AudioCacheBinder) binder).service.get();
				cacheServiceBound = true;
				audioCacheService.setCacheFile("audio_cache.dat");
				audioCacheService.requestMergeAndDelete("Audio377399_cache.dat");
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio377399.this;
				cacheTask.execute();
			}

			@Override
				public void onServiceDisconnected(ComponentName entityName) {
				cacheServiceBound = false;
				cacheSession = null;
			}
		};

		/**
		 * True whenever the service's playlist matches this one, whether or not it is actually
		 * playing.
		 */
		private boolean isPlayingThisPlaylist() {
		if (audioService == null) return false;

		if (playlist == null) {
			return false;
		}

		Playlist audioPlaylist = audioService.getPlaylist();
		return playlist.matches(audioPlaylist);
	}

	// Makes sure the shuffle indicator agrees with the mode
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and only switches the tint to active.
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImage.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reshuffles the local playlist, and the service's playlist only when its shuffle order
	 * differs from ours, so matching playlists share one order. The mode is stored under
	 * PLAYLIST_MODE with commit, so getShuffleMode reads it back at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		// Always save the mode so we can restore it for the next playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.hasSameShuffle(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffle);

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor =
					sharedPrefs.edit();

			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						shuffle.name());
				editor.commit();
			}
		}

		// Menu choices pass null and show no toast; button presses pass a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Makes sure the repeat indicator agrees with the mode
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int accentColor = ThemeAttrs.resolveColor(
							this, R.attr.colorPrimary);
					repeatImage.setColorFilter(accentColor);
					repeatImage.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service, the playlist, the indicator and the REPEAT_MODE preference in turn.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);

		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor =
					sharedPrefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Colors the player controls from the toolbar theme or the given text color
	private void applyToolbarTheme(int textColor) {
		// With -1 the active color comes from the toolbar theme when that attribute is set;
		// otherwise it keeps its previous value.
		if (textColor == -1) {
			int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeAttrs.primaryOf(ThemeAttrs.themeOf(this, toolbarTheme));
			}
		}
		else {
			activeColor = textColor;
		}
		// The inactive tint starts equal to the active one and is derived from the toolbar theme
		// when present.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttrs.tintFor(
					ThemeAttrs.themeOf(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	// Preferences
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, so the fallbacks below apply only when getPrefs returns
		// null; a stored name that is not a RepeatMode constant makes valueOf throw.
		SharedPreferences sharedPrefs = getPrefs();
		Playlist.RepeatMode value = null;
		if (sharedPrefs != null) {
			value = Playlist.RepeatMode.valueOf(
					sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			}
			else if (audioService != null) {
				value = audioService.getRepeatMode();
			}
			else {
				value = Playlist.RepeatMode.OFF;
			}
		}

		return value;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
		SharedPreferences sharedPrefs = getPrefs();
		Playlist.ShuffleMode value = null;
		if (sharedPrefs != null) {
			value = Playlist.ShuffleMode.valueOf(
					sharedPrefs.getString(
							"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			}
			else if (audioService != null){
				value = audioService.getShuffleMode();
			}
			else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return value;
	}

	/**
	 * A named preferences file for the mode settings, unlike getPreferences in savePlaylistState,
	 * which belongs to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev640835.app641925.AudioActivity", Context.MODE_PRIVATE);
	}

	private static final String LIST_INDEX_EXTRAS_KEY = "listIndex";

	/**
	 * Stores the first fully visible row, with INVALID_POSITION (-1) stored as 0, plus the
	 * playback state name and current index; refreshList scrolls back to that row.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == AdapterView.INVALID_POSITION) {
				pos = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_EXTRAS_KEY, pos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Playlist management tasks - save, load, expand

		private void savePlaylist() {
		// The playlist is passed through the manager's static holder before the service starts,
		// because the intent carries only the file name.
		Intent intent = new Intent(
				"com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.action.SAVE",
				null,
				this,
				Audio377399_PlaylistManager.class
		);
		intent.putExtra(
				"com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME",
				"Audio377399_playlist.json");

		Audio377399_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


		/**
		 * Expands the refresh action view when the item exists; otherwise it leaves
		 * refreshInProgress true so onCreateOptionsMenu starts it once the item exists.
		 */
		private void startRefreshAnimation() {
		// Without a menu item the animation starts once the menu is created
		boolean startWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		refreshInProgress = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

		/**
		 * Seeds the manager with an empty playlist carrying the cache key, source, modes and
		 * owner, passes the four resource array ids and the file name, and asks it to save after
		 * expanding. The answer arrives as PLAYLIST_EXPANDED or ERROR.
		 */
		private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev640835.app641925.Audio377399.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio377399_PlaylistManager.class
		);

		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.cacheKey = "Audio377399/playlist_641925_640835_377399";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Audio377399_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
			"com.mivorio.dev640835.app641925.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio377399_track_files);
		intent.putExtra(
			"com.mivorio.dev640835.app641925.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio377399_track_titles);
		intent.putExtra(
			"com.mivorio.dev640835.app641925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio377399_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev640835.app641925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio377399_track_types);
		intent.putExtra(
			"com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME",
			"Audio377399_playlist.json");
		intent.putExtra(
			"com.mivorio.dev640835.app641925.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		startRefreshAnimation();
	}

		// Shows the playlist in the list and starts a pending autoplay
		void refreshList() {
		// Without a recycler nothing is shown and no autoplay starts.
		if (playlistRecycler == null) {
			return;
		}

		// The adapter is created once with this activity as click and context menu listener; later
		// calls only swap its playlist.
		if (playlistRecycler.getAdapter() == null) {
			playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio377399));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt(LIST_INDEX_EXTRAS_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// An autoplay request plays only when the service is stopped, or paused on another
		// playlist, since && binds tighter than ||. For example, paused on this same playlist
		// nothing plays, yet the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending refresh it returns here and nothing plays.
				if (!pendingRefresh) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

		/**
		 * Sets the playlist's current index even without a bound service, then plays only when the
		 * adapter has an item at that position.
		 */
		private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

				PlaylistAdapter adapter =
						(PlaylistAdapter) playlistRecycler.getAdapter();
				AudioItem targetItem = null;

				if (adapter != null) {
					targetItem = adapter.getItem(itemIndex);
				}

				if (targetItem != null && audioService != null) {
					// Play the currently selected item
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					// The service is started with the track index, then bound if not already bound
					// so the UI can follow it.
					intent.putExtra("com.mivorio.dev640835.app641925.extra.TRACK_INDEX", itemIndex);
					startService(intent);
					trackTitleView = null;

					if (!serviceBound) {
						serviceBindPending = true;
						bindService(intent,
								playlistServiceConnection,
								Context.BIND_AUTO_CREATE);
					}
					else {
						refreshPlaybackUi();
					}
				}
	}

		// Stops the blinking of the elapsed time and shows it
		void showProgressBar() {
		// Blinking stops only when the elapsed-time view is known; the view is then left visible.
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flipped on every blink so the elapsed time alternates between visible and invisible.
	 */
	private boolean progressVisible = false;

	/**
	 * Each tick of the controller toggles the elapsed-time label while playback is paused.
	 */
	private BlinkController blinkController =
			new BlinkController(new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(progressVisible
								? View.VISIBLE : View.INVISIBLE);
						progressVisible = !progressVisible;
					}
				}
			});

	/**
	 * True when no telephony service is returned or the device reports a phone type other than
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMan =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Without a phone type no ringtone can be set
		return telMan == null ||
				telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getResources().getString(R.string.Audio377399_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

		/**
		 * Names of the parent activity classes, read from a string array resource.
		 */
		@Override
		public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
		protected boolean isDetailActivity() {
		return false;
	}

	@Override
		protected boolean isParentReachable() {
		// Asks the shared checker with the key "material".
		return parentChecker.isReachable(this,
				"material");
	}

	@Override
		public void onRequestPermissionsResult(final int requestCode,
											   final String permissions[],
											   final int[] grantResults)
	{
		// Codes 1 to 3 set the matching sound for pendingPermissionTrack when the first permission
		// was granted; other codes go to the superclass, and every path clears the pending state
		// afterwards.
		switch (requestCode) {
			case 1: // Ringtone
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private void showConfirmDialog(String message,
		final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button value it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	protected void setContentView() {
		// The superclass calls this to set the layout, which holds the music controls stub, the
		// recycler and the ad area.
		setContentView(R.layout.audio_main);
	}

}
