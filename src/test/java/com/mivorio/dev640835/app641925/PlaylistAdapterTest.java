/*
 * Puts PlaylistAdapter into a RecyclerView on a small Activity that implements both listener
 * interfaces and records what they receive. setUp creates and resumes the activity with setup()
 * and idles the main looper, so the rows are laid out before row() looks them up. The tests change
 * the playlist's current index and call notifyDataSetChanged to rebind, perform taps and long
 * presses on rows, and follow the context-menu item the screen adds back through
 * onContextItemSelected.
 */
package com.mivorio.dev640835.app641925;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * PlaylistAdapter in a list on a screen: which row is marked current, where taps and long presses go.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /** A screen that lists a playlist and records what the adapter hands it. */
    public static class ListScreen extends Activity
            implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
        RecyclerView recycler;
        PlaylistAdapter adapter;
        Playlist playlist;
        final List<Integer> clicks = new ArrayList<>();
        /**
         * Both stay null until a long press fills the menu and an item of it is chosen.
         */
        ContextMenu menu;
        MenuItem chosen;

        @Override
        protected void onCreate(final Bundle bundle) {
            super.onCreate(bundle);
            this.playlist = new Playlist.PlaylistBuilder(this).fromResources(this, R.array.Audio377397_track_files,
                    R.array.Audio377397_track_titles, R.array.Audio377397_track_descriptions,
                    R.array.Audio377397_track_types).build();
            this.recycler = new RecyclerView(this);
            this.recycler.setLayoutManager(new LinearLayoutManager(this));
            // The screen serves as the context, the click listener and the context-menu listener
            // at once.
            this.adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio377397);
            this.recycler.setAdapter(this.adapter);
            this.setContentView(this.recycler);
        }

        @Override
        public void onTrackClick(final int position) {
            this.clicks.add(position);
        }

        @Override
        public void onTrackContextMenu(final ContextMenu contextMenu, final int position) {
            this.menu = contextMenu;
            // Group 6, with the row position as the item id, so the selection can be traced back
            // to its row.
            contextMenu.add(6, position, 0, "info");
        }

        @Override
        public boolean onContextItemSelected(final MenuItem item) {
            this.chosen = item;
            // Returning true marks the selection as handled.
            return true;
        }
    }

    private ListScreen screen;

    @Before
    public void setUp() {
        this.screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers idle
     * the looper after any change before calling this.
     */
    private View row(final int position) {
        return this.screen.recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void marksTheCurrentTrackRowAndMovesTheMarkWithIt() {
        this.screen.playlist.setCurrentIndex(1);
        // Changing the index alone does not update the rows; rebinding and the idle that follows
        // are what move the activated mark.
        this.screen.adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(this.row(1).isActivated());
        assertFalse(this.row(0).isActivated());
        assertEquals("Daybreak", ((TextView) this.row(1).findViewById(R.id.title)).getText().toString());

        this.screen.playlist.setCurrentIndex(2);
        this.screen.adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(this.row(2).isActivated());
        assertFalse(this.row(1).isActivated());
    }

    @Test
    public void tapGivesTheRowPositionToTheClickListener() {
        // A tap on row 2 must reach the listener as position 2.
        this.row(2).performClick();
        assertEquals(2, (int) this.screen.clicks.get(0));
    }

    @Test
    public void longPressFillsTheContextMenuAndTheChoiceReachesTheScreen() {
        // performLongClick returns true only if the long press was handled; the menu's first item
        // then carries id 3, the row's position.
        assertTrue(this.row(3).performLongClick());
        assertEquals(3, this.screen.menu.getItem(0).getItemId());

        // Triggering item 3 must reach the activity's onContextItemSelected with group 6 and id 3.
        this.screen.menu.performIdentifierAction(3, 0);
        assertEquals(6, this.screen.chosen.getGroupId());
        assertEquals(3, this.screen.chosen.getItemId());
    }
}
