/*
 * Checks Playlist's rules on playlists built from the Audio377397 and Audio377399 resource arrays,
 * with no service or screen involved. The repeat and shuffle modes are plain fields set before
 * advance or previous is called, and shuffle() fixes an order that advance then follows. The track
 * kinds decide isAsset, isDownloadable and isShareable.
 */
package com.mivorio.dev640835.app641925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist's rules: moving through the tracks under the repeat and shuffle modes, what can be
 * expanded, what can be downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist97() {
        return new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio377397_track_files,
                R.array.Audio377397_track_titles, R.array.Audio377397_track_descriptions,
                R.array.Audio377397_track_types).build();
    }

    @Test
    public void lastTrackWrapsOnlyWhenAllTracksRepeat() {
        final Playlist playlist = playlist97();
        playlist.setCurrentIndex(3);
        // With repeat off, advancing from the last of four tracks returns false and the index
        // stays at 3.
        assertFalse(playlist.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps back to 3.
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistFollowsItsShuffledOrder() {
        final Playlist playlist = playlist97();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        final List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The advance comes before the recording, so visited holds the four tracks that follow
            // the starting position.
            playlist.advance(Playlist.TrackAdvance.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        // Every track once, then the same order again.
        assertEquals(4, new java.util.HashSet<>(visited).size());
        // A fifth advance returns to visited[0], so the shuffled order repeats as a cycle of four.
        playlist.advance(Playlist.TrackAdvance.MANUAL);
        assertEquals(visited.get(0), Integer.valueOf(playlist.getCurrentIndex()));
        final Playlist other = playlist97();
        // matches holds against a fresh playlist from the same resources despite the shuffle,
        // while sameAs does not.
        assertTrue(playlist.matches(other));
        assertFalse(playlist.sameAs(other));
    }

    @Test
    public void onlyAPodcastFeedMakesAPlaylistExpandable() {
        // Only the Audio377399 arrays include a podcast entry, so only they can be expanded.
        assertFalse(Playlist.isExpandable(app, R.array.Audio377397_track_types, R.array.Audio377397_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio377399_track_types, R.array.Audio377399_track_files));
    }

    @Test
    public void assetsAndLiveStreamsAreNotDownloadable() {
        // Item 0 is an asset and cannot be downloaded; item 2 can; item 3 can be shared but not
        // downloaded.
        final Playlist playlist = playlist97();
        assertTrue(playlist.getItem(0).isAsset());
        assertFalse(playlist.getItem(0).isDownloadable());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).isShareable());
        assertFalse(playlist.getItem(3).isDownloadable());
    }
}
