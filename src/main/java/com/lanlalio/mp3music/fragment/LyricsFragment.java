/*
 * Shows the lyrics for the song at MusicLibrary.songPosition. reload runs when the view is created
 * and on every ACTION_PLAYBACK_CHANGED broadcast while the fragment is started. The receiver is
 * registered in onStart and unregistered in onStop, so the two calls stay paired.
 */
package com.lanlalio.mp3music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.service.PlaybackService;
import com.lanlalio.mp3music.util.MusicLibrary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The lyrics of the playing song, read from the .lrc file beside it without its time tags.
 */
public class LyricsFragment extends Fragment {

    private TextView lyricsText;

    private final BroadcastReceiver songReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lyrics, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lyricsText = (TextView) view.findViewById(R.id.tv_lyrics);
        reload();
    }

    @Override
    public void onStart() {
        super.onStart();
        getContext().registerReceiver(songReceiver,
                new IntentFilter(PlaybackService.ACTION_PLAYBACK_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        getContext().unregisterReceiver(songReceiver);
        super.onStop();
    }

    public void reload() {
        String lyrics = "";
        int position = MusicLibrary.songPosition;
        if (position >= 0 && position < MusicLibrary.playingList.size()) {
            String path = MusicLibrary.playingList.get(position).getPath();
            // The last extension is swapped for .lrc, so /music/a.b/song.mp3 gives
            // /music/a.b/song.lrc. /music/a.b/song, whose only dot is in a folder name, also gives
            // /music/a.b/song.lrc, because the pattern allows no slash after the dot.
            File file = new File(path.replaceFirst("\\.[^./]*$", "") + ".lrc");
            try {
                // The whole file is read as UTF-8 and every [...] group is removed, so
                // [00:12.30]Hello becomes Hello; bracketed header lines go as well.
                lyrics = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replaceAll("\\[[^\\]]*\\]", "").trim();
            } catch (IOException e) {
                lyrics = "";
            }
        }
        lyricsText.setText(lyrics.isEmpty() ? getString(R.string.no_lyrics) : lyrics);
    }
}
