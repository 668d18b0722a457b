package com.mivorio.dev640835.app641925;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order (shuffled or not) and the repeat mode.
 * The id names the screen that owns the playlist (its class name); the name is its cache key,
 * "folder/playlist_...", whose first part is the asset folder of its asset tracks.
 */
public class Playlist
{
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum TrackAdvance { MANUAL }

    /*
     * The number of playlists built so far, for logState().
     */
    private static int builtCount;

    public final String id;
    public final String name;
    public final String folder;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /*
     * The play order: indexes into items, identity until shuffle() is called.
     */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex;

    Playlist( final String id, final String name, final List<AudioItem> items )
    {
        this.id = id;
        this.name = name;
        this.folder = ( name != null && name.indexOf( '/' ) > 0 ) ? name.substring( 0, name.indexOf( '/' ) ) : "";
        this.items = items;
        for ( int i = 0; i < items.size(); i++ )
        {
            order.add( i );
        }
        currentIndex = items.isEmpty() ? -1 : 0;
        synchronized ( Playlist.class )
        {
            builtCount++;
        }
    }

    /**
     * Logs how many playlists have been built, before a screen hands one to the service.
     */
    public static void logState()
    {
        synchronized ( Playlist.class )
        {
            Log.d( TAG, "playlists built: " + builtCount );
        }
    }

    /**
     * A playlist is expandable when it holds a podcast feed, which is fetched on expansion.
     */
    public static boolean isExpandable( final Context context, final int typesArrayRes, final int filesArrayRes )
    {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray( typesArrayRes );
        final String[] files = res.getStringArray( filesArrayRes );
        for ( int i = 0; i < types.length && i < files.length; i++ )
        {
            if ( AudioItem.TrackType.fromString( types[i] ) == AudioItem.TrackType.PODCAST )
            {
                return ( true );
            }
        }
        return ( false );
    }

    public int size()
    {
        return ( items.size() );
    }

    public boolean isValid( final int index )
    {
        return ( index >= 0 && index < items.size() );
    }

    public AudioItem getItem( final int index )
    {
        return ( isValid( index ) ? items.get( index ) : null );
    }

    public String getTrackUri( final int index )
    {
        return ( isValid( index ) ? items.get( index ).uri : null );
    }

    public int getCurrentIndex()
    {
        return ( currentIndex );
    }

