/*
 * Binds a Playlist to RecyclerView rows built from the platform's two-line list item, showing each
 * tone's title and description. Taps and context-menu requests go to the two listeners with the
 * row's position. setPlaylist swaps the data and redraws every row; without a playlist the list
 * shows no rows.
 */
package com.lannenix.free.ringtonenokia3310;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per tone with its title and description. A tap plays the tone, a long press opens
 * its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackMenuListener {
        void populateTrackMenu(ContextMenu menu, int index);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            // simple_list_item_2 holds its two text views under text1 and text2.
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            descriptionView = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                           Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured when the holder is made,
                // because holders are reused for other rows; it is RecyclerView.NO_POSITION (-1)
                // while the row's adapter position is not known.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position lookup as for a tap; the listener fills the menu for that tone.
                menuListener.populateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Reached only with a non-null playlist, since getItemCount returns 0 without one and
        // RecyclerView binds only positions below that count.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
