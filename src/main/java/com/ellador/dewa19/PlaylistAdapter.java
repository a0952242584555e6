/*
 * Binds each track of a Playlist to a row view and routes every row interaction back out. Taps go
 * to ItemClickListener, long presses go to ContextMenuListener, and the row button builds a
 * PopupMenu here. The positions these receive are read from the holder when the event happens, not
 * when the row was bound. Both menus end in the same activity handler, which tells the action by
 * the item's group id and the track by its item id. The playlist may be swapped or set to null at
 * any time, and every path treats null as an empty list.
 */
package com.ellador.dewa19;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track in bold on a highlighted
 * background. A tap selects the track, a long press opens the row's context menu, and the row's
 * button opens a popup of play and download actions; the choices of both menus go to the
 * activity's onContextItemSelected, with the track index as the item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Group ids of the row popup's actions, as Audio470167.onContextItemSelected reads them.
     */
    private static final int AUTOCACHE_NOTIFY_PLAY_ROW_POPUP_ITEM_GROUP = 11;
    /**
     * Each group id names one action, while every entry's item id is the row position, so the
     * handler needs both to know what to do and to which track.
     */
    private static final int CACHE_ROW_POPUP_ITEM_GROUP = 12;
    private static final int STOP_CACHE_ROW_POPUP_ITEM_GROUP = 13;
    private static final int PLAY_ROW_POPUP_ITEM_GROUP = 14;
    private static final int PAUSE_ROW_POPUP_ITEM_GROUP = 16;
    private static final int STOP_ROW_POPUP_ITEM_GROUP = 17;
    private static final int REWIND_ROW_POPUP_ITEM_GROUP = 18;
    private static final int DELETE_ROW_POPUP_ITEM_GROUP = 19;

    /**
     * Receives the holder's adapter position at tap time, which is RecyclerView.NO_POSITION (-1)
     * while the row is being removed or the data changed and no layout has run yet.
     */
    public interface ItemClickListener {
        void onTrackSelected(int trackIndex);
    }

    /**
     * Called each time a row's context menu is built, with that row's adapter position at the
     * moment of the long press.
     */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Holds the row's three child views so binding never has to search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageButton popupButton;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            popupButton = (ImageButton) itemView.findViewById(R.id.row_popup_button);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The theme's colorControlHighlight, read once in the constructor; 0, which draws as
     * transparent, when the theme does not set it.
     */
    private final int currentTrackColor;
    /**
     * Package-visible and may be null; getItemCount then reports no rows, and showRowPopup checks
     * it again because a button can be tapped after a swap.
     */
    Playlist playlist;

    /**
     * The context is the activity that shows the list; it receives the menus' choices.
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        currentTrackColor = ThemeUtils.resolveColor(context, R.attr.colorControlHighlight);
    }

    /**
     * Shows the given playlist (null for none) and redraws the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's root layout params apply.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        // Listeners are set once per holder rather than in onBindViewHolder, so a recycled row
        // never fires with the position it had when it was last bound.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // A long press shows this row's context menu; Android hands its choice to the activity's
        // onContextItemSelected.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        row.setLongClickable(true);
        holder.popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRowPopup(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null track leaves the row blank instead of failing.
        AudioItem track = playlist.getTrack(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(track != null ? track.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = track != null ? track.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Both branches must set the background, as a recycled holder would otherwise keep the
        // highlight of the row it showed before.
        holder.itemView.setBackgroundColor(current ? currentTrackColor : Color.TRANSPARENT);
    }

    /**
     * Pause and stop are offered on the current track only, as they act on nothing else; the
     * download actions only for tracks that can be cached.
     */
    private void showRowPopup(View anchor, int position) {
        // No playlist, or no track at this position, shows no popup at all.
        AudioItem track = playlist != null ? playlist.getTrack(position) : null;
        if (track == null) {
            return;
        }
        // A live stream gets no download actions even when the track reports itself cacheable.
        boolean cacheable = track.isCacheable() && !track.type.isLiveStream();
        PopupMenu popup = new PopupMenu(context, anchor);
        Menu menu = popup.getMenu();
        if (cacheable) {
            // All entries share order 0, so they appear in the order they are added here.
            menu.add(AUTOCACHE_NOTIFY_PLAY_ROW_POPUP_ITEM_GROUP, position, 0, R.string.row_popup_autocache_play);
        }
        menu.add(PLAY_ROW_POPUP_ITEM_GROUP, position, 0, R.string.row_popup_play);
        if (playlist.isCurrentIndex(position)) {
            menu.add(PAUSE_ROW_POPUP_ITEM_GROUP, position, 0, R.string.row_popup_pause);
            menu.add(STOP_ROW_POPUP_ITEM_GROUP, position, 0, R.string.row_popup_stop);
        }
        menu.add(REWIND_ROW_POPUP_ITEM_GROUP, position, 0, R.string.row_popup_rewind);
        if (cacheable) {
            menu.add(CACHE_ROW_POPUP_ITEM_GROUP, position, 0, R.string.row_popup_download);
            menu.add(STOP_CACHE_ROW_POPUP_ITEM_GROUP, position, 0, R.string.row_popup_stop_download);
            menu.add(DELETE_ROW_POPUP_ITEM_GROUP, position, 0, R.string.row_popup_delete_download);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Requires the constructor's context to be an Activity; any other context throws
                // ClassCastException when an action is chosen.
                return ((Activity) context).onContextItemSelected(item);
            }
        });
        popup.show();
    }
}
