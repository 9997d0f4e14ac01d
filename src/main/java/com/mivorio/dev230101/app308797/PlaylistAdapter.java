/*
 * Binds a Playlist to a RecyclerView with one inflated playlist_item row per entry, showing the
 * title text and marking the current entry through the row's activated state. The playlist may be
 * null, and then the list is empty. setPlaylist swaps the playlist and rebinds every row. Each
 * ViewHolder registers itself for clicks and context-menu creation on its row and passes the row's
 * adapter position to the matching listener, so callers work with positions rather than views.
 */
package com.mivorio.dev230101.app308797;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per playlist item with its title; the playlist's current item is shown activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row, which can be RecyclerView.NO_POSITION when
     * the row is no longer bound to a position.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    public interface OnItemContextMenuListener {
        void onItemCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener itemSelectedListener;
    private final OnItemContextMenuListener itemContextMenuListener;
    /**
     * Not final, so setPlaylist can replace it. Null is allowed, and every reader checks for it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener itemSelectedListener,
            OnItemContextMenuListener itemContextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectedListener = itemSelectedListener;
        this.itemContextMenuListener = itemContextMenuListener;
        this.playlist = playlist;
    }

    /**
     * The item at that position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can differ in size and order, so all rows are rebound rather than single
        // ones.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // If no item exists at the position, the title is left blank instead of throwing.
        holder.titleView.setText(item != null ? item.title : null);
        holder.itemView.setActivated(playlist != null && playlist.isCurrent(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.playlist_item_title);
            // The holder is its own listener for both events and is registered once here, so
            // binding a row creates no listener objects.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // With a null listener, clicks on the row are ignored, and the same holds for context
            // menus below.
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (itemContextMenuListener != null) {
                itemContextMenuListener.onItemCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
