/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist is either
 * built at once from array resources or, when expandable, loaded and expanded by
 * Audio377397_PlaylistManager, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver copies playback state into the seek bar, time
 * labels, title and play/pause buttons, while a bound AudioCacheService and CacheSyncTask keep
 * each track's cache state in step. Shuffle and repeat modes persist in SharedPreferences, and
 * context menus offer track info dialogs, sharing, downloads and setting a track as a ringtone
 * after permission checks.
 */
package com.mivorio.dev640835.app641925;

import android.Manifest;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio377397 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set to true when the framework asks for a retained non-configuration instance, and back to
     * false in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when this is set, and the flag survives recreation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the options menu should keep its refresh item; set for expandable playlists in
     * onCreate and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be shown; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view to keep trackInfoScrollY.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, reapplied by a posted scrollTo in
     * onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2; a null or empty one hides its heading, line and text views. All
     * are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The playlist this screen shows. The bound service may hold this one or another;
     * isPlayingCurrentPlaylist compares the two with matches.
     */
    private Playlist playlist;
    /**
     * Background task fetching info for pendingItem; cancelled when progress dialog 3 is cancelled
     * or the activity is destroyed, and cleared when a result or error arrives.
     */
    LoadTask runningTask;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved under GettingTrackInfo
     * so the fetch can start again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Written by the metadata task's error callback and read by isDifferentFromLastHtml; volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through Audio377397_PlaylistManager rather than straight from
     * resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even while titleView is null; comparisons with the
     * no_track string decide whether the title may be overwritten.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * -1 until onCreate asks AppIdentity for the accent color; also passed to AppIdentity.getLabel
     * for the share fallback text.
     */
    int accentColor;
    /**
     * The context menu group (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * waiting for a permission answer; -1 in both means nothing pends. The type doubles as the
     * runtime permission request code.
     */
    private int pendingPermissionType;
    private int pendingPermissionSelection;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Both tints are computed in applyToolbarTheme: defaultTint colors the controls and labels,
     * activeTint the shuffle and repeat indicators in their resting state.
     */
    private int defaultTint;
    private int activeTint;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks that bindService was
     * already called, so onStart does not bind twice and onStop knows it must unbind.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and their
     * handlers; the constructor starts the first three false and share true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    private boolean blinkVisible;
    /**
     * Made in the constructor, so it posts to the thread that created the activity; task callbacks
     * use it to change dialogs on that thread.
     */
    private final Handler handler;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager cacheConnection;
    private int rotation;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played and cleared when the
     * service connects or when the playlist adapter is refreshed, whichever finds both a playlist
     * and the service first.
     */
    private int autoPlayTrack;
    /**
     * When set while autoPlayTrack is -1, track 0 is played at those same two points; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Makes the current time label blink while playback of this playlist is paused.
     */
    private BlinkController blinkController;
    /**
     * Self-rescheduling runnable that keeps the seek bar and current time label in step with the
     * service once a second.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheServiceConnection;

    public Audio377397() {
        super();
        this.retainedInstance = false;
        this.startProgressWhenReady = false;
        this.needRefreshAction = false;
        this.cacheService = null;
        this.cacheConnection = null;
        // -1 marks values not known yet: accent color, the pending permission pair, display
        // rotation and the autoplay track.
        this.accentColor = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionSelection = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Tints in use until applyToolbarTheme runs at the end of onCreate.
        this.defaultTint = 0xDFFFFFFF;
        this.activeTint = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.autoPlayPending = false;

        // On connect it takes the service from the binder, redraws the player, starts blinking for
        // a paused matching playlist, then reconciles playlists: a non-empty service playlist that
        // matches ours replaces ours, keeping the service's own current track and state, while an
        // empty or null one receives ours. Any pending autoplay runs last, so it plays inside the
        // reconciled playlist.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio377397.this.audioService = (AudioService) ((AudioCacheBinder) binder).service.get();
                Audio377397.this.serviceBound = true;
                Audio377397.this.refreshPlaybackUi();
                if (Audio377397.this.audioService != null &&
                        Audio377397.this.isPlayingCurrentPlaylist() &&
                        Audio377397.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio377397.this.startBlinking();
                }
                if (Audio377397.this.playlist != null && Audio377397.this.audioService != null) {
                    final Playlist servicePlaylist = Audio377397.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio377397.this.playlist.matches(servicePlaylist)) {
                            Audio377397.this.playlist = servicePlaylist;
                            // Throughout this class, every hand-over of a playlist or play command
                            // resets playlistIndex to 0 and turns autoplay off.
                            Audio377397.this.audioService.playlistIndex = 0;
                            Audio377397.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio377397.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio377397.this.audioService.setPlaylist(Audio377397.this.playlist);
                        Audio377397.this.audioService.playlistIndex = 0;
                        Audio377397.this.audioService.setAutoPlay(false);
                    }
                    // An explicit track wins over autoPlayPending; both are cleared so a later
                    // reconnection does not play again.
                    if (Audio377397.this.autoPlayTrack >= 0) {
                        Audio377397.this.playTrack(Audio377397.this.autoPlayTrack);
                        Audio377397.this.autoPlayTrack = -1;
                        Audio377397.this.autoPlayPending = false;
                    } else if (Audio377397.this.autoPlayPending) {
                        Audio377397.this.playTrack(0);
                        Audio377397.this.autoPlayPending = false;
                    }
                }
                Audio377397.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes here; audioService keeps its last reference.
                Audio377397.this.serviceBound = false;
            }
        };

        this.cacheBound = false;
        // Once the cache service is bound, it receives the shared cache file name through
        // setCacheFile and this screen's own file name through requestMergeAndDelete, then a
        // CacheSyncTask starts with this activity as host. onStop cancels that task.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio377397.this.cacheService = (AudioCacheService) ((AudioCacheBinder) binder).service.get();
                Audio377397.this.cacheBound = true;
                Audio377397.this.cacheService.setCacheFile("audio_cache.dat");
                Audio377397.this.cacheService.requestMergeAndDelete("Audio377397_cache.dat");
                Audio377397.this.cacheTask = new CacheSyncTask();
                Audio377397.this.cacheTask.host = Audio377397.this;
                Audio377397.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio377397.this.cacheBound = false;
                Audio377397.this.cacheConnection = null;
            }
        };

        // Each run flips currentTimeView between visible and invisible; BlinkController decides
        // when it runs. stopBlinking forces the view back to visible.
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio377397.this.currentTimeView != null) {
                    if (Audio377397.this.blinkVisible) {
                        Audio377397.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio377397.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio377397.this.blinkVisible = !Audio377397.this.blinkVisible;
                }
            }
        });

        // Moves the seek bar and current time to the service position, then schedules itself again
        // one second later only while the service reports playing, so updates end by themselves
        // when playback pauses or stops. A position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio377397.this.audioService != null && Audio377397.this.seekBar != null) {
                    final int position = Audio377397.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio377397.this.seekBar.setProgress(position);
                        Audio377397.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio377397.this.seekBar.setProgress(position);
                        Audio377397.this.setCurrentTime("0:00");
                    }
                    if (Audio377397.this.audioService.isPlaying()) {
                        Audio377397.this.seekBar.postDelayed(Audio377397.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this screen's
     * playlist, otherwise the reverse. Buttons are looked up lazily because they live in the
     * controls layout inflated from a ViewStub.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode name under REPEAT_MODE, which getRepeatMode reads back. A null or empty message shows
     * no toast; menu selections pass null and indicator clicks pass text.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when SHUFFLE is chosen, then sets it
     * on the service playlist, reshuffling that one only when hasSameShuffle says it differs from
     * the local order, or when there is no local playlist. The mode name is stored under
     * PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameShuffle(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored name decides the mode, with SEQUENTIAL when nothing is stored. valueOf either
     * returns a constant or throws on an unknown name, so the fallback chain below runs only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default; the fallback runs only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-scoped getPreferences file that keeps list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev640835.app641925.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True for a non-null uri unless it equals lastBadHtml, the value stored by the last failed
     * metadata fetch. Example: after a failure that stored value U, U gives false and any other
     * string gives true, so onPrepareDialog does not refetch the same stream right away.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * A device with no TelephonyManager counts as having a phone.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Lower-cases the fixed word and appends a suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * type is a RingtoneManager type (1, 2 or 4). The menu type 3 is converted to TYPE_ALARM before
     * it reaches here, so 3 itself throws.
     */
    private String getRingtoneTypeName(final int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(nameId);
    }

    /**
     * selection is the playlist index and type a RingtoneManager type. The checks run in order: external
     * storage mounted, playlist present, item found, not a live stream, telephony present for
     * ringtones. Each failure shows a toast and stops. On success the work moves to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(final int selection, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValid(selection)) {
                    item = this.playlist.getItem(selection);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // a ringtone needs a device with telephony
                    if (!this.isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev640835.app641925.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev640835.app641925.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev640835.app641925.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the pair first so later permission callbacks can find it. Without
     * WRITE_EXTERNAL_STORAGE, it shows a rationale dialog when the platform asks for one or
     * requests the permission straight away, and onRequestPermissionsResult finishes the job. With
     * the permission already granted, it maps type 1, 2 and 3 to ringtone, notification and alarm,
     * calls setAsRingtone and clears the pair.
     */
    private void checkPermissionAndSetAs(final int pendingPermissionType, final int pendingPermissionSelection) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionSelection = pendingPermissionSelection;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the stored type, so
                                // onRequestPermissionsResult can pick the ringtone kind from it.
                                ActivityCompat.requestPermissions(Audio377397.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio377397.this.pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining, or any other button, drops the pending pair so a
                                // later result cannot act on it.
                                Audio377397.this.pendingPermissionType = -1;
                                Audio377397.this.pendingPermissionSelection = -1;
                                break;
                            }
                            default: {
                                Audio377397.this.pendingPermissionType = -1;
                                Audio377397.this.pendingPermissionSelection = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio377397.this.pendingPermissionType = -1;
                        Audio377397.this.pendingPermissionSelection = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
            return;
        }
        // Type 3 becomes TYPE_ALARM here; any other value does nothing but still clears the pair
        // below.
        switch (pendingPermissionType) {
            case 1: {
                this.setAsRingtone(pendingPermissionSelection, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(pendingPermissionSelection, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(pendingPermissionSelection, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionSelection = -1;
    }

    /**
     * From Android M writing system settings needs a permission the user grants in a settings
     * screen; on earlier versions this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Keeps the pending pair and, once the user agrees, opens the system screen for this package's
     * write-settings permission with request code 50. onActivityResult then checks
     * canWriteSettings again and resumes through checkPermissionAndSetAs, or drops the pair.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingPermissionSelection) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionSelection = pendingPermissionSelection;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app641925"));
                        Audio377397.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio377397.this.pendingPermissionType = -1;
                        Audio377397.this.pendingPermissionSelection = -1;
                        break;
                    }
                    default: {
                        Audio377397.this.pendingPermissionType = -1;
                        Audio377397.this.pendingPermissionSelection = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio377397.this.pendingPermissionType = -1;
                Audio377397.this.pendingPermissionSelection = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons, so it tells them apart by its which argument; back
     * or a touch outside the dialog reaches the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Builds share text from an item: the title, then a parenthesised list of whichever of artist,
     * album and year are non-empty, in that order, then the URI when the item is shareable.
     * Example: title Song, no artist, album Best, year 1999 gives Song (Best, 1999). Without a
     * title the URI alone is used. The result is always wrapped in the listening_to string, even
     * when the description is empty.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    description = details + ")";
                }
                if (audioItem.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Fills the dialog fields for an item. With stream info, the title gains two line separators
     * and the current song when one is reported, and the status lists online or offline (a
     * non-zero serverStatus means online), current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always blanked, so their rows stay hidden.
     */
    private void applyTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        final String status;
        // The != test compares references with the instance empty() returns.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getCurrentSong().length() > 0 ? item.title + separator + separator + info.getCurrentSong() : item.title;
            status = new StringBuilder()
                    .append(this.getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            status = "";
        }
        this.trackInfoShoutcast = status;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes. The task fields are cleared at once, while swapping progress
     * dialog 3 for info dialog 2 is posted to the handler, so the dialog change runs on the
     * handler's thread whatever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.runningTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio377397.this.removeDialog(3);
                    Audio377397.this.applyTrackInfo(item, info);
                    Audio377397.this.trackInfoScrollY = 0;
                    Audio377397.this.showingTrackInfo = true;
                    Audio377397.this.showDialog(2);
                }
            });
        }
    }

    /**
     * The step of showTrackInfo the track info helpers leave out: a newly shown dialog starts
     * scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * True only with a bound cache service, a non-empty local file name and an existing file at
     * the service's cache path for the URI; the file name is checked but the path comes from the
     * URI.
     */
    private boolean isCachedFileAvailable(final String uri, final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(uri)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. Callers assign
     * this.playlist before calling, so sameAs compares the service playlist with the new one. If
     * they differ, the service playlist must still match the new one or the method returns with
     * nothing changed. The new playlist then copies the service's playback state and replaces the
     * service playlist; a service with no playlist simply receives it.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept only if it still points at the service's current
                    // item. Example: index 3 no longer holds the current item, which is then
                    // searched in the new playlist by item and then by URI, say found at 5, which
                    // becomes its current index. Not found gives -1, which isValid rejects,
                    // leaving the new playlist's index alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playlistIndex = 0;
        }
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions are ignored; any other goes to playTrack, which checks it against the
        // adapter.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids name the action and item ids carry the playlist position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid position, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValid(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhoneAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the playlist
     * position. An item id of -1 goes straight to the superclass, and so do unknown groups. Most
     * branches return true themselves; only a started autoplay download (group 11) and plays
     * (groups 14 and 15) reach the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Remembering the item and showing dialog 3 makes onPrepareDialog start the right fetch
        // task for it.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Ringtone, notification and alarm first pass the write-settings check, then the
            // storage permission check; either may pause for the user and resume from a later
            // callback.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetAs(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetAs(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSetAs(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                // The share text falls back to the app label when the description is empty; no
                // intent is started when the item or playlist is missing.
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppIdentity.getLabel(this, this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Downloads the item and arranges for it to play when done: the play intent carries
            // the track index, playlist id, manager prefix, optional title and a PendingIntent
            // that loads the saved playlist, and is itself wrapped in a PendingIntent passed along
            // with the download. Live streams and items that are not downloadable are skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev640835.app641925.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev640835.app641925.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev640835.app641925.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.mivorio.dev640835.app641925.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev640835.app641925.extra.PLAYLIST_MANAGER_PREFIX", Audio377397_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev640835.app641925.extra.TITLE", title);
                        }
                        final Intent load = Audio377397_PlaylistManager.createLoadIntent(this, "Audio377397_playlist.json");
                        playIntent.putExtra("com.mivorio.dev640835.app641925.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Without a bound cache service, the same request goes out as a DOWNLOAD
                        // intent to AudioCacheService, with the autoplay PendingIntent as an
                        // extra.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev640835.app641925.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            // Plain download without autoplay, by direct call when the cache service is bound or
            // by a DOWNLOAD intent otherwise.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadAudio(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev640835.app641925.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev640835.app641925.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both groups play the item through playTrack.
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            // Pause and stop act only when this screen's playlist is the one loaded in the service
            // and canPlay accepts the position.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
                    this.audioService.playlistIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
                    this.audioService.playlistIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Rewinds the item: it seeks the player to 0 when this playlist is loaded in the
            // service, and stores a 0 playback position in the cache when that service is bound,
            // then redraws the list if anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(itemId)) {
                        this.audioService.playlistIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached audio by direct call when the cache service is bound, otherwise
            // by a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteAudio(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev640835.app641925.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev640835.app641925.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one already on screen; null or
     * empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * OFF draws the plain repeat icon in activeTint; ONE_TRACK draws the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in defaultTint, so an active mode is told apart from
     * OFF by its tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            final int tint;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.activeTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.defaultTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    tint = this.defaultTint;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL redraws the shuffle icon in activeTint; SHUFFLE keeps the current icon and
     * switches to defaultTint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            final int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.activeTint;
                    break;
                case SHUFFLE:
                    tint = this.defaultTint;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes back from preferences and redraws the indicators; called after binding and
     * after each playlist load or expansion.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Sets the current index locally, then, only when the adapter has an item at that position and
     * the service is known, gives the service this playlist and sends the play action with the
     * index. Dropping titleView makes refreshPlaybackUi rewrite the title.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app641925.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Once bound, onServiceConnected refreshes the UI, which is why the method returns
                // here.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Redraws the player area from the service. When the service plays this screen's playlist, the
     * seek bar is enabled and, once the service is prepared, ranged to the duration with position
     * and times shown, and the one-second updater starts while playing; then a seek listener is
     * installed. Otherwise everything returns to 0:00 with the no_track title and a disabled seek
     * bar, blinking stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when no view is cached, no text is known or it
                    // still shows no_track, so a newer broadcast title is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    final String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTime(format);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while this playlist is loaded; the time
                        // label follows the thumb in either case.
                        if (fromUser && Audio377397.this.audioService != null) {
                            if (Audio377397.this.isPlayingCurrentPlaylist()) {
                                Audio377397.this.audioService.seekTo(progress);
                            }
                            Audio377397.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the seek bar and current time back to the start without touching the other controls.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Asks the manager service to expand the playlist from the array resources and save the result
     * afterwards. A playlist built with this screen's cache key, source, current modes and owner
     * class is handed to the manager first through setLoadedPlaylist. The answer comes as
     * PLAYLIST_EXPANDED or ERROR, whose handlers stop the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio377397_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.cacheKey = "Audio377397/playlist_641925_640835_377397";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClass = this.getClass().getName();
        Audio377397_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377397_track_files);
        intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377397_track_titles);
        intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377397_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377397_track_types);
        intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME", "Audio377397_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * scrolls to the listIndex stored by savePlaylistState. With both playlist and service
     * present, a pending autoplay runs only when the service is stopped, or paused on another
     * playlist, so playback already under way is not cut off; the autoplay flags are cleared
     * either way.
     */
    void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio377397));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout reports -1 for none, plus the
     * playlist's playback state name and current index, in this activity's own preferences. It
     * runs in onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Starts an asynchronous load of the saved playlist file. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is a maximum age in milliseconds.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.action.LOAD", null, this, Audio377397_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME", "Audio377397_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist to write is handed over through setLoadedPlaylist before the SAVE intent goes
     * out.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.action.SAVE", null, this, Audio377397_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME", "Audio377397_playlist.json");
        Audio377397_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * statusText is updated even when the view is missing, so the text can be saved and shown
     * later.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Most UI updates and every service broadcast are gated on this check, so another screen's
     * playback does not show here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Leaves the time label visible, so blinking never ends with it hidden; does nothing before
     * currentTimeView has been found.
     */
    void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A color of -1 means take the primary color of the toolbar theme; when no such theme
     * attribute is set, defaultTint keeps its value. activeTint is then derived from the toolbar
     * theme and defaultTint by ThemeAttrs.tintFor, or equals defaultTint without a theme. Controls
     * and labels get defaultTint, the shuffle and repeat indicators activeTint.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttrs.primaryOf(ThemeAttrs.themeOf(this, themeId));
                this.defaultTint = color;
            }
        } else {
            this.defaultTint = color;
        }
        this.activeTint = this.defaultTint;
        final int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.activeTint = ThemeAttrs.tintFor(ThemeAttrs.themeOf(this, toolbarThemeId), this.defaultTint);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.defaultTint);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.defaultTint);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.defaultTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int colorPrimary, final int textColor) {
        // A colorPrimary of -1 leaves the controls background alone; the text color, even -1, is
        // passed on, where -1 falls back to the toolbar theme.
        if (colorPrimary != -1) {
            this.toolbarColor = colorPrimary;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio377397_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from an array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio377397.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio377397_activity_title);
        // The player controls come from a ViewStub; their buttons can be found only after it is
        // inflated, so this runs before the lookups below.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in the controls layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list needs R.id.recycler in the layout; a missing view would fail on the next call.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppIdentity.getAccentColor(this);
        }
        // The local flag also turns true when a fetch was in progress at save time, while the
        // field keeps the saved value.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // A launch intent may name a track to play once both playlist and service are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file with a
        // one-day maximum age, or 0 when track info was showing, and a plain playlist is built
        // straight from resources. While it is busy, only the flags are set and a running
        // expansion's animation resumed; its broadcast will deliver the playlist.
        if (!Audio377397_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377397_track_types, R.array.Audio377397_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                final long millisecs;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    millisecs = DateUtils.DAY_IN_MILLIS;
                } else {
                    millisecs = 0L;
                }
                this.loadPlaylist(millisecs);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.cacheKey = "Audio377397/playlist_641925_640835_377397";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio377397_track_files, R.array.Audio377397_track_titles, R.array.Audio377397_track_descriptions, R.array.Audio377397_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377397_track_types, R.array.Audio377397_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio377397_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take the tint from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Saves the dialog state, the fetch in progress and the menu flags that onCreate reads back;
     * the scroll offset is taken from the live dialog only while info is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, re-reads the manager's status: EXPANDED triggers a new expansion
     * and SAVED a load of the saved file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio377397_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the audio service once, with the START intent and player type 0, unless a bind is
     * already pending; binds the cache service every time and registers the three local receivers
     * when absent. onStop undoes each step. The UI is redrawn last from whatever service state is
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev640835.app641925.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app641925.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev640835.app641925.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app641925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app641925.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app641925.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app641925.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev640835.app641925.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev640835.app641925.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers, nulling them so onStart
     * registers new ones. Dropping seekBar and titleView forces fresh lookups on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio377397_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        this.unbindService(this.cacheServiceConnection);
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * The share item is forced into the toolbar when shown; the refresh item is kept only when
     * needRefreshAction holds, and a refresh requested earlier starts animating now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries count as handled only with a playlist; otherwise, like unknown items, they
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Prefers what the prepared service reports: its now-playing text unless empty or
            // no_track, plus the current item's URI when shareable. Without a prepared service it
            // describes the playlist's current item. An empty result falls back to the app label.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppIdentity.getLabel(this, this.accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items leave handled false, so the superclass also sees the selection.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.runningTask != null) {
            this.runningTask.cancel(true);
            this.runningTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the service this playlist and sends the play action for its current index, or
        // 0 without a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playlistIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev640835.app641925.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev640835.app641925.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With this playlist loaded in the service, previous and next go to the service;
            // otherwise only the local playlist's position moves and the list redraws.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.TrackAdvance.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog and state
     * saving; dialog 3 is the progress dialog shown while info is fetched. Cancelling dialog 3
     * cancels the running task and removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the dialog clears the flag, so a recreated activity does not
                        // show it again.
                        Audio377397.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio377397.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio377397.this.runningTask != null) {
                            Audio377397.this.runningTask.cancel(true);
                            Audio377397.this.runningTask = null;
                            Audio377397.this.pendingItem = null;
                            Audio377397.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields, hiding heading, line and text
     * when a field is empty. For dialog 3, starts the fetch for pendingItem: a live stream uses
     * MetadataFetchTask unless its URI just failed, an asset uses AssetInfoTask on the file opened
     * from the playlist folder, and anything else uses FileInfoTask. Each failure path clears the
     * task and removes dialog 3.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                // A missing or empty title shows the track_has_no_title string instead of a blank
                // line.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                } else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved offset is applied in a posted runnable, so it runs after the
                        // pending layout gives the scroll view its content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio377397.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            // With nothing to fetch, removing dialog 3 is posted rather than done during its own
            // preparation.
            if (pendingItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio377397.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            if (pendingItem.type.isLiveStream()) {
                if (this.isDifferentFromLastHtml(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.OnLoadListener() {
                        @Override
                        public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
                            Audio377397.this.showTrackInfo(pendingItem, shoutcastInfo);
                        }

                        @Override
                        public final void onError(final String lastBadHtml, final int error) {
                            Audio377397.this.lastBadHtml = lastBadHtml;
                            Audio377397.this.runningTask = null;
                            Audio377397.this.pendingItem = null;
                            if (Audio377397.this.handler != null) {
                                Audio377397.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio377397.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    });
                    this.runningTask = metadataTask;
                    metadataTask.execute(new String[]{pendingItem.uri});
                    return;
                }
                // A URI that just failed is not fetched again; empty info still shows the dialog
                // with the title and description.
                this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                return;
            }
            this.pendingItem = pendingItem;
            final LoadTask.Callback callback = new LoadTask.Callback() {
                @Override
                public final void onLoaded(final String text, final boolean empty) {
                    // An empty result also shows the dialog, without a stream section.
                    Audio377397.this.showTrackInfo(pendingItem, empty ? ShoutcastInfo.empty() : ShoutcastInfo.create(text));
                }

                @Override
                public final void onError(final String message) {
                    Audio377397.this.runningTask = null;
                    Audio377397.this.pendingItem = null;
                    if (Audio377397.this.handler != null) {
                        Audio377397.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio377397.this.removeDialog(3);
                            }
                        });
                    }
                }
            };
            if (pendingItem.isAsset()) {
                final AssetInfoTask assetTask = new AssetInfoTask(callback);
                this.runningTask = assetTask;
                try {
                    final String uri = pendingItem.uri;
                    final String folder = this.playlist.folder;
                    // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty folder
                    // leaves the uri as the path.
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.runningTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio377397.this.removeDialog(3);
                            }
                        });
                    }
                    return;
                }
            }
            final FileInfoTask fileTask = new FileInfoTask(callback);
            this.runningTask = fileTask;
            fileTask.execute(new String[]{pendingItem.uri});
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 50 is the write-settings screen: if the permission is now granted and a pair
        // pends, the flow resumes at the storage check; if not, the pair is dropped. Every result
        // still goes to the superclass.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionSelection != -1) {
                    this.checkPermissionAndSetAs(this.pendingPermissionType, this.pendingPermissionSelection);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionSelection = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the pending types. The pending pair is
     * cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, given when the request is interrupted, counts as
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionSelection, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionSelection, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionSelection, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionSelection = -1;
    }

    /**
     * Receives the ringtone service's result broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app641925.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev640835.app641925.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt
     * getLoadedPlaylist with the stored modes, sync the service, and refresh the list and
     * indicators; a load also saves again and redraws the player, while an expansion stops the
     * refresh animation. PLAYLIST_NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service follows this screen when it has no
                // playlist or one matching the old playlist, and only then is given the new one.
                final boolean serviceFollowsPlaylist = Audio377397.this.audioService != null && (Audio377397.this.audioService.getPlaylist() == null || Audio377397.this.audioService.getPlaylist().matches(Audio377397.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio377397.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio377397.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio377397_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio377397.this.playlist = loadedPlaylist;
                    // Modes come from preferences, so values in the loaded file do not replace the
                    // user's choices.
                    Audio377397.this.playlist.repeatMode = repeatMode;
                    Audio377397.this.playlist.shuffleMode = shuffleMode;
                    Audio377397.this.syncServicePlaylist(Audio377397.this.playlist);
                    Audio377397.this.refreshPlaylistAdapter();
                    Audio377397.this.updateModeIndicators();
                    Audio377397.this.savePlaylist();
                    if (serviceFollowsPlaylist) {
                        Audio377397.this.audioService.setPlaylist(Audio377397.this.playlist);
                        Audio377397.this.audioService.playlistIndex = 0;
                    }
                    Audio377397.this.refreshPlaybackUi();
                    // A paused service on this playlist resumes the time label blinking after the
                    // reload.
                    if (Audio377397.this.audioService != null &&
                            Audio377397.this.isPlayingCurrentPlaylist() &&
                            Audio377397.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio377397.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio377397.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same follow check as for a load, taken before the playlist changes.
                final boolean serviceFollowsPlaylist = Audio377397.this.audioService != null && (Audio377397.this.audioService.getPlaylist() == null || Audio377397.this.audioService.getPlaylist().matches(Audio377397.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio377397.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio377397.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio377397_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio377397.this.playlist = loadedPlaylist;
                    Audio377397.this.playlist.repeatMode = repeatMode;
                    Audio377397.this.playlist.shuffleMode = shuffleMode;
                    Audio377397.this.syncServicePlaylist(Audio377397.this.playlist);
                    Audio377397.this.refreshPlaylistAdapter();
                    Audio377397.this.updateModeIndicators();
                    if (serviceFollowsPlaylist) {
                        Audio377397.this.audioService.setPlaylist(Audio377397.this.playlist);
                        Audio377397.this.audioService.playlistIndex = 0;
                    }
                }
                // The animation stops even when no playlist was delivered.
                Audio377397.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR reaches the status switch; of its statuses only ERROR_EXPANDING acts,
            // stopping the animation. A status name unknown to valueOf throws.
            if (!"com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev640835.app641925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio377397.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist or none, so another
     * screen's playback leaves this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio377397.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev640835.app641925.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev640835.app641925.extra.PLAYER_TYPE", 0);
                // A null state makes valueOf throw NullPointerException, an unknown name
                // IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title, the pause button and a zeroed position
                    // before the track starts.
                    case Preparing: {
                        if (Audio377397.this.audioService != null) {
                            Audio377397.this.setTrackTitle(Audio377397.this.audioService.getNowPlayingText());
                        }
                        Audio377397.this.updatePlayPauseButtons(true);
                        Audio377397.this.stopBlinking();
                        if (Audio377397.this.seekBar != null) {
                            Audio377397.this.seekBar.setProgress(0);
                        }
                        Audio377397.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped: {
                        Audio377397.this.resetProgress();
                        Audio377397.this.updatePlayPauseButtons(false);
                        Audio377397.this.stopBlinking();
                        if (Audio377397.this.statusText != null && !Audio377397.this.statusText.equals(Audio377397.this.getString(R.string.no_track))) {
                            Audio377397.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws everything, which also restarts the one-second position
                    // updater.
                    case Playing: {
                        Audio377397.this.refreshPlaybackUi();
                        Audio377397.this.updatePlayPauseButtons(true);
                        Audio377397.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the time label blinking.
                    case Paused: {
                        Audio377397.this.updatePlayPauseButtons(false);
                        Audio377397.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the list so row indicators follow playback.
                final RecyclerView.Adapter adapter = Audio377397.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev640835.app641925.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio377397.this.seekBar != null) {
                    // The position arrives as an extra, defaulting to 0 when absent.
                    final int position = intent.getIntExtra("com.mivorio.dev640835.app641925.extra.SEEK_POSITION", 0);
                    Audio377397.this.seekBar.setProgress(position);
                    Audio377397.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // An empty text becomes no_track; a non-empty one is blanked while the service is
            // stopped and the title shows something other than no_track.
            if ("com.mivorio.dev640835.app641925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio377397.this.audioService != null
                            && Audio377397.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio377397.this.statusText != null
                            && !Audio377397.this.statusText.equals(Audio377397.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio377397.this.getString(R.string.no_track);
                }
                Audio377397.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED changes nothing here; ERROR puts its message in the title.
            if (!"com.mivorio.dev640835.app641925.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev640835.app641925.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app641925.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio377397.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute; the background work reads its playlist and
         * services through this reference.
         */
        Audio377397 host;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns whether any cache entry changed. With the audio service known, each item is
         * reconciled: a kept entry loses its flag unless on Wi-Fi with the file present, a
         * downloaded unkept entry gains the flag under that same test or drops to NONE, a queued
         * entry starts downloading when connected, and a playing or streaming entry that is no
         * longer current becomes STOPPED. This playlist's current item is then marked STREAMING,
         * PLAYING or PAUSED. Cancellation is checked before each item.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            final Playlist playlist = this.host.playlist;
            if (playlist != null && this.host.cacheService != null) {
                // Wi-Fi and connection state are read once per run, so every item is judged
                // against the same readings.
                final boolean onWifi = ConnectivityChecker.isOnWifi();
                final boolean connected = ConnectivityChecker.isConnected();
                if (this.host.audioService != null) {
                    final boolean playingThisPlaylist = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    // When another playlist plays, current is AudioItem.empty(), and the status
                    // marking below is skipped because playingThisPlaylist is false.
                    final AudioItem current = playingThisPlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.host.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matches = item.matches(current);
                            if (this.host.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.host.cacheService.getCacheItem(uri);
                                // Example: a kept item off Wi-Fi gets setItemFlag(uri, false) and
                                // changed becomes true; on Wi-Fi with its file present it is left
                                // alone.
                                if (cacheItem.keep) {
                                    if (!(onWifi && this.host.isCachedFileAvailable(uri, cacheItem.localFileName))) {
                                        this.host.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && this.host.isCachedFileAvailable(uri, cacheItem.localFileName)) {
                                        this.host.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only with a connection and only when
                                // downloadable and not live.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.host.cacheService.downloadAudio(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !matches)) {
                                    this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the item the service is on receives a live status; a stopped
                            // service marks nothing.
                            if (playingThisPlaylist && matches) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the flag and DOWNLOADED reconciliation runs
                    // and playback states stay as they are; entries that pass the checks unchanged
                    // are skipped by continue so changed stays false for them.
                    final int size = this.host.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.host.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.host.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (onWifi && this.host.isCachedFileAvailable(uri, cacheItem.localFileName)) {
                                        continue;
                                    }
                                    this.host.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && this.host.isCachedFileAvailable(uri, cacheItem.localFileName)) {
                                        this.host.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
         * Runs after the background work and redraws the list only when something changed and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.host.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
