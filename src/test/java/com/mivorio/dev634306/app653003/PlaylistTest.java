/*
 * Tests Playlist in isolation: moving through tracks under repeat and shuffle modes, whether a
 * resource list is expandable, saving and loading through PlaylistFileStore, and expanding a
 * remote .pls entry with PlaylistExpander. The helper playlist builds the four-track list from the
 * Audio178604 resource arrays. The expander test starts Host's local server and stops it in a
 * finally block.
 */
package com.mivorio.dev634306.app653003;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder(context);
        // The folder of a loaded playlist is the part of this prefix before the slash.
        builder.filenamePrefix = "Audio178604/playlist_653003_634306_178604";
        return builder.fromResources(context, R.array.Audio178604_track_files, R.array.Audio178604_track_titles,
                R.array.Audio178604_track_descriptions, R.array.Audio178604_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist();
        // The first next on a fresh playlist yields the first track.
        assertEquals("Tone A", p.next(Playlist.AdvanceReason.MANUAL).title);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track only when it ended; a MANUAL next still moves on to Tone B.
        assertEquals("Tone A", p.next(Playlist.AdvanceReason.TRACK_ENDED).title);
        assertEquals("Tone B", p.next(Playlist.AdvanceReason.MANUAL).title);
        // Index 3 is the last of the four tracks: with OFF a track end yields null, with
        // ALL_TRACKS it wraps to Tone A.
        p.setCurrentIndex(3);
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertNull(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("Tone A", p.next(Playlist.AdvanceReason.TRACK_ENDED).title);
        // previous from the first track wraps to the last, Live radio.
        assertEquals("Live radio", p.previous().title);
    }

    @Test
    public void shufflePlaysEachTrackOnce() {
        Playlist p = playlist();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<String> played = new HashSet<>();
        // Four track ends in shuffle mode must give four distinct uris, and a fifth yields null
        // because the list is used up.
        for (int i = 0; i < 4; i++) played.add(p.next(Playlist.AdvanceReason.TRACK_ENDED).uri);
        assertEquals(4, played.size());
        assertNull(p.next(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void onlyAListWithARemotePlaylistEntryIsExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio178701_track_types, R.array.Audio178701_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio178604_track_types, R.array.Audio178604_track_files));
    }

    @Test
    public void fileStoreSavesAndLoadsThePlaylist() throws Exception {
        Playlist p = playlist();
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistFileStore(p).save(context, "test.json");
        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        store.load(context, "test.json");
        Playlist loaded = store.getPlaylist(context);
        // isSamePlaylist and hasSameOrder compare the loaded list with the saved one; the current
        // index and repeat mode are restored too.
        assertTrue(loaded.isSamePlaylist(p) && loaded.hasSameOrder(p));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio178604", loaded.folder);
        // The store's timestamp is set at save time, so it is under a minute old.
        assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFileStore().load(context, "none.json"));
    }

    @Test
    public void expanderTurnsAPlsListIntoStreams() throws Exception {
        Host host = new Host();
        // Entry 1 has a full URL and title; entry 2 has a path only, no title and a length of -1.
        host.serve("/radio.pls", () -> "[playlist]\nNumberOfEntries=2\nFile1=http://localhost:18080/a\nTitle1=A\nFile2=/b\nLength2=-1\nVersion=2\n");
        try {
            Playlist p = new Playlist.PlaylistExpander("Audio178701/list", "Radio").expand(
                    new String[]{"tone_e.wav", "http://localhost:18080/radio.pls"}, new String[]{"Tone E", "Radio"},
                    new String[]{"", "station"}, new String[]{"asset", "playlist"}).build();
            // The asset stays first and the playlist entry becomes its two streams, three items in
            // all.
            assertEquals(3, p.size());
            assertEquals("A", p.getItem(1).title);
            // The path /b is resolved against the list's own server, and with no Title2 the item
            // keeps the playlist entry's title Radio.
            assertEquals("http://localhost:18080/b", p.getItem(2).uri);
            assertEquals("Radio", p.getItem(2).title);
            assertTrue(p.getItem(2).type.isLiveStream());
        } finally {
            host.stop();
        }
    }
}
