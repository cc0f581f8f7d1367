/*
 * Binds each playlist item to a row that shows its title, its publication date in the device's
 * short form and, when a cache is set, a label for the item's cache state. Each row is created
 * with a click handler and a context-menu handler that report the holder's current adapter
 * position to the two listeners. Replacing the playlist or the cache rebinds every row.
 */
package com.syratix.raadalkurdy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a playlist: the episode's title, its date and its state in the cache. A tap and a
 * long press are passed on with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;
    private AudioCacheApi cache;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, AudioCacheApi cache)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null hides the cache states.
     */
    public void setCache(AudioCacheApi cache)
    {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * Null outside the playlist.
     */
    public AudioItem getItem(int position)
    {
        if (playlist == null)
            return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        if (playlist == null)
            return 0;
        return playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The position is read at click time, so it follows moved rows; it can be
                // RecyclerView.NO_POSITION while a change is pending, and getItem returns null for
                // it. The listener is called without a null check.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The menu is shown through the window, so its choices reach the activity's
        // onContextItemSelected.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // The position is below getItemCount, so the item is not null here.
        AudioItem item = getItem(position);
        holder.titleText.setText(item.title);
        holder.dateText.setText(formatDate(item.pubDate));
        if (cache != null)
            holder.statusText.setText(cache.getState(item.uri).getLabel(context));
        else
            holder.statusText.setText("");
    }

    /**
     * The date in the device's short form, the raw text when it cannot be parsed, "" without one.
     */
    private String formatDate(String pubDate)
    {
        if ((pubDate == null) || (pubDate.length() == 0))
            return "";
        // When DateParser gives null, the raw feed text is shown instead.
        Date date = DateParser.parse(pubDate);
        if (date == null)
            return pubDate;
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView dateText;
        final TextView statusText;

        public ViewHolder(View itemView)
        {
            super(itemView);
            // The views are looked up once per created row, not on every bind.
            titleText = (TextView)itemView.findViewById(R.id.title_text);
            dateText = (TextView)itemView.findViewById(R.id.date_text);
            statusText = (TextView)itemView.findViewById(R.id.status_text);
        }
    }
}
