/*
 * Binds a Playlist to RecyclerView rows. Each row holder looks up its title and description views
 * once. Binding fills them from the track at that position and marks the current track. Taps and
 * long presses are forwarded, by adapter position, to the two listener interfaces. setPlaylist can
 * swap the list at any time, and a null playlist shows no rows.
 */
package com.mivorio.dev842139.app994730;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list, one per track in the screen's row layout: its
 * track_row_title and track_row_description texts; the current track's row is activated, and
 * selected while it plays. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface PlaylistItemListener {
        void onItemClick(int position);
    }

    public interface PlaylistContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayout;
    /**
     * Not final so that setPlaylist can replace it; it may be null, which getItemCount turns into
     * zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ entirely in size and order.
        notifyDataSetChanged();
    }

    /** The track of a row, or null out of range. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Returning zero rows for a null playlist also keeps onBindViewHolder from being called,
        // and that method reads playlist without a null check.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so that the row's layout parameters are built.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Activated marks the current track. Selected is added only while that track is playing,
        // so a paused current track shows as activated but not selected.
        holder.itemView.setSelected(current && playlist.playbackState == AudioService.PlaybackState.Playing);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the moment of the tap, not when it
            // was bound, so it reflects rows that have moved since.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
