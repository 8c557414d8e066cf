/*
 * Shows the song at MusicLibrary.songPosition and the queue's length, both read once when the view
 * is created. After that the views change only when the owner calls showSong, setPlaying and
 * updateQueue. All three touch the views, so they may only be called after onViewCreated.
 */
package com.lanlalio.mp3music.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.util.MusicLibrary;

/**
 * The playing song's art and title, turning while it plays, and the size of the queue.
 */
public class QueueFragment extends Fragment {

    private ImageView artImage;
    private TextView titleText;
    private TextView countText;

    public static QueueFragment newInstance() {
        return new QueueFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_queue, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        artImage = (ImageView) view.findViewById(R.id.iv_queue_art);
        titleText = (TextView) view.findViewById(R.id.tv_queue_title);
        countText = (TextView) view.findViewById(R.id.tv_queue_count);
        int position = MusicLibrary.songPosition;
        // With no valid position, the title keeps whatever the layout gives it.
        if (position >= 0 && position < MusicLibrary.playingList.size()) {
            titleText.setText(MusicLibrary.playingList.get(position).getTitle());
        }
        showCount(MusicLibrary.playingList.size());
    }

    public void showSong(Bitmap art, String title) {
        artImage.setImageBitmap(art);
        titleText.setText(title);
    }

    public void setPlaying(boolean playing) {
        if (playing) {
            // The rotate1 animation is loaded anew on each call and replaces any running one;
            // clearAnimation stops it.
            artImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1));
        } else {
            artImage.clearAnimation();
        }
    }

    public void updateQueue(long[] ids) {
        // Only the number of ids is used.
        showCount(ids.length);
    }

    private void showCount(int count) {
        // The count both picks the plural form and fills in the string's number.
        countText.setText(getResources().getQuantityString(R.plurals.queue_count, count, count));
    }
}
