/*
 * Draws playlist rows and builds their track menus from the live state of the two services.
 * Binding follows the RecyclerView's window: onAttachedToRecyclerView binds at once if the view is
 * already attached, and otherwise waits for windowListener. Window detachment or removal from the
 * RecyclerView unbinds. The bound flag keeps bindService and unbindService paired, so a second
 * attach or detach does nothing. Both ServiceConnections fill their fields asynchronously, so
 * every reader treats audioService and cacheService as possibly null. The cache connection and
 * every status broadcast redraw all rows so the status labels catch up.
 */
package com.evnotro.gurisongs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and cache status, the current track
 * highlighted. A tap goes to the OnItemClickListener. A long press opens the row's context menu:
 * the screen adds its entries, then this adapter adds the track actions that the screens'
 * onContextItemSelected handles (groups 11-19), as the track's cache and play state allow. The
 * menu item id is the row position. While the list is on screen the adapter is bound to
 * AudioService and AudioCacheService, as the screens are, to read those states.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Menu group ids. Each action's item id is the row position, so one MenuItem gives a handler
     * both the action and the track.
     */
    static final int DOWNLOAD = 11, QUEUE_DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, PAUSE = 16,
            STOP = 17, RESET_PROGRESS = 18, DELETE_CACHED = 19;

    /**
     * The action cacheReceiver listens for; bind() registers it together with CATEGORY_DEFAULT.
     */
    private static final String STATUS_CHANGE = "com.evnotro.gurisongs.AudioCache.broadcast.STATUS_CHANGE";

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null: getItem then returns null and getItemCount 0, so the list shows no rows.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True from bind() until unbind(). It makes both calls idempotent, so the connections are
     * never bound twice or unbound while not bound.
     */
    private boolean bound;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder that is not a ServiceBinder, or whose service has been collected, yields
            // null and leaves audioService null.
            Object service = serviceOf(binder);
            // No redraw follows, since rows draw nothing from audioService; only addTrackActions
            // reads it, when a menu opens.
            audioService = service instanceof AudioService ? (AudioService) service : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Object service = serviceOf(binder);
            cacheService = service instanceof AudioCacheService ? (AudioCacheService) service : null;
            // Rows bound before the cache service connected show no status, so they are redrawn
            // now that statusText can read the cache.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // A track's cache status changed: its row shows it.
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            bind();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            unbind();
        }
    };

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the list and redraws every row; passing null empties the adapter.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, so it is still correct after rows
                // were inserted or removed since this holder was made.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The screen's entries are added first, then the track actions, so every entry
                // shares the same row position.
                int position = holder.getAdapterPosition();
                menuListener.onCreateItemContextMenu(menu, position);
                addTrackActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A track without a title shows its uri instead.
        holder.title.setText(item.title != null ? item.title : item.uri);
        holder.description.setText(item.description);
        // 0 means no label: the view is emptied and set to GONE, so it takes no space in the row.
        int status = statusText(item);
        holder.status.setText(status != 0 ? context.getString(status) : "");
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
        // Activated marks the playlist's current track.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    /**
     * Returns a string resource id, or 0 for no label. Pinned wins: a pinned item reads as
     * downloaded whatever its status is. Otherwise only QUEUED and DOWNLOADING get a label. A
     * missing cache service or an item that cannot be cached gives 0.
     */
    private int statusText(AudioItem item) {
        if (cacheService == null || !item.isCacheable()) {
            return 0;
        }
        CacheItem cacheItem = cacheService.getItem(item.uri);
        if (cacheItem.pinned) {
            return R.string.status_downloaded;
        }
        switch (cacheItem.status) {
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            default:
                return 0;
        }
    }

    /**
     * Play unless the row is playing; pause while it plays and stop while it plays, pauses or
     * prepares, as the screens act on these only for the current track of the list the service
     * plays; reset a playing position or a stored progress; and for a track that may be cached,
     * download (then play) or queue it while it is neither cached nor on its way, cancel it while
     * it is, and delete its file once cached.
     */
    void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Stays Stopped unless this row is the current track of the very playlist the audio
        // service plays, so other rows never offer Pause or Stop.
        AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrent(position)) {
            state = audioService.getState();
        }
        // Without the cache service, CacheItem.empty() supplies the record, so the logic below
        // runs unchanged.
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean downloading = cacheItem.status == CacheItem.CacheStatus.QUEUED
                || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;

        // Example: for the current row while paused, the menu offers Play, Stop and, for a
        // non-live track, Reset progress. For any other row with progress 0, it offers Play and,
        // if the track is cacheable, Download and Queue download.
        if (state != AudioService.PlaybackState.Playing) {
            menu.add(PLAY, position, 0, R.string.play);
        } else {
            menu.add(PAUSE, position, 0, R.string.pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(STOP, position, 0, R.string.stop);
        }
        // Live streams have no position to reset.
        if (!item.source.isLive() && (state != AudioService.PlaybackState.Stopped || cacheItem.progress > 0)) {
            menu.add(RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
        }
        // Exactly one branch applies: delete when pinned, cancel while queued or downloading, and
        // otherwise both download choices.
        if (item.isCacheable() && !item.source.isLive()) {
            if (cacheItem.pinned) {
                menu.add(DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_cached);
            } else if (downloading) {
                menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(QUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_download);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The listener is added before the check so that a later attach still binds. If the view
        // is already attached, no attach event will come, so bind now.
        recyclerView.addOnAttachStateChangeListener(windowListener);
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            bind();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Unbinds even if the view is still on screen, because no listener remains to do it later.
        unbind();
    }

    private void bind() {
        if (!bound) {
            bound = true;
            // BIND_AUTO_CREATE creates each service if it is not running. The intent names the
            // component explicitly, so the action string alone does not select the service.
            context.bindService(new Intent("com.evnotro.gurisongs.audio.action.START", null, context,
                    AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
            context.bindService(new Intent("com.evnotro.gurisongs.AudioCache.action.START", null, context,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            IntentFilter filter = new IntentFilter(STATUS_CHANGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
        }
    }

    private void unbind() {
        if (bound) {
            bound = false;
            context.unbindService(audioConnection);
            context.unbindService(cacheConnection);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
            // Cleared here because onServiceDisconnected is not called after an unbind; a stale
            // reference would otherwise keep feeding menus and labels.
            audioService = null;
            cacheService = null;
        }
    }

    private static Object serviceOf(IBinder binder) {
        // Returns null for any other binder or once the weak reference is cleared; callers then
        // check the type with instanceof.
        return binder instanceof ServiceBinder ? ((ServiceBinder<?>) binder).serviceRef.get() : null;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per inflated row, so onBindViewHolder needs no findViewById.
         */
        final TextView title, description, status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            status = (TextView) row.findViewById(R.id.status);
        }
    }
}
