/*
 * Drives the track grid from two kinds of local broadcasts and one bound service. onCreate
 * registers receivers for PlaylistManager and cache broadcasts, binds AudioCacheService and asks
 * PlaylistManager to load the playlist file. A PLAYLIST_NOT_LOADED answer starts expansion of the
 * bundled playlist, while a loaded or expanded playlist fills the adapter and switches the cache
 * to that playlist's file. The service connection and the playlist broadcast can arrive in either
 * order, so both call switchCacheFile, which acts only once both are present. Cells read their
 * status from the service on each bind and are redrawn on every cache broadcast.
 */
package com.weldania.lguipankterbaruofln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the tracks of the playlist in a grid. The playlist is the saved
 * playlist file, or the bundled one, expanded and saved when there is no fresh file. A tap on a
 * track plays it (TrackLoader, AudioService). A long press on a track offers to download it into
 * the offline cache (AudioCacheService), to cancel the download, to delete it, and to show the
 * track's info (dialog 2, read from the downloaded file's tags while dialog 3 shows); each cell
 * shows the track's cache status.
 *
 * No anonymous classes here: AudioplayerActivity$16 to $19 are classes of their own.
 */
public class AudioplayerActivity extends Activity
{
    /**
     * Prefix of the extras of PlaylistManager's EXPAND intent; each key is this plus a name such
     * as FILENAME.
     */
    private static final String PLAYLIST_EXTRA = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.";
    /**
     * Prefix of the cache broadcasts. CacheReceiver listens for five of them and tells ERROR apart
     * by the full action.
     */
    private static final String CACHE_BROADCAST = "com.weldania.lguipankterbaruofln.AudioCache.broadcast.";
    /**
     * Item ids of the context menu, matched in onContextItemSelected.
     */
    static final int MENU_DOWNLOAD = 1;
    static final int MENU_CANCEL_DOWNLOAD = 2;
    static final int MENU_DELETE_DOWNLOAD = 3;
    static final int MENU_TRACK_INFO = 4;

    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheReceiver cacheReceiver = new CacheReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    /**
     * Null until the service connection comes up and again after it drops. playTrack may pass it
     * to TrackLoader while still null.
     */
    private AudioCacheService cacheService;
    /**
     * Set by a long press on a cell, just before the context menu shows, and read when a menu item
     * is chosen.
     */
    private AudioItem selectedTrack;
    // What the user sees when a track can't be loaded (AudioplayerActivity$16)
    String trackStatusMessage;

