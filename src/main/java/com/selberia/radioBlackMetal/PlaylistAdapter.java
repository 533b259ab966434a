/*
 * Feeds a RecyclerView from a Playlist, with one simple_list_item_1 row per item and the row at
 * the playlist's current index in bold. Row taps and context-menu creation go to the two listener
 * interfaces with the holder's adapter position. That position is read when the event happens, so
 * a row that moved after binding still reports its current index. A null playlist shows an empty
 * list, and setPlaylist swaps the playlist and redraws every row.
 */
package com.selberia.radioBlackMetal;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// =================================================================================================
/**
 * One row a track: its title, in bold for the playlist's current item. A tap selects the track, a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    // =============================================================================================
    public interface TrackSelectListener {
        /**
         * index is the holder's adapter position at tap time, which RecyclerView reports as
         * NO_POSITION (-1) when the row's position is not known.
         */
        void onTrackSelected(int index);
    }

    // =============================================================================================
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    // =============================================================================================
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackViewHolder(View view) {
            super(view);
            titleView = view.findViewById(android.R.id.text1);
        }
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener menuListener;
    /**
     * Not final because setPlaylist replaces it; null means zero rows.
     */
    private Playlist playlist;

    // =====================================================================================
    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
                           TrackContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    // =====================================================================================
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole data set is reported changed, so every visible row rebinds, its bold state
        // included.
        notifyDataSetChanged();
    }

    // =====================================================================================
    public AudioItem getItem(int index) {
        // Returns null for a null playlist or an index the playlist rejects, so callers holding a
        // listener index can look it up without their own range check.
        return ((playlist != null) && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
    }

    // =====================================================================================
    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    // =====================================================================================
    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent,
                                                         false);
        final TrackViewHolder holder = new TrackViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read on each tap rather than captured here, because this holder
                // is reused for other rows as the list scrolls.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    // =====================================================================================
    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.titleView.setText(getItem(position).title);
        // A null Typeface with a style keeps the default family in that style; NORMAL is set
        // explicitly because a recycled view may still be bold from the row it showed before.
        holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD
                                                                            : Typeface.NORMAL);
    }
}
