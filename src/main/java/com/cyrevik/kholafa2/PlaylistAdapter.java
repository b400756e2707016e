/*
 * Binds a Playlist to RecyclerView rows: the item count and each row's title and weight come from
 * the playlist field, which setPlaylist replaces before redrawing. Each RowHolder forwards taps
 * and context-menu creation to the two listeners given at construction. It passes the row's
 * current adapter position, not the position it was bound at.
 */
package com.cyrevik.kholafa2;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout, whose TextView row_title takes the title;
 * the current track's title is bold. A tap goes to the screen, and a long press opens the row's
 * context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemSelectListener {
        void onItemSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition follows moves made since binding, and is RecyclerView.NO_POSITION
            // while the row's data is pending removal; the listener receives that value as is.
            selectListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final ItemSelectListener selectListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null is allowed: getItem and getItemCount treat it as empty. onBindViewHolder relies on it
     * being set, which holds because a count of 0 binds no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectListener selectListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size and in which track is
        // current.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves adding the row to RecyclerView, while parent still
        // supplies the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // The typeface is set in both cases because holders are recycled, so a row once bound as
        // current would otherwise stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }
}