    // The track-info dialog's fields (AudioplayerActivity$17, $18), and whether it is up
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoFileName = "";
    boolean trackInfoShown;
    private View trackInfoView;
    /**
     * The thread of the latest track-info read; a thread's result is used only while that thread
     * is still this field's value.
     */
    private TrackInfoRequest trackInfoRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // All four PlaylistManager outcomes go to playlistReceiver, which tells them apart by the
        // action's suffix.
        for(String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        IntentFilter cacheFilter = new IntentFilter();
        for(String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"})
            cacheFilter.addAction(CACHE_BROADCAST + broadcast);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, cacheFilter);
        // BIND_AUTO_CREATE creates the cache service if needed; cacheService is set later, in
        // CacheConnection.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The load result arrives as one of the four broadcasts registered above.
        startService(PlaylistManager.buildLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy()
    {
        // Both receivers and the binding are released here, matching onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Loads the track through TrackLoader; AudioplayerActivity$16 hands on the result.
     */
    private void playTrack(AudioItem item)
    {
        // Cleared before the load, so only a message set on this thread while load runs is shown
        // below.
        trackStatusMessage = null;
        new TrackLoader(this, cacheService).load(item, new AudioplayerActivity$16(this, item));
        if(trackStatusMessage != null)
            Toast.makeText(this, trackStatusMessage, Toast.LENGTH_LONG).show();
    }

    void onTrackLoaded(AudioItem item, LoadResult result)
    {
        AudioService.play(this, result);
    }

    /**
     * Shows dialog 3 while the tags of the track's downloaded file are read, then dialog 2 with
     * them; with no downloaded file, dialog 2 with the title and file name.
     */
    private void showTrackInfo(AudioItem item)
    {
        // Any earlier read is cancelled first, so its result cannot replace this track's info.
        cancelTrackInfoRequest();
        showDialog(3);
        String url = item.url(this);
        // Without the service or a downloaded file there are no tags to read, so
        // AudioplayerActivity$18 runs at once on this thread.
        if(cacheService == null || !cacheService.isDownloaded(url))
        {
            new AudioplayerActivity$18(this, item).run();
            return;
        }
        trackInfoRequest = new TrackInfoRequest(item, cacheService.getPath(url));
        // The tags are read on a new thread; its result comes back through runOnUiThread.
        trackInfoRequest.start();
    }

    /**
     * Reads the tags off the main thread; the result is dropped when the request was cancelled.
     */
    private final class TrackInfoRequest extends Thread
    {
        private final AudioItem item;
        private final String path;

        TrackInfoRequest(AudioItem item, String path)
        {
            this.item = item;
            this.path = path;
        }

        @Override
        public void run()
        {
            Runnable done;
            try
            {
                TrackInfo info = TrackInfo.read(path);
                // The read itself happens here, off the UI thread; only the code that shows the
                // result is deferred.
                done = () -> new AudioplayerActivity$17(AudioplayerActivity.this, item).onTrackInfo(info);
            }
            catch(IOException e)
            {
                done = new AudioplayerActivity$19(AudioplayerActivity.this);
            }
            Runnable result = done;
            runOnUiThread(() -> {
                // The check runs on the UI thread, where cancelTrackInfoRequest and showTrackInfo
                // also change the field. A cancelled or superseded request's result is therefore
                // dropped.
                if(trackInfoRequest == this)
                    result.run();
            });
        }
    }

    /**
     * Cancels the pending track-info request.
     */
    void cancelTrackInfoRequest()
    {
        if(trackInfoRequest != null)
            trackInfoRequest.interrupt();
        // Cleared even when no request was pending, so any result still on its way fails the
        // identity check in TrackInfoRequest.
        trackInfoRequest = null;
    }

    /**
     * Puts the info fields in the track-info dialog's views.
     */
    void applyTrackInfo()
    {
        View view = trackInfoView;
        // Null until dialog 2 has been created; nothing is shown until onPrepareDialog calls this
        // again.
        if(view == null)
            return;
        ((TextView)view.findViewById(R.id.info_title)).setText(getString(R.string.info_title, infoTitle));
        ((TextView)view.findViewById(R.id.info_artist)).setText(getString(R.string.info_artist, infoArtist));
        ((TextView)view.findViewById(R.id.info_album)).setText(getString(R.string.info_album, infoAlbum));
        ((TextView)view.findViewById(R.id.info_genre)).setText(getString(R.string.info_genre, infoGenre));
        ((TextView)view.findViewById(R.id.info_comment)).setText(getString(R.string.info_comment, infoComment));
        ((TextView)view.findViewById(R.id.info_file_name)).setText(getString(R.string.info_file_name, infoFileName));
    }

    /**
     * Redraws the track-info view.
     */
    void refreshTrackInfoView()
    {
        if(trackInfoView != null)
            trackInfoView.invalidate();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if(id == 3)
            return new AlertDialog.Builder(this).setMessage(R.string.track_info_loading).create();
        if(id != 2)
            return super.onCreateDialog(id);
        // The inflated view is kept so that applyTrackInfo can fill it whenever dialog 2 is shown
        // again.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, null).create();
        // Any dismissal, by OK or otherwise, clears trackInfoShown.
        dialog.setOnDismissListener(shown -> trackInfoShown = false);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // showDialog reuses a dialog once created, so this is where each new track's fields reach
        // its views.
        if(id == 2)
            applyTrackInfo();
    }

    /**
     * Each playlist keeps its downloads in a cache file of its own.
     */
    private void switchCacheFile()
    {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Needs both the service and a current playlist. It is called from both callbacks, so
        // whichever arrives second does the switch.
        if(cacheService != null && playlist != null)
            cacheService.switchToFile("audio_cache_" + playlist.id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // All four items are shown for every cell; their ids decide the action in
        // onContextItemSelected.
        menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
        menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.cancel_download);
        menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.delete_download);
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Track info is handled before the service check because it can run without the cache
        // service.
        if(selectedTrack != null && menuItem.getItemId() == MENU_TRACK_INFO)
        {
            showTrackInfo(selectedTrack);
            return true;
        }
        // Download, cancel and delete need the bound service; without it the item falls through to
        // the default handling.
        if(selectedTrack == null || cacheService == null)
            return super.onContextItemSelected(menuItem);
        String url = selectedTrack.url(this);
        switch(menuItem.getItemId())
        {
            case MENU_DOWNLOAD:
                cacheService.download(url);
                return true;
            case MENU_CANCEL_DOWNLOAD:
                cacheService.cancelDownload(url);
                return true;
            case MENU_DELETE_DOWNLOAD:
                cacheService.deleteDownload(url);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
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
            // The prefix is cut off, leaving one of the four words registered in onCreate.
            String broadcast = intent.getAction().substring((PlaylistManager.getActionPrefix() + "broadcast.").length());
            if("PLAYLIST_NOT_LOADED".equals(broadcast))
                expandBundledPlaylist();
            else if("ERROR".equals(broadcast))
                Toast.makeText(AudioplayerActivity.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
            else if(PlaylistManager.getCurrentPlaylist() != null)
            {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both end here. The cache file is switched
                // before the adapter gets the tracks.
                switchCacheFile();
                adapter.setTracks(PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    }

    private final class CacheConnection implements ServiceConnection
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Relies on the binder being a ServiceBinder of AudioCacheService; the unchecked cast
            // is why the warning is suppressed.
            cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
            switchCacheFile();
            // Cells bound before the connection showed empty items, so all are redrawn with their
            // real statuses.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    }

    /**
     * Shows the cache status changes in the cells, and the cache's error messages.
     */
    private final class CacheReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every cache broadcast redraws all cells, since any of them may change a track's
            // status.
            adapter.notifyDataSetChanged();
            if((CACHE_BROADCAST + "ERROR").equals(intent.getAction()))
            {
                String message = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.ERROR_MESSAGE");
                // With no ERROR_MESSAGE, the FILE extra is shown instead.
                if(message == null || message.isEmpty())
                    message = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILE");
                // The load of a cache file that is not there yet is an error with no message.
                if(message != null && !message.isEmpty())
                    Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView status;

        TrackHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        /**
         * The adapter's own list of the playlist's tracks, replaced whole by setTracks.
         */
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
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false);
            // Each cell is registered once, when created; the tracks bound to it change, but the
            // registration stays.
            registerForContextMenu(cell);
            return new TrackHolder(cell);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position)
        {
            AudioItem track = tracks.get(position);
            holder.title.setText(track.title);
            // Listeners are set on every bind because a recycled cell shows a different track.
            holder.itemView.setOnClickListener(view -> playTrack(track));
            holder.itemView.setOnLongClickListener(view -> {
                selectedTrack = track;
                // false: the long press goes on to show the context menu
                return false;
            });
            String[] statuses = getResources().getStringArray(R.array.cache_statuses);
            // Without the service, every cell shows an empty item.
            CacheItem item = cacheService == null ? CacheItem.empty() : cacheService.getItem(track.url(AudioplayerActivity.this));
            // cache_statuses is indexed by Status ordinal, so its order must follow the enum. A
            // downloaded item shows the DOWNLOADED entry whatever its status.
            holder.status.setText(statuses[item.downloaded ? CacheItem.Status.DOWNLOADED.ordinal() : item.status.ordinal()]);
        }
    }
}
