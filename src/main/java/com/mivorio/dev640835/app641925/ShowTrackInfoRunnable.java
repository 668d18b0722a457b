/*
 * Fills the track-info fields of an Audio377399 from a playlist item alone, then shows the dialog.
 * Unlike TrackInfoCallback, it prepares the dialog before setting the fields and blanks the
 * artist, album, year and shoutcast fields.
 */
package com.mivorio.dev640835.app641925;

//
// =============================================================================
//
final class ShowTrackInfoRunnable implements Runnable
{
   private final Audio377399 audio;

   private final AudioItem item;

   
   ShowTrackInfoRunnable( final Audio377399 audio,
                          final AudioItem   item )
   {
      this.audio = audio;
      this.item = item;
   }

   //
   // =========================================================================
   //
   @Override
   public final void run()
   {
      audio.removeDialog( 3 );

      audio.showProgressBar();

      audio.prepareTrackInfoDialog();

      // Show the track title and description from the playlist only.
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      audio.refreshList();

      audio.showingTrackInfo = true;

      // Shown only after every field and showingTrackInfo are set, so the dialog reads current
      // values.
      audio.showDialog( 2 );
   }
}
