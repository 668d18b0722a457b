/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result to receivers in this app through local broadcasts. A load reads a file
 * through a PlaylistLoader and rejects it as STALE when it is older than the requested maximum
 * age. A successful load or expansion is kept in the static loadedPlaylist. An expand request
 * builds a new playlist from that kept one plus string-array resources and may then save it, while
 * a save writes loadedPlaylist to a file. Each status change goes through setStatus, which also
 * writes it to shared preferences, so other components can poll it with readStatus and the is...()
 * helpers; a cancel request is caught in onStartCommand on the main thread before queued intents
 * reach onHandleIntent.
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

//
// =============================================================================
//
public class Audio377397_PlaylistManager extends IntentService
{
   /*
    * Constants.
    */
   private static final int PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000; // 24 hours.

   /*
    * The status of the last load/save operation.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /*
    * The loader and expander tasks.
    */
   private volatile Playlist.PlaylistLoader loadTask;
   /**
    * Both task fields are written on the worker thread and read on the main thread by
    * onStartCommand and onDestroy, hence volatile, so a cancel can reach whichever task is
    * running.
    */
   private volatile Playlist.PlaylistExpander expandTask;

   /*
    * Set when a cancel request has been received.
    */
   private volatile boolean cancelled;

   /*
    * The broadcast manager.
    */
   private LocalBroadcastManager broadcastManager;

   /*
    * Track the last loaded playlist, so that users of this service can access the loaded playlist if
    * necessary.
    */
   private static Playlist loadedPlaylist;

   /*
    * Actions.
    */
   public static final String ACTION_LOAD = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.action.LOAD";
   
   /**
    * Handled by writing whatever loadedPlaylist holds to the file named in EXTRA_FILENAME.
    */
   public static final String ACTION_SAVE = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.action.SAVE";

   /**
    * Works on loadedPlaylist, so it needs an earlier successful load; the new tracks come from the
    * resource ids in the EXTRA_*_RES_ID extras.
    */
   public static final String ACTION_EXPAND = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.action.EXPAND";

   /**
    * Acted on in onStartCommand; onHandleIntent does nothing for it when it arrives there later.
    */
   public static final String ACTION_CANCEL = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.action.CANCEL";

   /*
    * Broadcasts.
    */
   public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_LOADED";

   /**
    * Carries EXTRA_FILENAME of the file just written.
    */
   public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /**
    * Carries EXTRA_STATUS with the failing status name, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID
    * when the caller knows them.
    */
   public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.ERROR";

   /**
    * Sent when a load ends uncancelled but yields no playlist; it carries EXTRA_STATUS and
    * EXTRA_FILENAME.
    */
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   
   /**
    * Carries only EXTRA_PLAYLIST_ID; receivers fetch the playlist itself through
    * getLoadedPlaylist.
    */
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   /*
    * Broadcast intent extras. 
    */
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app641925.PlaylistManager.extra.PLAYLIST_ID";
   
   public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app641925.PlaylistManager.extra.FILENAME";

   public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app641925.PlaylistManager.extra.FILES_RES_ID";

   public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app641925.PlaylistManager.extra.TITLES_RES_ID";

   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app641925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app641925.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * Read as a long. A value of zero or less turns the age check off, and an absent extra falls
    * back to PLAYLIST_MAX_AGE, that is 86,400,000 ms.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app641925.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * Honoured only when EXTRA_FILENAME is not empty.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app641925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
    */
   public static final String EXTRA_STATUS = "com.mivorio.dev640835.app641925.PlaylistManager.extra.STATUS";


   /*
    * Preferences.
    */
   private static final String PREFS_NAME = "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager";

   /**
    * Key under which setStatus stores the status name and readStatus reads it back.
    */
   private static final String PREFS_STATUS = "STATUS";

   /**
    * Constructor. Names the thread for debugging.
    */
    public Audio377397_PlaylistManager() 
    {
        super( "Audio377397_PlaylistManager" );
    }

