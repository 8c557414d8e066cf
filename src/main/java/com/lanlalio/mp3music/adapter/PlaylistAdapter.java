/*
 * Shows each Playlist's name in its own row. It reads the caller's list by reference, so the
 * caller must notify the adapter after changing that list.
 */
package com.lanlalio.mp3music.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.listener.OnPositionListener;
import com.lanlalio.mp3music.model.Playlist;

import java.util.List;

/** Rows of playlist names; the taps are read by the list's RecyclerItemClickHelper. */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<Playlist> playlists;

    public PlaylistAdapter(Context context, List<Playlist> playlists, int type,
            OnPositionListener listener) {
        this.context = context;
        this.playlists = playlists;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. The
        // item_playlist root must be a TextView, because binding casts itemView to one.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_playlist, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(playlists.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }
}
