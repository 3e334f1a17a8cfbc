package com.weldania.lguipankterbaruofln;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the tracks of the playlist in a grid. The playlist is the saved
 * playlist file, or the bundled one, expanded and saved when there is no fresh file.
 *
 * No anonymous classes here: AudioplayerActivity$16 to $19 are classes of their own.
 */
public class AudioplayerActivity extends Activity
{
    private static final String PLAYLIST_EXTRA = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.";

    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        for(String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(PlaylistManager.buildLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Makes the bundled playlist current and has PlaylistManager expand it from the bundled
     * arrays and save it, so that the next start loads the saved file.
     */
    private void expandBundledPlaylist()
    {
        Playlist bundled = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        bundled.author = getString(R.string.playlist_author);
        bundled.description = getString(R.string.playlist_description);
        bundled.genre = getString(R.string.playlist_genre);
        PlaylistManager.setCurrentPlaylist(bundled);

        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", getString(R.string.playlist_file));
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private final class PlaylistReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcast = intent.getAction().substring((PlaylistManager.getActionPrefix() + "broadcast.").length());
            if("PLAYLIST_NOT_LOADED".equals(broadcast))
                expandBundledPlaylist();
            else if("ERROR".equals(broadcast))
                Toast.makeText(AudioplayerActivity.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
            else if(PlaylistManager.getCurrentPlaylist() != null)
                adapter.setTracks(PlaylistManager.getCurrentPlaylist().tracks);
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        TrackHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.track_title);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        private final List<AudioItem> tracks = new ArrayList<>();

        void setTracks(List<AudioItem> playlistTracks)
        {
            tracks.clear();
            tracks.addAll(playlistTracks);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position)
        {
            holder.title.setText(tracks.get(position).title);
        }
    }
}
