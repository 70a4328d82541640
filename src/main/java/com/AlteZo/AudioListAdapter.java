/*
 * Shows a playlist's tracks in a RecyclerView and keeps each row's download or cache status
 * current. A local broadcast receiver fills two maps keyed by track address, one for cache state
 * and one for download percent, then rebinds every row. Binding combines those maps with a check
 * for a kept file on disk. The receiver is registered only while the adapter is attached to a
 * RecyclerView. A row's context menu gets the listener's entries first, then the adapter's.
 */
package com.AlteZo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.LayoutRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the tracks of a playlist, one row each (layout with the text views row_title,
 * row_description and row_status); the current track's row is activated. A tap goes to the
 * OnItemClickListener. A long press opens the row's context menu: the OnItemContextMenuListener
 * adds its entries, then the adapter adds the playback entries (group 14 play, or 15 play, 16
 * pause, 17 stop, 18 rewind for the current track) and, for a file that can be downloaded, the
 * cache entries (11 download and play, 12 keep for offline play, 13 cancel the download, 19
 * delete the kept copy). The item id of every entry is the track index. The row status follows
 * the broadcasts of AudioCacheService and FileDownloader.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int layoutResId;
    private Playlist playlist;

    /**
     * Cache state per track address, taken from the FILE extra; a missing key reads as NONE.
     * Entries are removed only by DELETED or by a STATUS that does not parse.
     */
    private final Map<String, CacheItem.State> cacheStates = new HashMap<String, CacheItem.State>();
    /**
     * Download percent per source address. Entries are never removed, but they are read only while
     * that track's state is DOWNLOADING.
     */
    private final Map<String, Integer> downloadPercents = new HashMap<String, Integer>();

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteZo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String key = intent.getStringExtra("com.AlteZo.extra.FILE");
                try {
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when STATUS is absent. Either way the key is dropped,
                    // so the track falls back to NONE.
                    cacheStates.put(key, CacheItem.State.valueOf(intent.getStringExtra("com.AlteZo.extra.STATUS")));
                } catch (IllegalArgumentException | NullPointerException e) {
                    cacheStates.remove(key);
                }
            } else if ("com.AlteZo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                long done = intent.getLongExtra("com.AlteZo.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.AlteZo.extra.TOTAL_BYTES", 0);
                // A total of 0 means the size is unknown or the extra is absent, and skipping it
                // avoids a division by zero. The product is taken in long before the cast, so
                // large files do not overflow: 2,500,000 of 10,000,000 bytes gives 250,000,000 /
                // 10,000,000 = 25.
                if (total > 0) {
                    downloadPercents.put(intent.getStringExtra("com.AlteZo.extra.FROM_URI"), (int) (done * 100 / total));
                }
            } else if ("com.AlteZo.AudioCache.broadcast.DELETED".equals(action)) {
                cacheStates.remove(intent.getStringExtra("com.AlteZo.extra.FROM_URI"));
            }
            // Runs for every action, including DOWNLOADED, which changes neither map. The rebind
            // calls isKept again, so a finished file now shows as kept.
            notifyDataSetChanged();
        }
    };

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int layoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
        NetworkState.update(context);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Null when there is no playlist; range checks are left to the playlist.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        IntentFilter filter = new IntentFilter("com.AlteZo.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.AlteZo.AudioCache.broadcast.DELETED");
        filter.addAction("com.AlteZo.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.AlteZo.FileDownloader.broadcast.PROGRESS");
        // The filter must hold every category an incoming intent carries, so it has to match the
        // category the senders add.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the registration in onAttachedToRecyclerView, so no broadcasts reach this
        // adapter once it is detached.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Without a playlist item the holder is returned untouched.
        if (item == null) {
            return;
        }
        // A null or empty title falls back to the track's address.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.status.setText(getStatusText(item));
        // Recycled rows get this flag on every bind, so only the current index stays activated.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    private boolean isKept(AudioItem item) {
        // Checks the disk on each call: a regular file must exist at the default cache path for
        // the address.
        return item.isDownloadable() && new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(item.uri)).isFile();
    }

    private CacheItem.State getCacheState(AudioItem item) {
        CacheItem.State state = cacheStates.get(item.uri);
        return state != null ? state : CacheItem.State.NONE;
    }

    /**
     * Order of precedence is DOWNLOADING (0% until the first progress arrives), then QUEUED, then
     * a kept file, then ERROR, else blank. So a track in state ERROR that still has a file on disk
     * shows as kept.
     */
    private String getStatusText(AudioItem item) {
        CacheItem.State state = getCacheState(item);
        if (state == CacheItem.State.DOWNLOADING) {
            Integer percent = downloadPercents.get(item.uri);
            return context.getString(R.string.audio_status_downloading, percent != null ? percent : 0);
        }
        if (state == CacheItem.State.QUEUED) {
            return context.getString(R.string.audio_status_queued);
        }
        if (isKept(item)) {
            return context.getString(R.string.audio_status_kept);
        }
        if (state == CacheItem.State.ERROR) {
            return context.getString(R.string.audio_status_download_failed);
        }
        return "";
    }

    private void addEntries(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // Only the current track gets pause, stop and rewind.
        if (playlist.isCurrentIndex(index)) {
            menu.add(15, index, 0, R.string.audio_context_menu_play);
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        // Live streams get no cache entries.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem.State state = getCacheState(item);
            // An active or queued download offers only cancel, even when an older copy is kept.
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (isKept(item)) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Non-static, so it can reach the adapter's listeners and addEntries.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row is being removed or the data changed before layout; such a
            // tap is dropped.
            int index = getAdapterPosition();
            if (clickListener != null && index != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            if (contextMenuListener != null) {
                // Added before the adapter's own entries.
                contextMenuListener.onCreateItemContextMenu(menu, index);
            }
            addEntries(menu, index);
        }
    }
}