    //
    // =========================================================================
    //
    /**
     * Creates an intent that loads the given playlist file.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
       // The explicit class makes this intent start only this service.
       final Intent intent = new Intent( ACTION_LOAD, null, context, Audio377397_PlaylistManager.class );
       intent.putExtra( EXTRA_FILENAME, filename );

       // A maximum age of zero loads the playlist however old it is.
       intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
       return ( intent );
    }

    //
    // =========================================================================
    //
    public static String getActionPrefix()
    {
       // The prefix shared by this service's actions and broadcasts.
       return "com.mivorio.dev640835.app641925.Audio377397.PlaylistManager.";
    }

    //
    // =========================================================================
    //
    /**
     * Loads a playlist, saving the Playlist object for subsequent retrieval by users of this service.
     */
    private Playlist loadPlaylist( final String filename,
                                   final long   maxAge )
    {
       // Load the playlist.
       Playlist playlist = null;

       // A fresh loader for each load; keeping it in the field lets onStartCommand and onDestroy
       // cancel it while it runs.
       loadTask = new Playlist.PlaylistLoader();

       if ( loadTask != null )
       {
          try
          {
             // Taken before loading, so time spent reading the file does not count toward the
             // playlist's age.
             final long startTime = System.currentTimeMillis();

             // Runs synchronously. A FileNotFoundException from here sets NOT_FOUND, and any other
             // IOException sets ERROR_LOADING.
             loadTask.load( this, filename );

             // Only go on if the load was neither cancelled nor failed.
             if ( !loadTask.isCancelled() && !loadTask.hasFailed() )
             {
                // Age in milliseconds of the saved data, measured from the loader's timestamp.
                final long age = ( startTime - loadTask.timestamp );

                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before startTime,
                // age is 90,000,000, so the playlist is STALE. A timestamp later than startTime
                // gives a negative age, which is also STALE. With maxAge 0 both cases load.
                if ( ( maxAge > 0 ) &&
                     ( ( age < 0 ) || ( age > maxAge ) ) )
                {
                   // The saved playlist is too old.
                   setStatus( PlaylistStatus.STALE );
                }
                else
                {
                   // Only a playlist that passes the age check is built; a stale one leaves the
                   // result null.
                   playlist = loadTask.createPlaylist( this );
                   setStatus( PlaylistStatus.FRESH );

                   // AudioService gets the playlist here, before onHandleIntent sends the LOADED
                   // broadcast.
                   AudioService.onPlaylistLoaded( playlist );
                }
             }
             else if ( loadTask.hasFailed() )
             {
                // A cancelled load sets no status here; onHandleIntent then sets
                // CANCELLED_LOADING.
                setStatus( PlaylistStatus.ERROR_LOADING );
             }
          }

          catch ( FileNotFoundException e )
          {
             setStatus( PlaylistStatus.NOT_FOUND );
          }

          catch ( IOException e )
          {
             e.printStackTrace();

             setStatus( PlaylistStatus.ERROR_LOADING );
          }
       }

       // Null unless the load succeeded and passed the age check; the caller tells the reason from
       // status and the task state.
       return ( playlist );
    }

    //
    // =========================================================================
    //
    /**
     * Retrieves the most recent status of the latest load/save operation.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
       // Returned when no status has been stored yet.
       PlaylistStatus status = PlaylistStatus.UNKNOWN;

       final SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
       if ( prefs != null )
       {
          if ( prefs.contains( PREFS_STATUS ) )
          {
             // valueOf throws IllegalArgumentException for a string that matches no PlaylistStatus
             // constant; setStatus stores only name() values.
             status = PlaylistStatus.valueOf( prefs.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );
          }
       }

       return ( status );
    }

    //
    // =========================================================================
    //
    /*
     * Sets the latest loaded Playlist.
     */
    static void setLoadedPlaylist( Playlist playlist )
    {
       // The field is static, so the playlist outlives the service instance, which IntentService
       // stops once its queue is empty.
       Audio377397_PlaylistManager.loadedPlaylist = playlist;
    }
    

