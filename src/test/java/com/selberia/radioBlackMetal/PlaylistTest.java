/*
 * Robolectric tests of Playlist navigation and expansion: next and previous under each repeat
 * mode, walking the shuffle order, and PlaylistExpander turning parallel string arrays into items
 * until it is cancelled. The static playlist helper here also builds the small playlists for the
 * service tests.
 */
package com.selberia.radioBlackMetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;

    /** A playlist of files "Track 0".. on this machine. */
    static Playlist playlist(String id, int size) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        Playlist playlist = builder.build();
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("http://localhost/" + i, "Track " + i, null, AudioItem.TrackType.FILE));
        }
        return playlist;
    }

    @Test
    public void sequentialNextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("p", 3);
        // OFF: starts at the first track and stops at both ends.
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // At the first track with repeat off, there is nothing before it.
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // A track that ends as the last one with repeat off stays put, and next answers false.
        assertFalse(p.next(ENDED));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK: a track that ended plays again, the user's next moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertTrue(p.next(ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS: wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 2 with repeat all, next wraps to 0, and previous then wraps back to 2.
        assertTrue(p.next(ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleWalksTheShuffleOrder() {
        Playlist p = playlist("p", 6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        // With repeat off, next stops after the last shuffled track, so the loop collects one full
        // pass.
        while (p.next(MANUAL)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(p.shuffleOrder, played);
        assertEquals(6, new HashSet<>(played).size());
        assertTrue(p.previous());
        // From the last shuffled track, previous goes to the one played before it, not to the
        // index below.
        assertEquals(played.get(4).intValue(), p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(played.get(5));
        // With repeat all, the end of the shuffle order wraps to its start.
        assertTrue(p.next(ENDED));
        assertEquals(played.get(0).intValue(), p.getCurrentIndex());
    }

    @Test
    public void expanderMakesOneItemPerEntryUntilCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", null);
        // Assignments are borrowed from an empty playlist built by the helper.
        expander.assignments = playlist("p", 0).assignments;
        expander.defaultTrackType = AudioItem.TrackType.LIVE_STREAM;
        // Two entries: the second has an empty type, which falls back to LIVE_STREAM, while "file"
        // gives FILE.
        Playlist p = expander.setValues(new String[] {"a.mp3", "http://localhost/live"}, new String[] {"A", "Live"},
                                        new String[] {"a file", "a stream"}, new String[] {"file", ""}).expand();
        assertEquals(2, p.size());
        assertEquals("Live", p.getItem(1).title);
        assertEquals("a stream", p.getItem(1).description);
        assertEquals(AudioItem.TrackType.FILE, p.getItem(0).type);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, p.getItem(1).type);
        expander.cancel();
        // Once cancelled, expand gives null instead of a playlist.
        assertNull(expander.expand());
        assertTrue(expander.isCancelled());
    }
}
