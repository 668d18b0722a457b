/*
 * When track info arrives, copies it into the Audio377399 track-info fields together with the
 * item's title and description, and then shows the dialog.
 */
package com.mivorio.dev640835.app641925;

//
// =============================================================================
//
final class TrackInfoCallback implements OnTrackInfoListener
{
   private final Audio377399 audio;

   private final AudioItem item;


   TrackInfoCallback( final Audio377399 audio,
                      final AudioItem   item )
   {
      this.audio = audio;
      this.item = item;
   }

   //
   // =========================================================================
   //
   @Override
   public final void onTrackInfo( final TrackInfo info )
   {
      audio.removeDialog( 3 );

      audio.showProgressBar();

      audio.trackInfoTitle = item.title;
      // A null info leaves artist, album and year empty instead of keeping values from an earlier
      // track.
      if ( info != null )
      {
         audio.trackInfoArtist = info.artist;
         audio.trackInfoAlbum = info.album;
         audio.trackInfoYear = info.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = ""; // Reset.
      audio.trackInfoDescription = item.description;

      audio.refreshList();

      audio.showingTrackInfo = true;

      // Here the dialog is prepared after the fields are set, the reverse of
      // ShowTrackInfoRunnable.
      audio.prepareTrackInfoDialog();

      audio.showDialog( 2 );
   }
}
