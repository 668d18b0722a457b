/*
 * Closes dialog 3 on an Audio377399 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev640835.app641925;

import android.widget.Toast;

//
// =============================================================================
//
final class TrackInfoErrorRunnable implements Runnable
{
   private final Audio377399 audio;


   TrackInfoErrorRunnable( final Audio377399 audio )
   {
      this.audio = audio;
   }

   //
   // =========================================================================
   //
   @Override
   public final void run()
   {
      audio.removeDialog( 3 );
      
      // The activity itself serves as the Context for the toast.
      Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
   }
}
