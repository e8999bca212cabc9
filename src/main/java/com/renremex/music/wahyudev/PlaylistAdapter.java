/*
 * Binds a Playlist to RecyclerView rows inflated from the layout given to the constructor, and
 * forwards row taps and context-menu creation to the two listeners as adapter positions. Each bind
 * reads the item and the current index from the playlist and looks the track's URI up in the audio
 * cache, so a row's state line can join the current-track label with the cache label. setPlaylist
 * swaps the data and redraws every row, and a null playlist counts as an empty list.
 */
package com.renremex.music.wahyudev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and description, marks the
 * current track and shows the track's cache state. A tap and a row's context menu go to the
 * screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position of the tapped row, not the track; getItem maps it back to the
     * AudioItem.
     */
    public interface ItemClickListener {
        void onRowClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must hold TextViews with the ids row_title,
     * row_description and row_state, which RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the list wholesale; notifyDataSetChanged rebinds every visible row because no finer
     * change notice is sent.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null or empty title falls back to the localized placeholder, so the title line never
        // shows blank.
        boolean hasTitle = item.title != null && item.title.length() > 0;
        holder.title.setText(hasTitle ? item.title : context.getString(R.string.track_has_no_title));
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // The activated flag marks the current track's row for views whose drawables react to that
        // state.
        holder.itemView.setActivated(current);
        String state = current ? context.getString(R.string.playlist_row_current) : "";
        String cacheState = getCacheStateLabel(item.uri);
        if (cacheState.length() > 0) {
            // Joins both labels: a track that is current and cached shows the current label, a
            // comma and a space, then the cache label; either one alone is shown as it is.
            state = state.length() > 0 ? state + ", " + cacheState : cacheState;
        }
        holder.state.setText(state);
        // With neither label the state view is hidden, so the row shrinks.
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The word for the track's record in the audio cache the screens select, or "" when the cache
     * has none.
     */
    private String getCacheStateLabel(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || uri == null || !cache.contains(uri)) {
            return "";
        }
        CacheItem cacheItem = cache.getItem(uri);
        // A locked record is always labelled as downloaded, whatever its stored state.
        CacheItem.CacheState state = cacheItem.locked ? CacheItem.CacheState.DOWNLOADED : cacheItem.state;
        // The label array must list one entry per CacheState in declaration order, since the
        // state's ordinal indexes it.
        return context.getResources().getStringArray(R.array.cache_state_labels)[state.ordinal()];
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position when it is tapped, so it stays right
            // when items have moved without a rebind.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
