/*
 * Turns a Playlist into list rows. onCreateViewHolder inflates the row layout given at
 * construction, and TrackViewHolder finds the title and description views in it. onBindViewHolder
 * then fills those views from the AudioItem at a position and marks the playlist's current track
 * as activated. Taps and long presses are passed, with the row's position, to the two listener
 * interfaces. A null playlist counts as empty, and setPlaylist swaps in another one and redraws
 * every row.
 */
package com.mivorio.dev516441.app520548;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the station's row layout, the current one marked; a tap and a
 * long press on a row go to the station
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Called while a row's context menu is being built, with the menu to fill and that row's
     * position.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout inflated for each row; it must hold TextViews with the ids row_title and
     * row_description, which TrackViewHolder looks up.
     */
    private final int rowLayoutResId;
    /**
     * The only field that changes after construction; null is treated as an empty playlist by
     * getItem and getItemCount.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutResId) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ in size or in any entry.
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the list attaches the row itself; the parent is passed
        // only so the layout's parameters are resolved.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        // An entry whose title is null or empty is shown by its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // The activated state marks the track the playlist holds as current; how that looks is up
        // to the row layout.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClick(position);
            }
        });
        // A long press builds the row's context menu, and the listener adds the items for this
        // position.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder and reused on every bind.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
