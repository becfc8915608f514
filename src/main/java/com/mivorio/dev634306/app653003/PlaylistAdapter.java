/*
 * Shows a Playlist in a RecyclerView, one row per item, and passes row taps and context-menu
 * requests to the two listeners as adapter positions. Attaching to a RecyclerView binds
 * AudioCacheService and detaching unbinds it. The cache field is filled once the connection
 * arrives and cleared on disconnect or detach. The rows read that field each time they are bound,
 * so the cached mark depends on when rows were last rebound. A null playlist gives zero rows.
 */
package com.mivorio.dev634306.app653003;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a Playlist: title and description, the current track in bold, and a mark on the
 * tracks the cache service holds (the adapter binds that service while it is attached).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface AudioRowListener {
        void onTrackClicked(int listIndex);
    }

    public interface AudioRowContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final AudioRowListener rowListener;
    private final AudioRowContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheService cache;
    /**
     * The binder is taken to be a ServiceBinder, and its weak reference can already be cleared, so
     * cache may still be null after connecting.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Rows bound before the service arrived show no mark, so every row is rebound now that
            // the service is known.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing is redrawn here; only rows bound after this point hide their mark.
            cache = null;
        }
    };

    public PlaylistAdapter(Context context, AudioRowListener rowListener, AudioRowContextListener contextListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.rowListener = rowListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null without a playlist, but onBindViewHolder is then never reached because
     * getItemCount is 0.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // BIND_AUTO_CREATE starts the service if needed; the connection callback comes later on
        // the main thread, so the first binding shows no marks.
        context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Must follow an attach, since unbinding a connection that is not bound throws
        // IllegalArgumentException.
        context.unbindService(cacheConnection);
        // onServiceDisconnected is not called on an explicit unbind, so the reference is dropped
        // here.
        cache = null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // The adapter does not watch the playlist, so a new current track shows only after the
        // rows are notified, for example through setPlaylist.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // With no connected service the mark stays hidden.
        holder.cached.setVisibility(cache != null && cache.isCached(item.uri) ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Looked up once per holder and reused each time the holder is bound to another position.
         */
        final TextView title, description, cached;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            cached = row.findViewById(R.id.row_cached);
            row.setOnClickListener(this);
            // The row raises its own context menu; the items go to the activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the row is being removed or before pending changes are laid
            // out, and such taps are dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) rowListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Only the position is passed on, and the listener fills the menu.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
