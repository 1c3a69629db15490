package com.ixlerel.dev6880.app709388;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list, from the screen's row layout: title, description and the
 * track's state in the audio cache. A tap goes to the TrackClickListener, a long press opens the
 * context menu the TrackContextMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    interface TrackClickListener {
        void onTrackClick(int position);
    }

    interface TrackContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    private final String[] cacheStateNames;
    private final String offlineName;
    private Playlist playlist;

    TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        cacheStateNames = context.getResources().getStringArray(R.array.cache_state_names);
        offlineName = context.getString(R.string.cache_state_offline);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String state = "";
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        if (cache != null) {
            CacheItem cacheItem = cache.getItem(item.url);
            state = cacheItem.pinned && cacheItem.state == CacheItem.State.NONE
                    ? offlineName : cacheStateNames[cacheItem.state.ordinal()];
        }
        holder.cacheState.setText(state);
        holder.cacheState.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            cacheState = row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
