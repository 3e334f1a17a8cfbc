/*
 * Holds one playlist's metadata and its read-only track list, and moves it to and from a JSON file
 * in the app's private files. PlaylistLoader.write serialises a Playlist together with a save
 * time. read parses such a file and keeps the JSON and its timestamp, and createPlaylist turns
 * that JSON back into a Playlist through a PlaylistExpander. That expander is the same builder
 * that assembles a playlist from parallel string arrays. Loader and expander each keep a volatile
 * LoaderState; a CANCELLED state stops their loops, and it makes the expander's build return null.
 */
package com.weldania.lguipankterbaruofln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader reads and writes it as a file in the
 * app's files; PlaylistExpander builds it from the bundled track arrays.
 */
public class Playlist
{
    final String id;
    final String name;
    String author;
    String description;
    String genre;
    String artwork;
    /**
     * An unmodifiable view; build hands the constructor its own copy of the expander's list, so
     * later addTracks calls do not change a built playlist.
     */
    final List<AudioItem> tracks;

    Playlist(String id, String name)
    {
        // A playlist with no tracks.
        this(id, name, Collections.<AudioItem>emptyList());
    }

    private Playlist(String id, String name, List<AudioItem> tracks)
    {
        this.id = id;
        this.name = name;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads or writes one playlist file. The file holds the playlist and the time it was saved,
     * which read puts in timestamp.
     */
    static class PlaylistLoader
    {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Package-visible and volatile, so a CANCELLED state set by another thread is seen by the
         * read loop at its next chunk.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds, from the "timestamp" key that write stores; set only when the file has
         * parsed.
         */
        long timestamp;
        /**
         * The parsed file, kept by read for createPlaylist.
         */
        private JSONObject json;
        private final Playlist playlist;

        PlaylistLoader()
        {
            this(null);
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or parsed. A cancelled read leaves the state at CANCELLED.
         */
        void read(Context context, String filename) throws IOException
        {
            // Returns without reading when the loader is already CANCELLED.
            if(!start())
                return;
            // A FileNotFoundException from openFileInput is an IOException too, so it also sets
            // FAILED before it is rethrown.
            try(InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops at end of stream, or as soon as the state turns CANCELLED between chunks.
                for(int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                if(isCancelled())
                    return;
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without "timestamp" makes getLong throw JSONException, which fails the
                // whole read.
                timestamp = json.getLong("timestamp");
                finish();
            }
            catch(IOException | JSONException e)
            {
                state = LoaderState.FAILED;
                // JSONException is wrapped so that callers handle one exception type.
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void write(Context context, String filename) throws IOException
        {
            if(!start())
                return;
            try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONObject o = new JSONObject();
                // Save time in milliseconds; read returns this value in timestamp.
                o.put("timestamp", System.currentTimeMillis());
                // org.json's put drops a key whose value is null, so a null author reads back as
                // null through optString(..., null).
                o.put("id", playlist.id).put("name", playlist.name).put("author", playlist.author);
                o.put("description", playlist.description).put("genre", playlist.genre).put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                // A null track title likewise leaves out "title", but createPlaylist reads it with
                // optString("title") and so gets "".
                for(AudioItem item : playlist.tracks)
                    tracks.put(new JSONObject().put("file", item.fileName).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType));
                o.put("tracks", tracks);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                // Reaches DONE only if nothing moved the state away from RUNNING during the write.
                finish();
            }
            catch(IOException | JSONException e)
            {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
        }

        /**
         * The playlist of the file that read took in.
         */
        Playlist createPlaylist(Context context)
        {
            // Needs a successful read first; a missing id or name becomes "".
            PlaylistExpander expander = new PlaylistExpander(json.optString("id"), json.optString("name"));
            expander.author = json.optString("author", null);
            expander.description = json.optString("description", null);
            expander.genre = json.optString("genre", null);
            expander.artwork = json.optString("artwork", null);
            // A file without "tracks" gives a playlist with no tracks.
            JSONArray tracks = json.optJSONArray("tracks");
            for(int i = 0; tracks != null && i < tracks.length(); i++)
            {
                JSONObject t = tracks.optJSONObject(i);
                expander.items.add(new AudioItem(t.optString("file"), t.optString("title"),
                        t.optString("description"), t.optString("type")));
            }
            // A fresh expander is not cancelled, so build does not return null here.
            return expander.build();
        }

        /**
         * Synchronized with finish, so each checks and sets the state as one step relative to the
         * other; a cancelled loader is not moved back to RUNNING.
         */
        private synchronized boolean start()
        {
            if(state == LoaderState.CANCELLED)
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Only RUNNING becomes DONE, so a CANCELLED or FAILED state is kept.
         */
        private synchronized void finish()
        {
            if(state == LoaderState.RUNNING)
                state = LoaderState.DONE;
        }

        boolean isCancelled() { return state == LoaderState.CANCELLED; }
        boolean isFailed() { return state == LoaderState.FAILED; }
        boolean isPending() { return state == LoaderState.PENDING; }
        boolean isRunning() { return state == LoaderState.RUNNING; }
    }

    /**
     * Builds a playlist of the given id and name from parallel arrays of track files, titles,
     * descriptions and types.
     */
    static class PlaylistExpander
    {
        private final String id;
        private final String name;
        String author;
        String description;
        String genre;
        String artwork;
        /**
         * Filled by addTracks, and also directly by createPlaylist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends, so it may be called several times; titles, descriptions and trackTypes must be
         * at least as long as files, and index i of each array makes one track.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Moves the state to RUNNING, but never overrides a cancel.
            if(!isCancelled())
                state = PlaylistLoader.LoaderState.RUNNING;
            // A cancel stops the loop between tracks; build then returns null.
            for(int i = 0; i < files.length && !isCancelled(); i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * The playlist with every track added so far, or null when the expansion was cancelled.
         */
        Playlist build()
        {
            if(isCancelled())
                return null;
            // Copies items so that the built playlist does not change with later adds.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.author = author;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        /**
         * May be called from another thread; because state is volatile, addTracks sees the cancel
         * at its next track.
         */
        void cancel() { state = PlaylistLoader.LoaderState.CANCELLED; }
        boolean isCancelled() { return state == PlaylistLoader.LoaderState.CANCELLED; }
        boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }
        boolean isRunning() { return state == PlaylistLoader.LoaderState.RUNNING; }
    }
}
