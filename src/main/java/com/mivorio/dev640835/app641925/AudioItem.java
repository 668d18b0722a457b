package com.mivorio.dev640835.app641925;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is either a file name inside the playlist's asset folder (no
 * scheme) or a URL. The screens pass items around in bundles and intents, hence Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of track the data's type strings name.
     */
    public enum TrackType
    {
        AUDIO( "audio" ),
        LIVE_STREAM( "live" ),
        PODCAST( "podcast" );

        public final String value;

        TrackType( final String value )
        {
            this.value = value;
        }

        public boolean isLiveStream()
        {
            return ( this == LIVE_STREAM );
        }

        /**
         * Parses a type string of the track data; anything unknown is a plain audio file.
         */
        public static TrackType fromString( final String value )
        {
            for ( final TrackType type : values() )
            {
                if ( type.value.equalsIgnoreCase( value ) )
                {
                    return ( type );
                }
            }
            return ( AUDIO );
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem( final String uri, final String title, final String description, final TrackType type )
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that matches no track.
     */
    public static AudioItem empty()
    {
        return ( new AudioItem( "", "", "", TrackType.AUDIO ) );
    }

    /**
     * True when both are null, or both name the same track.
     */
    public static boolean areSame( final AudioItem a, final AudioItem b )
    {
        return ( a == null ? b == null : a.matches( b ) );
    }

    /**
     * Same track: the same uri.
     */
    public boolean matches( final AudioItem other )
    {
        return ( other != null && uri != null && uri.equals( other.uri ) );
    }

    /**
     * A file inside the playlist's asset folder: the uri has no scheme.
     */
    public boolean isAsset()
    {
        return ( uri != null && !uri.contains( "://" ) );
    }

    public boolean isShareable()
    {
        return ( uri != null && ( uri.startsWith( "http://" ) || uri.startsWith( "https://" ) ) );
    }

    /**
     * A remote file that can be kept; a live stream has no end, so it cannot.
     */
    public boolean isDownloadable()
    {
        return ( isShareable() && !type.isLiveStream() );
    }

    @Override
    public int describeContents()
    {
        return ( 0 );
    }

    @Override
    public void writeToParcel( final Parcel out, final int flags )
    {
        out.writeString( uri );
        out.writeString( title );
        out.writeString( description );
        out.writeString( artist );
        out.writeString( album );
        out.writeString( year );
        out.writeString( type.name() );
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel( final Parcel in )
        {
            final AudioItem item = new AudioItem( in.readString(), in.readString(), in.readString(), TrackType.AUDIO );
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf( in.readString() );
            return ( item );
        }

        @Override
        public AudioItem[] newArray( final int size )
        {
            return ( new AudioItem[size] );
        }
    };
}
