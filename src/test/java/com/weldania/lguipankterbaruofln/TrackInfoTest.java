/*
 * Tests of the track info dialog. For a downloaded track it first shows a reading message and then
 * the tags read from the file. A track with no local file shows only its title and file name at
 * once, and a file whose tags can't be read shows a toast instead. The work runs through Host's
 * services, and the tests wait on the activity's trackInfoShown flag or on a toast.
 */
package com.weldania.lguipankterbaruofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The field order matches the lines that the tests expect: title, artist, album, genre,
     * comment, then file name.
     */
    private static final int[] FIELDS = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_file_name};

    @Rule
    public final TrackServer server = new TrackServer();

    private static List<String> shownInfo()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = new ArrayList<>();
        for(int field : FIELDS)
            shown.add(((TextView)dialog.findViewById(field)).getText().toString());
        return shown;
    }

    private static String download(AudioplayerActivity activity, int track) throws Exception
    {
        CacheTest.choose(activity, track, AudioplayerActivity.MENU_DOWNLOAD);
        Host.runServices();
        // The URL is built the way the server names its files: track 0 is track1.mp3, track 2 is
        // track3.mp3.
        String url = RuntimeEnvironment.getApplication().getString(R.string.track_server_url) + "track" + (track + 1) + ".mp3";
        return Host.service(AudioCacheService.class).get().getPath(url);
    }

    @Test
    public void aDownloadedTrackShowsItsTags() throws Exception
    {
        AudioplayerActivity activity = Host.launch();
        download(activity, 0);
        CacheTest.choose(activity, 0, AudioplayerActivity.MENU_TRACK_INFO);
        // This message shows before any service has run, while the tags are still to be read.
        assertEquals("Reading the track's tags…", ((TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The tags are read on a thread of the app's own, so the services are run until the flag
        // is set.
        Host.runServicesUntil(() -> activity.trackInfoShown);
        assertEquals(Arrays.asList("Title: Morning Tone", "Artist: Weldania Sample Band", "Album: Sample Tones",
                "Genre: Other", "Comment: ", "File: track1.mp3"), shownInfo());
    }

    @Test
    public void withNoFileToReadTheTitleAndFileNameShowAndAnUnreadableFileIsToldOf() throws Exception
    {
        AudioplayerActivity activity = Host.launch();
        // Track 1 isn't downloaded, so the dialog opens at once with the title and the file name,
        // and the other fields stay empty.
        CacheTest.choose(activity, 1, AudioplayerActivity.MENU_TRACK_INFO);
        assertEquals(Arrays.asList("Title: Evening Tone", "Artist: ", "Album: ", "Genre: ", "Comment: ", "File: track2.mp3"), shownInfo());
        ShadowDialog.getLatestDialog().dismiss();
        // Running the services after the dismiss must not mark the info as shown.
        Host.runServices();
        assertFalse(activity.trackInfoShown);

        // The downloaded copy of track 2 is overwritten with text so that its tags can't be read.
        try(FileOutputStream out = new FileOutputStream(download(activity, 2)))
        {
            out.write("not an MP3 file".getBytes("UTF-8"));
        }
        CacheTest.choose(activity, 2, AudioplayerActivity.MENU_TRACK_INFO);
        Host.runServicesUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track's info", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoShown);
    }
}
