/*
 * Robolectric tests for the interstitial working with AudioService, the ad helpers when ads are
 * off, and the stand-alone AspectRatioImageView, DetachingRecyclerView and Glide setup. Each test
 * builds its own activity. The interstitial tests reach the service only through intents: the
 * activity records each service start, and the test hands that intent to a ServiceController
 * itself with a rising start id. The main looper advances only when the test calls idleFor, so
 * work the ad posts with a delay runs at a point the test chooses.
 */
package com.mivorio.dev640835.app641925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The interstitial with AudioService, the disabled ad helpers, and the stand-alone views and
 * Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** An activity for which no service can be started. */
    public static class NoServiceActivity extends Activity {
        /**
         * Context.startService returns null when no service can be reached, so code started from
         * this activity finds no AudioService to pause.
         */
        @Override
        public ComponentName startService(final Intent service) {
            return null;
        }
    }

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due; idleFor(0) runs only
     * the work already due now.
     */
    private static void idleFor(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void interstitialPausesPlayingAudioAndResumesItWhenClosed() {
        // Every media source reports 60000 ms with no preparation delay, so playback can start
        // after a single idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The service is only created here, not started; each command reaches it through
        // startCommand with start ids 1, 2 and 3 in turn.
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        final AudioService service = controller.get();
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity).fromResources(activity,
                R.array.Audio377397_track_files, R.array.Audio377397_track_titles,
                R.array.Audio377397_track_descriptions, R.array.Audio377397_track_types);
        builder.cacheKey = "Audio377397/playlist_641925_640835_377397";
        service.setPlaylist(builder.build());
        // Track index 0 picks the first entry of the resource arrays that fill the playlist.
        controller.withIntent(new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra("com.mivorio.dev640835.app641925.extra.TRACK_INDEX", 0)).startCommand(0, 1);
        idleFor(0);
        assertTrue(service.isPlaying());

        final AdMobInterstitial ad = new AdMobInterstitial("unit");
        // The test relies on the interstitial being loaded right after initialize, so show can run
        // at once.
        assertTrue(ad.initialize(activity));
        assertTrue(ad.isLoaded());
        assertTrue(ad.show(activity));
        // The service gets PAUSE_IF_PLAYING, the helper hears PAUSED, then the ad closes.
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        idleFor(0);
        assertTrue(service.isPaused());
        // A further 1000 ms lets the ad close, and the helper then asks the service to resume.
        idleFor(1000);
        final Intent resume = shadowOf(activity).getNextStartedService();
        assertEquals("com.mivorio.dev640835.app641925.audio.action.PLAY_IF_PAUSED", resume.getAction());
        controller.withIntent(resume).startCommand(0, 3);
        assertTrue(service.isPlaying());
        // Once it has been shown, the interstitial no longer counts as loaded.
        assertFalse(ad.isLoaded());
    }

    @Test
    public void interstitialShowsWithoutAnAudioService() {
        // Every startService from this activity returns null, so the ad cannot reach any audio
        // service.
        final Activity activity = Robolectric.buildActivity(NoServiceActivity.class).setup().get();
        final AdMobInterstitial ad = new AdMobInterstitial("unit");
        ad.initialize(activity);
        assertTrue(ad.show(activity));
        // With no service reached, the ad keeps no audio context and does not wait for a pause
        // reply; it goes straight to showing.
        assertNull(ad.audioContext);
        assertFalse(ad.awaitingAudioPause);
        idleFor(1000);
        // The ad was closed and dropped.
        assertNull(ad.interstitial);
    }

    @Test
    public void disabledHelpersShowNothing() {
        // With ads turned off, the banner helper adds no child to the layout and the null
        // interstitial refuses every call.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout layout = new LinearLayout(activity);
        assertFalse(AdHelper.showBanner(activity, layout));
        assertEquals(0, layout.getChildCount());
        final InterstitialHelperBase interstitial = new NullInterstitialHelper();
        assertFalse(interstitial.isEnabled());
        assertFalse(interstitial.initialize(activity));
        assertFalse(interstitial.show(activity));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableWithinTheNamedAncestor() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view adjusts both sides, takes the ancestor with id recycler as its reference and
        // may use half of its width and height.
        final AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.relativeTo, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build();
        final FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor carries the id named by relativeTo, so the view uses it as the size
        // reference.
        ancestor.setId(R.id.recycler);
        final AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        ancestor.addView(view);
        activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));

        // Half of the 400x400 ancestor caps the view at 200x200; the 2:1 drawable then gives 200x100.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        final DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // Adding the view to the activity's content attaches it to the window; removing it
        // detaches it, and that detach clears the adapter.
        root.addView(recycler);
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesTheDecodeFormatOfGlideConfiguration() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getDecodeFormat is not public, so it is read by reflection; the check shows that
        // Glide.get picked up the app's configuration rather than the library default.
        final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }
}