    public void setCurrentIndex( final int index )
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return ( getItem( currentIndex ) );
    }

    /**
     * True when the given row is the current track, the one the service plays.
     */
    public boolean canPlay( final int index )
    {
        return ( isValid( index ) && index == currentIndex );
    }

    public int indexOf( final AudioItem item )
    {
        return ( items.indexOf( item ) );
    }

    public int indexOf( final String uri )
    {
        for ( int i = 0; i < items.size(); i++ )
        {
            if ( items.get( i ).uri.equals( uri ) )
            {
                return ( i );
            }
        }
        return ( -1 );
    }

    /**
     * The same playlist: same owner and same name, possibly another object (an expanded or
     * reloaded copy).
     */
    public boolean matches( final Playlist other )
    {
        return ( other != null && TextUtils.equals( id, other.id ) && TextUtils.equals( name, other.name ) );
    }

    /**
     * The same playlist object.
     */
    public boolean sameAs( final Object other )
    {
        return ( this == other );
    }

    /**
     * True when the other playlist plays its tracks in the same order as this one.
     */
    public boolean hasSameShuffle( final Playlist other )
    {
        return ( other != null && order.equals( other.order ) );
    }

    /**
     * Draws a new play order.
     */
    public void shuffle()
    {
        Collections.shuffle( order );
    }

    /*
     * The current track's place in the play order, -1 for none.
     */
    private int orderPosition()
    {
        return ( order.indexOf( currentIndex ) );
    }

    private List<Integer> playOrder()
    {
        if ( shuffleMode == ShuffleMode.SHUFFLE )
        {
            return ( order );
        }
        final List<Integer> sequential = new ArrayList<>();
        for ( int i = 0; i < items.size(); i++ )
        {
            sequential.add( i );
        }
        return ( sequential );
    }

    /**
     * Moves to the track before the current one in the play order; from the first track, only
     * when all tracks repeat (to the last one). Returns whether the current index moved.
     */
    public boolean previous()
    {
        final List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf( currentIndex ) - 1;
        if ( position < 0 )
        {
            if ( repeatMode != RepeatMode.ALL_TRACKS || playOrder.isEmpty() )
            {
                return ( false );
            }
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get( position );
        return ( true );
    }

    /**
     * Moves to the next track in the play order. A manual advance leaves a repeated single track;
     * after the last track it goes back to the first only when all tracks repeat. Returns whether
     * the current index moved.
     */
    public boolean advance( final TrackAdvance advance )
    {
        final List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf( currentIndex ) + 1;
        if ( position >= playOrder.size() )
        {
            if ( repeatMode != RepeatMode.ALL_TRACKS || playOrder.isEmpty() )
            {
                return ( false );
            }
            position = 0;
        }
        currentIndex = playOrder.get( position );
        return ( true );
    }

    //
    // =========================================================================
    //
    /**
     * Collects tracks and settings, then builds the Playlist. The screens fill it from their
     * resource arrays; the expander fills one from the arrays with each podcast feed expanded.
     */
    public static class PlaylistBuilder
    {
        public String cacheKey;
        public String ownerClass;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        String artist;
        String album;
        String artwork;
        String genre;
        /*
         * Set by the expander when a feed could not be read: build() then gives no playlist.
         */
        boolean failed;
        final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder( final Context context )
        {
        }

        PlaylistBuilder( final String ownerClass, final String cacheKey )
        {
            this.ownerClass = ownerClass;
            this.cacheKey = cacheKey;
        }

        /**
         * Adds one track per entry of the four parallel arrays, as they stand.
         */
        public PlaylistBuilder fromResources( final Context context, final int files, final int titles,
                                              final int descriptions, final int types )
        {
            final Resources res = context.getResources();
            final String[] fileArray = res.getStringArray( files );
            final String[] titleArray = res.getStringArray( titles );
            final String[] descriptionArray = res.getStringArray( descriptions );
            final String[] typeArray = res.getStringArray( types );
            for ( int i = 0; i < fileArray.length; i++ )
            {
                items.add( new AudioItem( fileArray[i], titleArray[i], descriptionArray[i],
                                          AudioItem.TrackType.fromString( typeArray[i] ) ) );
            }
            return ( this );
        }

        public Playlist build()
        {
            if ( failed )
            {
                return ( null );
            }
            final Playlist playlist = new Playlist( ownerClass, cacheKey, new ArrayList<>( items ) );
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return ( playlist );
        }
    }

    //
    // =========================================================================
    //
    /**
     * Reads a saved playlist (a JSON file in the app's files dir, with its save time) and writes
     * one. The managers read the state from other threads and set it to CANCELLED.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /*
         * The save time of the file loaded, or of the one saved.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject data;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader( final Playlist playlist )
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return ( state == LoaderState.PENDING );
        }

        public boolean isRunning()
        {
            return ( state == LoaderState.RUNNING );
        }

        public boolean isCancelled()
        {
            return ( state == LoaderState.CANCELLED );
        }

        public boolean hasFailed()
        {
            return ( state == LoaderState.FAILED );
        }

        /*
         * Moves to the given state unless a cancel has come in.
         */
        private synchronized boolean moveTo( final LoaderState next )
        {
            if ( state == LoaderState.CANCELLED )
            {
                return ( false );
            }
            state = next;
            return ( true );
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A file that is not a saved
         * playlist leaves the loader failed.
         */
        public void load( final Context context, final String filename ) throws IOException
        {
            if ( !moveTo( LoaderState.RUNNING ) )
            {
                return;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try ( InputStream in = context.openFileInput( filename ) )
            {
                final byte[] buffer = new byte[8192];
                int count;
                while ( ( count = in.read( buffer ) ) != -1 )
                {
                    if ( isCancelled() )
                    {
                        return;
                    }
                    bytes.write( buffer, 0, count );
                }
            }
            try
            {
                data = new JSONObject( bytes.toString( "UTF-8" ) );
                timestamp = data.getLong( "timestamp" );
                playlist = fromJson( data.getJSONObject( "playlist" ) );
                moveTo( LoaderState.DONE );
            }
            catch ( JSONException e )
            {
                Log.w( TAG, "not a saved playlist: " + filename, e );
                moveTo( LoaderState.FAILED );
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save( final Context context, final String filename ) throws IOException
        {
            if ( !moveTo( LoaderState.RUNNING ) )
            {
                return;
            }
            try
            {
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put( "timestamp", timestamp );
                json.put( "playlist", toJson( playlist ) );
                try ( FileOutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE ) )
                {
                    out.write( json.toString().getBytes( "UTF-8" ) );
                }
                moveTo( LoaderState.DONE );
            }
            catch ( JSONException e )
            {
                moveTo( LoaderState.FAILED );
                throw new IOException( e );
            }
        }

        /**
         * The playlist loaded (or given for saving).
         */
        public Playlist createPlaylist( final Context context )
        {
            return ( playlist );
        }

        private static JSONObject toJson( final Playlist playlist ) throws JSONException
        {
            final JSONObject json = new JSONObject();
            json.put( "id", playlist.id );
            json.put( "name", playlist.name );
            json.put( "artist", playlist.artist );
            json.put( "album", playlist.album );
            json.put( "artwork", playlist.artwork );
            json.put( "genre", playlist.genre );
            json.put( "source", playlist.source == null ? null : playlist.source.name() );
            json.put( "shuffleMode", playlist.shuffleMode.name() );
            json.put( "repeatMode", playlist.repeatMode.name() );
            json.put( "currentIndex", playlist.currentIndex );
            json.put( "order", new JSONArray( playlist.order ) );
            final JSONArray items = new JSONArray();
            for ( final AudioItem item : playlist.items )
            {
                final JSONObject itemJson = new JSONObject();
                itemJson.put( "uri", item.uri );
                itemJson.put( "title", item.title );
                itemJson.put( "description", item.description );
                itemJson.put( "artist", item.artist );
                itemJson.put( "album", item.album );
                itemJson.put( "year", item.year );
                itemJson.put( "type", item.type.value );
                items.put( itemJson );
            }
            json.put( "items", items );
            return ( json );
        }

        private static Playlist fromJson( final JSONObject json ) throws JSONException
        {
            final List<AudioItem> items = new ArrayList<>();
            final JSONArray itemsJson = json.getJSONArray( "items" );
            for ( int i = 0; i < itemsJson.length(); i++ )
            {
                final JSONObject itemJson = itemsJson.getJSONObject( i );
                final AudioItem item = new AudioItem( itemJson.getString( "uri" ), itemJson.optString( "title", null ),
                                                      itemJson.optString( "description", null ),
                                                      AudioItem.TrackType.fromString( itemJson.optString( "type" ) ) );
                item.artist = itemJson.optString( "artist", null );
                item.album = itemJson.optString( "album", null );
                item.year = itemJson.optString( "year", null );
                items.add( item );
            }
            final Playlist playlist = new Playlist( json.getString( "id" ), json.getString( "name" ), items );
            playlist.artist = json.optString( "artist", null );
            playlist.album = json.optString( "album", null );
            playlist.artwork = json.optString( "artwork", null );
            playlist.genre = json.optString( "genre", null );
            playlist.source = json.has( "source" ) ? PlaylistSource.valueOf( json.getString( "source" ) ) : null;
            playlist.shuffleMode = ShuffleMode.valueOf( json.getString( "shuffleMode" ) );
            playlist.repeatMode = RepeatMode.valueOf( json.getString( "repeatMode" ) );
            playlist.currentIndex = json.getInt( "currentIndex" );
            final JSONArray order = json.getJSONArray( "order" );
            for ( int i = 0; i < order.length(); i++ )
            {
                playlist.order.set( i, order.getInt( i ) );
            }
            return ( playlist );
        }
    }

    //
    // =========================================================================
    //
    /**
     * Builds a playlist's expanded copy from the four track arrays: each podcast feed is fetched
     * and replaced by one track per RSS item enclosure. cancel() may come from another thread.
     */
    public static class PlaylistExpander
    {
        private enum State { PENDING, RUNNING, DONE }

        private final String id;
        private final String name;
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander( final String id, final String name )
        {
            this.id = id;
            this.name = name;
        }

        public boolean isPending()
        {
            return ( state == State.PENDING );
        }

        public boolean isRunning()
        {
            return ( state == State.RUNNING );
        }

        public boolean isCancelled()
        {
            return ( cancelled );
        }

        public void cancel()
        {
            cancelled = true;
        }

        /**
         * Adds the tracks; the builder's playlist is null when a feed could not be read.
         */
        public PlaylistBuilder addTracks( final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types )
        {
            state = State.RUNNING;
            final PlaylistBuilder builder = new PlaylistBuilder( id, name );
            builder.artist = artist;
            builder.album = album;
            builder.artwork = artwork;
            builder.genre = genre;
            for ( int i = 0; i < files.length && !cancelled; i++ )
            {
                final AudioItem.TrackType type = AudioItem.TrackType.fromString( types[i] );
                if ( type == AudioItem.TrackType.PODCAST )
                {
                    try
                    {
                        addFeed( builder, files[i] );
                    }
                    catch ( IOException | XmlPullParserException e )
                    {
                        Log.w( TAG, "cannot read feed " + files[i], e );
                        builder.failed = true;
                    }
                }
                else
                {
                    builder.items.add( new AudioItem( files[i], titles[i], descriptions[i], type ) );
                }
            }
            state = State.DONE;
            return ( builder );
        }

        /*
         * Fetches the RSS feed and adds one track per item that has an enclosure.
         */
        private void addFeed( final PlaylistBuilder builder, final String feedUrl )
            throws IOException, XmlPullParserException
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL( feedUrl ).openConnection();
            try ( InputStream in = connection.getInputStream() )
            {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput( in, null );
                String title = null;
                String description = null;
                String enclosure = null;
                boolean inItem = false;
                for ( int event = parser.getEventType();
                      event != XmlPullParser.END_DOCUMENT && !cancelled;
                      event = parser.next() )
                {
                    final String tag = parser.getName();
                    if ( event == XmlPullParser.START_TAG )
                    {
                        if ( "item".equals( tag ) )
                        {
                            inItem = true;
                            title = description = enclosure = null;
                        }
                        else if ( inItem && "title".equals( tag ) )
                        {
                            title = parser.nextText();
                        }
                        else if ( inItem && "description".equals( tag ) )
                        {
                            description = parser.nextText();
                        }
                        else if ( inItem && "enclosure".equals( tag ) )
                        {
                            enclosure = parser.getAttributeValue( null, "url" );
                        }
                    }
                    else if ( event == XmlPullParser.END_TAG && "item".equals( tag ) )
                    {
                        inItem = false;
                        if ( enclosure != null )
                        {
                            builder.items.add( new AudioItem( enclosure, title, description, AudioItem.TrackType.AUDIO ) );
                        }
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
    }
}
