/*
 * Binds songs to rows and routes taps two ways: a tap on the row goes to the OnPositionListener
 * given at construction, and a tap on the options button goes to the optional OnSongClickListener.
 * The highlight follows MusicLibrary.playingSongId at bind time. setPlayingPosition only decides
 * which rows get redrawn, so the shared id must already name the new song when it is called.
 */
package com.lanlalio.mp3music.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.listener.OnPositionListener;
import com.lanlalio.mp3music.model.Song;
import com.lanlalio.mp3music.util.MusicLibrary;

import java.util.List;

/**
 * Rows of songs: title and artist, the playing song highlighted, and an options button.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongHolder> {

    public interface OnSongClickListener {
        void onSongClick(int position);
    }

    private final Context context;
    private final List<Song> songs;
    private final OnPositionListener positionListener;
    private OnSongClickListener songClickListener;
    /**
     * The last RecyclerView this adapter was attached to; while it is null, scrollToPosition does
     * nothing.
     */
    private RecyclerView recyclerView;
    /**
     * -1 until a playing row is set; the old row is redrawn only when this is non-negative.
     */
    private int playingPosition = -1;

    public SongAdapter(Context context, List<Song> songs, OnPositionListener positionListener) {
        this.context = context;
        this.songs = songs;
        this.positionListener = positionListener;
    }

    public void setOnSongClickListener(OnSongClickListener listener) {
        songClickListener = listener;
    }

    /** Redraws the rows of the old and the new playing song. */
    public void setPlayingPosition(int position) {
        if (playingPosition >= 0) {
            notifyItemChanged(playingPosition);
        }
        playingPosition = position;
        notifyItemChanged(position);
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(context).inflate(R.layout.item_song, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        // Matched by song id, not by position, so every row holding the playing song is
        // highlighted, duplicates included.
        holder.title.setTextColor(ContextCompat.getColor(context,
                song.getId() == MusicLibrary.playingSongId ? R.color.colorAccent : R.color.textPrimary));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView artist;

        SongHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_song_title);
            artist = (TextView) view.findViewById(R.id.tv_song_artist);
            // The row and its options button share this listener; onClick tells them apart by view
            // id.
            view.setOnClickListener(this);
            view.findViewById(R.id.btn_song_options).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_song_options) {
                if (songClickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an item is
                    // being removed, and that value is passed on as it is.
                    songClickListener.onSongClick(getAdapterPosition());
                }
            } else {
                positionListener.onItemClick(getAdapterPosition());
            }
        }
    }
}
