/*
 * Connects a MetadataFetchTask to an Audio377399. A successful fetch is passed, together with the
 * item, to showTrackInfo, and the message of some failures is stored in lastBadHtml.
 */
package com.mivorio.dev640835.app641925;

//
// =============================================================================
//
final class TrackInfoLoadListener implements MetadataFetchTask.OnLoadListener
{
   private final Audio377399 audio;

   private final AudioItem item;


   TrackInfoLoadListener( final Audio377399 audio,
                          final AudioItem   item )
   {
      this.audio = audio;
      this.item = item;
   }

   //
   // =========================================================================
   //
   @Override
   public final void onLoaded( final ShoutcastInfo info )
   {
      // Display the track info.
      audio.showTrackInfo( item, info );
   }


   @Override
   public final void onError( final String message,
                              final int    error )
   {
      // Only a bad page or a failed read keeps the message.
      if ( ( error == MetadataFetchTask.ERROR_BAD_HTML ) ||
           ( error == MetadataFetchTask.ERROR_READ ) )
      {
         // Any other error code is dropped, and lastBadHtml keeps its previous value.
         audio.lastBadHtml = message;
      }
   }
}
