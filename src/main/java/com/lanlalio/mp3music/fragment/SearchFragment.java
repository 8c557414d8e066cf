/*
 * Loads every song once when the view is created and filters that list in memory on each edit, so
 * songs added later appear only after the screen is rebuilt. The results live in one list that the
 * SongAdapter reads by reference, and search clears and refills it. A tap hands a copy of the
 * results and the tapped index to MainActivity.playSongs.
 */
package com.lanlalio.mp3music.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.activity.MainActivity;
import com.lanlalio.mp3music.adapter.SongAdapter;
import com.lanlalio.mp3music.listener.OnPositionListener;
import com.lanlalio.mp3music.model.Song;
import com.lanlalio.mp3music.util.ArtUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the songs whose title or artist holds the typed text; a tap plays the one found.
 */
public class SearchFragment extends Fragment {

    private final List<Song> results = new ArrayList<>();
    private List<Song> allSongs;
    private SongAdapter adapter;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All songs, with no filter; this list is never reloaded while the view lives.
        allSongs = ArtUtils.querySongs(getContext(), null);
        // No OnSongClickListener is set here, so a tap on a row's options button does nothing on
        // this screen.
        adapter = new SongAdapter(getContext(), results, new OnPositionListener() {
            @Override
            public void onItemClick(int position) {
                ((MainActivity) getActivity()).playSongs(new ArrayList<>(results), position);
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_search_results);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        ((EditText) view.findViewById(R.id.edit_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed and lower-cased with the same default locale that contains
                // applies to each field, so the match ignores case and surrounding spaces: typing
                // " Beat " matches a title holding "beat".
                search(s.toString().trim().toLowerCase(Locale.getDefault()));
            }
        });
    }

    private void search(String text) {
        results.clear();
        for (Song song : allSongs) {
            // Empty text matches nothing, so clearing the box empties the list instead of showing
            // every song.
            if (!text.isEmpty() && (contains(song.getTitle(), text) || contains(song.getArtist(), text))) {
                results.add(song);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private static boolean contains(String field, String text) {
        // A null title or artist never matches.
        return field != null && field.toLowerCase(Locale.getDefault()).contains(text);
    }
}