    //
    // =========================================================================
    //
    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist( final Playlist playlist,
                               final String   filename )
    {
       // A null playlist or a null or empty filename goes straight to the error path below.
       if ( ( playlist != null ) &&
            ( filename != null ) &&
            !"".equals( filename ) )
       {
          // Save the playlist.
          setStatus( PlaylistStatus.SAVING );

          // Here the loader wraps an existing playlist and is used only to write it. It also
          // replaces loadTask, so a cancel during the save reaches it, though onDestroy leaves it
          // alone while status is SAVING.
          loadTask = new Playlist.PlaylistLoader( playlist );

          if ( loadTask == null )
          {
             return;
          }

          try
          {
             // Save the playlist data to the file.
             loadTask.save( this, filename );

             // Set before broadcasting, so a receiver that calls readStatus sees SAVED.
             setStatus( PlaylistStatus.SAVED );

             // Notify local receivers.
             final Intent broadcast = new Intent();
             broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
             broadcast.addCategory( Intent.CATEGORY_DEFAULT );

             broadcast.putExtra( EXTRA_FILENAME, filename );

             broadcastManager.sendBroadcast( broadcast );
             return;
          }

          catch ( IOException e )
          {
             e.printStackTrace();
          }
       }

       // No playlist or filename, or the save failed.
       setStatus( PlaylistStatus.ERROR_SAVING );
       // No playlist id is sent; receivers match the failed save by EXTRA_FILENAME, which may be
       // null.
       broadcastError( filename, null  );
    }


    /**
     * Keeps the in-memory status for broadcasts and persists it for readStatus in other
     * components. commit() writes synchronously, so the value is stored before any broadcast that
     * follows.
     */
    private void setStatus( PlaylistStatus status )
    {
       this.status = status;

       // Store the status.
       final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
       if ( prefs != null )
       {
          final SharedPreferences.Editor editor = prefs.edit();
          if ( editor != null )
          {
             editor.putString( PREFS_STATUS, status.name() );
             editor.commit();
          }
       }
    }


    /**
     * Reads the status field for EXTRA_STATUS, so callers first call setStatus with the failure
     * reason.
     */
    private void broadcastError( final String filename,
                                 final String playlistId )
    {
       // An error has occurred. The status property has the reason.
       final Intent broadcast = new Intent();
       broadcast.setAction( BROADCAST_PLAYLIST_ERROR );
       broadcast.addCategory( Intent.CATEGORY_DEFAULT );

       broadcast.putExtra( EXTRA_STATUS, status.name() );

       if ( filename != null )
       {
          broadcast.putExtra( EXTRA_FILENAME, filename );
       }
       
       if ( playlistId != null )
       {
          broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
       }

       broadcastManager.sendBroadcast( broadcast );
    }


    /**
     * Returns the most recent playlist from a load or expansion, or null if there has been none.
     */
    static Playlist getLoadedPlaylist()
    {
       return ( loadedPlaylist );
    }


    /**
     * Reads the persisted status, so it works from any component without a service instance.
     */
    static boolean isExpanding( ContextWrapper contextWrapper )
    {
       return ( readStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
    }
    

    /**
     * Example: after a load ends with FRESH this returns false even if another load is queued,
     * because a queued intent sets LOADING only when it is handled.
     */
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
       final PlaylistStatus status = readStatus( contextWrapper );
       return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }
    

    /**
     * True only when the last status written was SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
       final PlaylistStatus status = readStatus( contextWrapper );
       return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }
    

    @Override
    public void onCreate()
    {
       // The broadcast manager is set up before any intent is handled, since each result path
       // sends through it.
       super.onCreate();

       // Local broadcasts reach only receivers within this app.
       broadcastManager = LocalBroadcastManager.getInstance( this );
    }


    /**
     * A save also runs through loadTask, so the SAVING check leaves the loader alone during a
     * write. A pending or running expansion is cancelled in either case.
     */
    @Override
    public void onDestroy()
    {
       // Cancel any running load, unless a save is in progress.
       if ( ( status != PlaylistStatus.SAVING ) &&
            ( loadTask != null ) &&
            ( loadTask.isPending() || loadTask.isRunning() ) )
       {
          // Setting the state directly is how a loader is cancelled, both here and in
          // onStartCommand.
          loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       }

       if ( ( expandTask != null ) &&
            ( expandTask.isPending() || expandTask.isRunning() ) )
       {
          expandTask.cancel();
       }

        super.onDestroy();
    }

    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. The load,
     * expand and save branches each set an in-progress status before doing any work.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
       if ( intent != null )
       {
          final String action = intent.getAction();

          if ( ACTION_LOAD.equals( action ) )
          {
             // Stored before the filename is checked, so pollers see LOADING even for a request
             // that fails at once.
             setStatus( PlaylistStatus.LOADING );

             final String filename = intent.getStringExtra( EXTRA_FILENAME );

             // Load the playlist, unless it's older than the maximum age.
             final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE );

             if ( ( filename != null ) && !"".equals( filename ) )
             {
                final Playlist playlist = loadPlaylist( filename, maxAge );

                // Any cancel signal beats a loaded result. The cancelled flag stays true for the
                // rest of this service instance, so every later load in it reports
                // CANCELLED_LOADING.
                if ( !cancelled &&
                     ( ( loadTask == null ) || !loadTask.isCancelled() ) &&
                     ( ( expandTask == null ) || !expandTask.isCancelled() ) )
                {
                   if ( playlist != null )
                   {
                      // Broadcast the loaded playlist.
                      if ( playlist != null )
                      {
                         // loadedPlaylist is set before sending, so a receiver of
                         // BROADCAST_PLAYLIST_LOADED can fetch it through getLoadedPlaylist.
                         final Intent resultBroadcast = new Intent();
                         resultBroadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                         resultBroadcast.addCategory( Intent.CATEGORY_DEFAULT );

                         // Track the last loaded playlist.
                         loadedPlaylist = playlist;

                         resultBroadcast.putExtra( EXTRA_FILENAME, filename );
                         resultBroadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                         broadcastManager.sendBroadcast( resultBroadcast );
                      }
                   }
                   else
                   {
                      // Failure. Broadcast this so that any UI waiting for the result can fail.
                      final Intent broadcast = new Intent();
                      broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                      broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                      // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                      broadcast.putExtra( EXTRA_STATUS, status.name() );
                      broadcast.putExtra( EXTRA_FILENAME, filename );

                      broadcastManager.sendBroadcast( broadcast );
                   }
                }
                else
                {
                   // Cancelled.
                   setStatus( PlaylistStatus.CANCELLED_LOADING );
                   // A cancelled load is reported through the general error broadcast, with
                   // CANCELLED_LOADING in EXTRA_STATUS.
                   broadcastError( filename, null );
                }
             }
             else
             {
                // No filename was provided.
                setStatus( PlaylistStatus.ERROR_LOADING );
                // The filename is null or empty here, so EXTRA_FILENAME is sent only when it is
                // the empty string.
                broadcastError( filename, null );
             }
          }
          else if ( ACTION_EXPAND.equals( action ) )
          {
             // Expand the loaded playlist.
             setStatus( PlaylistStatus.EXPANDING );

             // Expansion always starts from the playlist kept by an earlier load or expansion, not
             // from anything in the intent.
             final Playlist originalPlaylist = loadedPlaylist;

             if ( originalPlaylist != null )
             {
                // Captured now for the error broadcasts sent after expansion.
                final String originalPlaylistId = originalPlaylist.id;

                // Get the playlist expansion data.
                final int    filesResId        = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                // A missing id extra defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int    titlesResId       = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                final int    descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                final int    trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                final String filename          = intent.getStringExtra( EXTRA_FILENAME );
                // Example: an empty filename gives false whatever the extra says. A null filename
                // with the extra true gives true, and the later save then reports ERROR_SAVING.
                final boolean savePlaylist     = ( ( !"".equals( filename) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

                Playlist playlist;

                // A cancel that arrived before this intent was handled stops the expansion before
                // any resources are read.
                if ( cancelled )
                {
                   setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                   broadcastError( null, originalPlaylist.id );
                   playlist = null;
                }
                else if ( originalPlaylist != null )
                {
                   // Read the track data from resources.
                   final Resources res = getResources();

                   if ( res != null )
                   {
                      // Kept in the field so a cancel from onStartCommand can reach it during
                      // addTracks.
                      expandTask = new Playlist.PlaylistExpander( originalPlaylist.id, originalPlaylist.name );

                      if ( expandTask != null )
                      {
                         // Each array comes from the matching EXTRA_*_RES_ID extra read above.
                         final String[] files        = res.getStringArray( filesResId );
                         final String[] titles       = res.getStringArray( titlesResId );
                         final String[] descriptions = res.getStringArray( descriptionsResId );
                         final String[] trackTypes   = res.getStringArray( trackTypesResId );

                         // Carry the playlist's own data over to the expanded playlist.
                         expandTask.artist = originalPlaylist.artist;
                         expandTask.album = originalPlaylist.album;
                         expandTask.artwork = originalPlaylist.artwork;
                         expandTask.genre = originalPlaylist.genre;

                         // Expand the playlist.
                         playlist = expandTask.addTracks( files, titles, descriptions, trackTypes ).build();
                      }
                      else
                      {
                         // Failed.
                         playlist = null;
                      }
                   }
                   else
                   {
                      // Failed.
                      playlist = null;
                   }
                }
                else
                {
                   // Failed.
                   playlist = null;
                }

                // Check for a cancellation.
                if ( ( expandTask != null ) &&
                     ( expandTask.isCancelled() ) )
                {
                   // Checked after building, so a cancel during addTracks discards the result even
                   // if a playlist was built.
                   setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                   broadcastError( null, originalPlaylistId );
                }
                else
                {
                   if ( playlist != null )
                   {
                      // AudioService hears of the expansion before the broadcast. loadedPlaylist
                      // is then replaced, so later saves and expansions use the expanded playlist.
                      setStatus( PlaylistStatus.EXPANDED );

                      AudioService.onPlaylistExpanded( playlist );

                      // Broadcast the expanded playlist.
                      if ( playlist != null )
                      {
                         final Intent broadcast = new Intent();
                         broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                         broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                         // Track the last loaded playlist.
                         loadedPlaylist = playlist;

                         // Only the id is sent; receivers fetch the playlist through
                         // getLoadedPlaylist.
                         broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                         broadcastManager.sendBroadcast( broadcast );
                      }

                      // Perform any save request.
                      if ( savePlaylist )
                      {
                         // Sends SAVED or ERROR after the EXPANDED broadcast and leaves the status
                         // at SAVED or ERROR_SAVING, not EXPANDED.
                         savePlaylist( playlist, filename );
                      }
                   }
                   else if ( !cancelled )
                   {
                      // An error has occurred. The status property has the reason.
                      setStatus( PlaylistStatus.ERROR_EXPANDING );
                      // When cancelled is set and no playlist was built, the earlier cancel branch
                      // has already broadcast the error, so nothing more is sent.
                      broadcastError( null, originalPlaylistId );
                   }
                }
             }
             else
             {
                // No playlist has been loaded.
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                // Neither a filename nor a playlist id is known, so only EXTRA_STATUS is sent.
                broadcastError( null, null );
             }
          }
          else if ( ACTION_SAVE.equals( action ) )
          {
             // Save the playlist.
             setStatus( PlaylistStatus.SAVING );

             final String filename = intent.getStringExtra( EXTRA_FILENAME );
             // Saves whatever loadedPlaylist holds when this intent is handled, which may be an
             // expanded playlist. With none, savePlaylist reports ERROR_SAVING.
             savePlaylist( loadedPlaylist, filename );
          }
          else if ( ACTION_CANCEL.equals( action ) )
          {
             // Cancellation is handled in onStartCommand().
          }
       }
    }


    /**
     * Each intent, ACTION_CANCEL included, still goes to super.onStartCommand, which queues it for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
       // Called on the main thread for each start request, so a cancellation can take
       // effect before the queued intents are handled.
       if ( intent != null )
       {
          final String action = intent.getAction();

          if ( ACTION_CANCEL.equals( action ) )
          {
             // This must be done here rather than in onHandleIntent(), which runs the intents one
             // after another on a worker thread.
             cancelled = true;

             // Unlike onDestroy, this cancels the loader even while a save is in progress.
             if ( loadTask != null )
             {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
             }

             if ( expandTask != null )
             {
                expandTask.cancel();
             }

             // Asks the service to stop; when it is destroyed, onDestroy repeats the cancellation
             // for any task still pending or running.
             stopSelf();
          }
       }

       return ( super.onStartCommand( intent, flags, startId ) );
    }
}
