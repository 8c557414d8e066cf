/*
 * Drives the now-playing screen inside a sliding panel. It reads the shared playback state held in
 * static MusicLibrary fields and shows the current song's title, artist, album art and control
 * icons. Button clicks go to PlaybackControls, to PlaybackService's handler or to dialogs, and
 * shuffle, repeat and favorite choices are saved to preferences. Three child pages (lyrics, queue,
 * detail) live in a ViewPager and are reached again later through the tags FragmentPagerAdapter
 * gives them. The public callbacks such as onSongChanged, onPanelSlide and refreshAll use the view
 * fields, so they assume onViewCreated has already run setupViews.
 */
package com.lanlalio.mp3music.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.activity.MainActivity;
import com.lanlalio.mp3music.controller.PlaybackControls;
import com.lanlalio.mp3music.model.Song;
import com.lanlalio.mp3music.util.AppPrefs;
import com.lanlalio.mp3music.util.ArtUtils;
import com.lanlalio.mp3music.util.DebugLog;
import com.lanlalio.mp3music.util.DialogUtil;
import com.lanlalio.mp3music.util.MusicLibrary;
import com.lanlalio.mp3music.util.ToastUtil;
import com.lanlalio.mp3music.receiver.MusicWidgetProvider;
import com.lanlalio.mp3music.service.PlaybackService;
import com.lanlalio.mp3music.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Two copies of the controls exist: the compact bar (playbackControlsLayout and the
 * playback-prefixed views) shows while the panel is collapsed, and playSongLayout with the full
 * controls shows while it is expanded; the two are crossfaded by alpha as the panel moves.
 */
public class NowPlayingFragment extends Fragment implements View.OnClickListener {

    /**
     * songBackground is the view that spins while music plays; the two layouts are the ones whose
     * alpha and visibility the panel callbacks switch.
     */
    private View songBackground, playbackControlsLayout, playSongLayout;
    private CircleImageView playbackThumbnail;
    private ImageView playPauseButton, playbackPlayPauseButton;
    private ImageView backgroundImage;
    private TextView songTitle, playbackSongTitle, songArtist, playbackSongArtist;
    private Animation rotateAnimation;
    private SharedPreferences prefs;
    /**
     * Read from the arguments only in onCreate, and used once in setupViews to choose which layout
     * starts visible.
     */
    private boolean panelExpanded = false;
    private ImageView shuffleButton, repeatButton, likeButton;

    public static final String EXTRA_PANEL_EXPANDED = "panelExpanded";

    /**
     * Page indices used both by PlayerPagerAdapter.getItem and in the child fragment tag lookups,
     * so a page's constant must equal its pager position; PAGE_COUNT must match the number of
     * pages getItem builds.
     */
    public static final int TAB_LYRICS = 0;
    public static final int TAB_QUEUE = 1;
    public static final int TAB_DETAIL = 2;
    public static final int PAGE_COUNT = 3;

    /**
     * Has no arguments, so panelExpanded stays false and the screen starts with the compact bar.
     */
    public static NowPlayingFragment newInstance() {
        return new NowPlayingFragment();
    }
    /**
     * Stores the flag in the arguments bundle, so it is read again by onCreate when the fragment
     * is recreated.
     */
    public static NowPlayingFragment newInstance(boolean panelExpanded) {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_PANEL_EXPANDED, panelExpanded);
        NowPlayingFragment fragment = new NowPlayingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment came from the no-argument newInstance.
        if (getArguments() != null) {
            panelExpanded = getArguments().getBoolean(EXTRA_PANEL_EXPANDED);
        }
        // onCreate runs before onViewCreated, so prefs is set before applyWallpaper and
        // updateLikeIcon read it in setupViews.
        prefs = AppPrefs.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every view field is assigned here, so the update methods below can only work on the
        // views once this has run.
        setupViews(view);
    }

    /**
     * Binds the views, wires every button to onClick, then draws the wallpaper, the current song
     * and the starting panel state, in that order.
     */
    private void setupViews(View v) {
        backgroundImage = (ImageView) v.findViewById(R.id.play_song_background);

        ViewPager viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        // The child fragment manager makes the pages children of this fragment, which is where the
        // getXxxFragment lookups search for them.
        viewPager.setAdapter(new PlayerPagerAdapter(getChildFragmentManager()));

        CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.circle_page_indicator);
        indicator.setViewPager(viewPager);

        playPauseButton = (ImageView) v.findViewById(R.id.iv_play_pause);
        playbackPlayPauseButton = (ImageView) v.findViewById(R.id.iv_play_pause_playback);
        songTitle = (TextView) v.findViewById(R.id.song_title);
        playbackSongTitle = (TextView) v.findViewById(R.id.playback_song_title);
        songArtist = (TextView) v.findViewById(R.id.song_artist);
        playbackSongArtist = (TextView) v.findViewById(R.id.playback_song_artist);
        playbackThumbnail = (CircleImageView) v.findViewById(R.id.playback_song_thumbnail);
        playbackControlsLayout = v.findViewById(R.id.playback_controls_layout);
        playSongLayout = v.findViewById(R.id.play_song_layout);
        songBackground = v.findViewById(R.id.song_background);
        shuffleButton = (ImageView) v.findViewById(R.id.iv_shuffle);
        repeatButton = (ImageView) v.findViewById(R.id.iv_repeat);
        likeButton = (ImageView) v.findViewById(R.id.iv_like);

        // All buttons share this fragment as listener; onClick tells them apart by view id.
        v.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        v.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_back).setOnClickListener(this);
        v.findViewById(R.id.btn_timer).setOnClickListener(this);
        v.findViewById(R.id.btn_next_song).setOnClickListener(this);
        v.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        v.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        v.findViewById(R.id.btn_repeat).setOnClickListener(this);
        v.findViewById(R.id.btn_like).setOnClickListener(this);
        v.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        v.findViewById(R.id.ll_playback_control).setOnClickListener(this);
        v.findViewById(R.id.btn_volume).setOnClickListener(this);

        // Below API 19 the status_bar view is removed from the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            v.findViewById(R.id.status_bar).setVisibility(View.GONE);
        }

        // Loaded once and reused by updatePlayPauseIcons each time playback starts.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        applyWallpaper();
        // Fills in title, artist, art and the play/pause, like and shuffle icons from the current
        // MusicLibrary state.
        onSongChanged();
        // When expanded, the same handler the sliding panel uses hides the compact bar; when
        // collapsed, only the full layout is made transparent.
        if (panelExpanded) {
            onPanelStateChanged(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            playSongLayout.setAlpha(0);
        }
        // onSongChanged sets the like icon only when the playing list has a valid song, so this
        // covers the empty case by showing the unliked icon.
        updateLikeIcon();
    }

    /**
     * Two modes: with pref_use_wallpaper the image is cleared and a solid colour is used, taken
     * from pref_color_code when it is non-empty (parsed by Color.parseColor, e.g. "#FF0000") or
     * else from listColors at pref_color_position; otherwise pref_wallpaper picks the image.
     */
    public void applyWallpaper() {
        if (prefs.getBoolean("pref_use_wallpaper", false)) {
            // The bitmap is cleared so the background colour underneath shows.
            backgroundImage.setImageBitmap(null);
            String color = prefs.getString("pref_color_code", "");
            if ("".equals(color)) {
                int[] colors = getResources().getIntArray(R.array.listColors);
                int color_position = prefs.getInt("pref_color_position", 0);
                backgroundImage.setBackgroundColor(colors[color_position]);
            } else {
                backgroundImage.setBackgroundColor(Color.parseColor(color));
            }
        } else {
            // A positive value is used as a drawable resource id, 0 means the stored custom
            // bitmap, and the default of -1 leaves the current image untouched.
            int pref_wallpaper = prefs.getInt("pref_wallpaper", -1);
            if (pref_wallpaper > 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), pref_wallpaper);
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(bitmap);
            } else if (pref_wallpaper == 0) {
                // If no custom bitmap is stored, the image already shown is kept.
                Bitmap bitmap = AppPrefs.getWallpaperBitmap(getActivity());
                if (bitmap != null) {
                    backgroundImage.setImageBitmap(null);
                    backgroundImage.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * A non-null bitmap always replaces the image; a null bitmap repaints the colour only in
     * colour mode and leaves an image wallpaper as it was. Nothing happens before the views exist,
     * since backgroundImage is still null then.
     */
    public void showBackground(Bitmap bitmap) {
        if (backgroundImage != null) {
            if (bitmap != null) {
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(bitmap);
            } else if (prefs.getBoolean("pref_use_wallpaper", false)) {
                backgroundImage.setImageBitmap(null);

                String color = prefs.getString("pref_color_code", "");
                if ("".equals(color)) {
                    int[] colors = getResources().getIntArray(R.array.listColors);
                    int color_position = prefs.getInt("pref_color_position", 0);
                    backgroundImage.setBackgroundColor(colors[color_position]);
                } else {
                    backgroundImage.setBackgroundColor(Color.parseColor(color));
                }
            }
        }
    }

    /**
     * Refreshes the screen for the current song. The body runs only for a non-empty list and a
     * position below its size; a negative position is reset to the first song and the service is
     * started with ACTION_INIT, so for a list of 5 with position -1 the first song is shown and
     * readied.
     */
    public void onSongChanged() {
        if (!MusicLibrary.playingList.isEmpty() && MusicLibrary.songPosition < MusicLibrary.playingList.size()) {
            if (MusicLibrary.songPosition < 0) {
                MusicLibrary.songPosition = 0;
                MusicLibrary.playingSongId = MusicLibrary.playingList.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction(PlaybackService.ACTION_INIT);
                getActivity().startService(intent);
            }
            // The guard above ensures this index is between 0 and size - 1.
            Song currentSong = MusicLibrary.playingList.get(MusicLibrary.songPosition);
            songTitle.setText(currentSong.getTitle());
            playbackSongTitle.setText(currentSong.getTitle());
            songArtist.setText(currentSong.getArtist());
            playbackSongArtist.setText(currentSong.getArtist());

            QueueFragment queueFragment = getQueueFragment();
            // loadImageSync blocks the calling thread until the album art is decoded; it yields
            // null when there is no art, and then the thumbnail is hidden.
            Bitmap backgroundBitmap = ImageLoader.getInstance().loadImageSync(ArtUtils.getAlbumArtUri(currentSong.getAlbumId()).toString());

            if (backgroundBitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(backgroundBitmap);
            } else playbackThumbnail.setVisibility(View.GONE);

            // The queue page gets the same bitmap and title, but only if the pager has already
            // created it.
            if (queueFragment != null) {
                queueFragment.showSong(backgroundBitmap, currentSong.getTitle());
            }

            updatePlayPauseIcons();
            updateLikeIcon();
            updateShuffleIcon();
        }

        // This runs even when the list is empty or the position is out of range, so the detail
        // page is always told about the change.
        SongListFragment2 songListFragment2 = getSongDetailFragment();
        if (songListFragment2 != null) {
            songListFragment2.notifyPlaybackChanged();
        }
    }

    /**
     * Performs the same steps as onSongChanged, including the reset of a negative position and the
     * ACTION_INIT start; it differs only in calling notifySongChanged rather than
     * notifyPlaybackChanged on the detail page.
     */
    public void onPlaylistChanged() {
        if (!MusicLibrary.playingList.isEmpty() && MusicLibrary.songPosition < MusicLibrary.playingList.size()) {
            if (MusicLibrary.songPosition < 0) {
                MusicLibrary.songPosition = 0;
                MusicLibrary.playingSongId = MusicLibrary.playingList.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction(PlaybackService.ACTION_INIT);
                getActivity().startService(intent);
            }
            Song currentSong = MusicLibrary.playingList.get(MusicLibrary.songPosition);
            songTitle.setText(currentSong.getTitle());
            playbackSongTitle.setText(currentSong.getTitle());
            songArtist.setText(currentSong.getArtist());
            playbackSongArtist.setText(currentSong.getArtist());

            QueueFragment queueFragment = getQueueFragment();
            Bitmap backgroundBitmap = ImageLoader.getInstance().loadImageSync(ArtUtils.getAlbumArtUri(currentSong.getAlbumId()).toString());

            if (backgroundBitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(backgroundBitmap);
            } else playbackThumbnail.setVisibility(View.GONE);

            if (queueFragment != null) {
                queueFragment.showSong(backgroundBitmap, currentSong.getTitle());
            }

            updatePlayPauseIcons();
            updateLikeIcon();
            updateShuffleIcon();
        }

        SongListFragment2 songListFragment2 = getSongDetailFragment();
        if (songListFragment2 != null) {
            songListFragment2.notifySongChanged();
        }
    }

    /**
     * Leaves the title, artist and art alone; it only refreshes the detail page and the
     * play/pause, shuffle and repeat icons, which is the only caller here of updateRepeatIcon
     * besides onResume.
     */
    public void refreshAll() {
        SongListFragment2 songListFragment2 = getSongDetailFragment();
        if (songListFragment2 != null) {
            songListFragment2.notifySongChanged();
        }
        updatePlayPauseIcons();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * The queue ids go to the queue page; if that page has not been created, the update is
     * dropped.
     */
    public void onQueueChanged(long [] queue) {
        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.updateQueue(queue);
        }
    }

    /**
     * Sets both play/pause buttons from MusicLibrary.isPlaying. The rotation runs on
     * songBackground only while playing and is cleared while paused.
     */
    private void updatePlayPauseIcons() {
        if (MusicLibrary.isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);
            songBackground.startAnimation(rotateAnimation);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_play);
            songBackground.clearAnimation();
        }

        // Keeps the queue page's playing state matching the buttons.
        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.setPlaying(MusicLibrary.isPlaying);
        }
    }

    // Pages are looked up by the tags FragmentPagerAdapter gives them
    private LyricsFragment getLyricsFragment() {
        // Returns null while the fragment is not attached, so the child fragment manager is never
        // used then.
        if (!isAdded()) return null;
        // Each tag ends with the view pager's id and the TAB_ constant for which
        // PlayerPagerAdapter.getItem builds that page.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_LYRICS);
        return (fragment != null && fragment instanceof LyricsFragment) ? (LyricsFragment) fragment : null;
    }
    /**
     * Same lookup as getLyricsFragment for the queue page; null until the pager has instantiated
     * that page.
     */
    private QueueFragment getQueueFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_QUEUE);
        return (fragment != null && fragment instanceof QueueFragment) ? (QueueFragment) fragment : null;
    }
    /**
     * Same lookup for the detail page at TAB_DETAIL, which the pager may not have created yet.
     */
    private SongListFragment2 getSongDetailFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_DETAIL);
        return (fragment != null && fragment instanceof SongListFragment2) ? (SongListFragment2) fragment : null;

    }

    /**
     * EXPANDED makes the compact bar fully transparent and GONE so it takes no touches. COLLAPSED
     * restores its alpha but not its visibility, which onPanelSlide restores. Other panel states
     * change nothing.
     */
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlsLayout.setAlpha(0);
            playbackControlsLayout.setVisibility(View.GONE);
            playSongLayout.setAlpha(1);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlsLayout.setAlpha(1);
            playSongLayout.setAlpha(0);
        }
    }

    /**
     * slideOffset runs from 0 (collapsed) to 1 (expanded); at 0.25 the compact bar gets alpha 0.75
     * and the full layout 0.25. The visibility check undoes the GONE that the EXPANDED state sets.
     */
    public void onPanelSlide(float slideOffset) {
        if (playbackControlsLayout.getVisibility() == View.GONE) {
            playbackControlsLayout.setVisibility(View.VISIBLE);
        }
        playbackControlsLayout.setAlpha(1 - slideOffset);
        playSongLayout.setAlpha(slideOffset);
    }

    @Override
    public void onClick(View view) {
        // The compact-bar and full-screen copies of previous, play/pause and next share a case, so
        // both act the same.
        switch (view.getId()) {
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_back:
                ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            case R.id.btn_volume:
                showVolumeDialog();
                break;
            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackControls.previous(getActivity());
                break;
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // The choice follows the shared MusicLibrary.isPlaying flag; the icons are not
                // changed here but by updatePlayPauseIcons when it reads that flag.
                if (MusicLibrary.isPlaying) {
                    PlaybackControls.pause(getActivity());
                } else {
                    PlaybackControls.play(getActivity());
                }
                break;
            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackControls.next(getActivity());
                break;
            case R.id.btn_timer:
                DialogUtil.showSleepTimerDialog(getActivity());
                break;
            case R.id.btn_like:
                toggleFavorite();
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.btn_equalizer:
                openEqualizer();
                break;
            case R.id.ll_playback_control:
                if (getActivity() instanceof MainActivity) {
                    // Tapping the compact bar expands the panel only when something is in the
                    // playing list.
                    if (!MusicLibrary.playingList.isEmpty()) {
                        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
                break;
        }
    }

    /**************
     *  VOLUME
     **************/
    private void showVolumeDialog() {
        // Builds a dialog whose seek bar spans 0 to the music stream's maximum volume and starts
        // at the current volume.
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_change_volume, null);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar_volume);
        seekBar.setMax(maxVolume);
        seekBar.setProgress(currentVolume);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last position applied, so each change applies only the difference: moving
            // from 5 to 8 issues three ADJUST_RAISE calls, and moving back to 6 issues two
            // ADJUST_LOWER calls.
            int lastVolume = currentVolume;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // step the stream volume one unit at a time up to the new position
                if (progress > lastVolume) {
                    for (int i = 0; i < progress - lastVolume; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastVolume - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                // This listener also fires when the up/down buttons call setProgress, so they
                // change the volume through the same path.
                lastVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        view.findViewById(R.id.btn_volume_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentVolume = seekBar.getProgress();
                // Stops at the seek bar maximum; the down button below likewise stops at 0.
                if (currentVolume < maxVolume) {
                    seekBar.setProgress(currentVolume + 1);
                }
            }
        });
        view.findViewById(R.id.btn_volume_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentVolume = seekBar.getProgress();
                if (currentVolume > 0) {
                    seekBar.setProgress(currentVolume - 1);
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view).create();
        if (dialog.getWindow() != null) {
            // The window animation is set before show so it applies when the dialog opens.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**************
     *  EQUALIZER
     **************/
    private void openEqualizer() {
        // Asks the system audio-effect panel to open for the MainActivity's audio session. If no
        // app handles the intent, the app's own equalizer is shown when customEqualizerEnabled is
        // set; otherwise a not-supported toast appears.
        try {
            Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MainActivity) getActivity()).getAudioSessionId());
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {
            DebugLog.logError(e.toString());
            if (MusicLibrary.customEqualizerEnabled) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showEqualizer();
                }
            } else {
                ToastUtil.show(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }

    /**************
     *   REPEAT
     **************/
    private void toggleRepeat() {
        // Cycles through no repeat, then repeat all, then repeat one (both flags true), then back
        // to no repeat. The service handler is sent MSG_REPEAT_ONE only on the two steps that
        // change repeatOne, so going from none to all sends nothing.
        if (MusicLibrary.repeatAll) {
            if (MusicLibrary.repeatOne) {
                MusicLibrary.repeatAll = false;
                MusicLibrary.repeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                ToastUtil.show(getActivity(), R.string.msg_play_non_repeat, Toast.LENGTH_SHORT);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(PlaybackService.MSG_REPEAT_ONE, false));
            } else {
                MusicLibrary.repeatAll = true;
                MusicLibrary.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                ToastUtil.show(getActivity(), R.string.msg_play_repeat_one, Toast.LENGTH_SHORT);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(PlaybackService.MSG_REPEAT_ONE, true));
            }
        } else {
            MusicLibrary.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
            ToastUtil.show(getActivity(), R.string.msg_play_repeat_all, Toast.LENGTH_SHORT);
        }
        // Both flags are saved after every step and the widget is told to redraw, so the widget
        // reflects the new mode.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", MusicLibrary.repeatOne);
        editor.putBoolean("pref_repeat_all", MusicLibrary.repeatAll);
        editor.apply();
        sendWidgetUpdate();
    }

    /**************
     *   SHUFFLE
     **************/
    private void toggleShuffle() {
        // Flips the shared flag, saves it, shows the matching toast, has MusicLibrary recompute
        // its shuffle state, then updates the icon and the widget.
        MusicLibrary.isShuffle = !MusicLibrary.isShuffle;
        prefs.edit().putBoolean("pref_shuffle", MusicLibrary.isShuffle).apply();
        if (MusicLibrary.isShuffle) {
            ToastUtil.show(getActivity(), R.string.msg_play_shuffle, Toast.LENGTH_SHORT);
        } else {
            ToastUtil.show(getActivity(), R.string.msg_no_play_shuffle, Toast.LENGTH_SHORT);
        }
        MusicLibrary.updateShuffle();
        updateShuffleIcon();
        sendWidgetUpdate();
    }

    /**
     * Favorites are stored as one string of ids each followed by a comma, e.g. "12,7,". Putting a
     * comma in front of both the list and the id matches whole ids only, so id 12 is not found
     * inside ",112,". Removing 7 from "12,7," turns ",12,7," into ",12," and then, after the
     * leading comma is dropped, into "12,". Nothing happens if the position is out of range.
     */
    private void toggleFavorite() {
        boolean isAdded = true;
        if (MusicLibrary.playingList.size() > MusicLibrary.songPosition && MusicLibrary.songPosition >= 0) {
            String songId = MusicLibrary.playingList.get(MusicLibrary.songPosition).getId() + ",";
            String ids = prefs.getString("pref_list_favorites", "");
            if (!"".equals(ids)) {
                if (("," + ids).contains("," + songId)) {
                    isAdded = false;
                    ids = ("," + ids).replace("," + songId, ",").substring(1);
                } else ids += songId;
            } else ids = songId;
            // The icon and toast follow the result just computed, before the new list is saved.
            if (isAdded) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                ToastUtil.show(getActivity(), R.string.msg_add_to_favorites, Toast.LENGTH_SHORT);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
                ToastUtil.show(getActivity(), R.string.msg_remove_from_favorites, Toast.LENGTH_SHORT);
            }

            prefs.edit().putString("pref_list_favorites", ids).apply();
        }
    }

    /**
     * Shows the icon for the shared shuffle flag; also called from onSongChanged, toggleShuffle
     * and onResume.
     */
    public void updateShuffleIcon() {
        if (MusicLibrary.isShuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_no_shuffle);
        }
    }

    /**
     * repeatOne shows as repeat-one only together with repeatAll, matching the three states that
     * toggleRepeat produces.
     */
    private void updateRepeatIcon() {
        if (MusicLibrary.repeatOne && MusicLibrary.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (MusicLibrary.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    /**
     * Uses the same comma-wrapped membership test as toggleFavorite; with no valid current song
     * the unliked icon is shown.
     */
    public void updateLikeIcon() {
        if (MusicLibrary.songPosition >= 0 && MusicLibrary.songPosition < MusicLibrary.playingList.size()) {
            String songId = MusicLibrary.playingList.get(MusicLibrary.songPosition).getId() + ",";
            String ids = prefs.getString("pref_list_favorites", "");
            if (("," + ids).contains("," + songId)) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
        } else {
            likeButton.setImageResource(R.drawable.ic_btn_like);
        }
    }

    /**************
     *   WIDGET
     **************/
    private void sendWidgetUpdate() {
        // Does nothing when detached. Otherwise it broadcasts ACTION_APPWIDGET_UPDATE to
        // MusicWidgetProvider with the ids of every placed widget of that provider.
        if (getContext() != null) {
            ComponentName componentName = new ComponentName(getContext(), MusicWidgetProvider.class);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
            int[] widgetIds = widgetManager.getAppWidgetIds(componentName);

            Intent updateIntent = new Intent(getContext(), MusicWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            getActivity().sendBroadcast(updateIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shuffle and repeat icons are re-read from the shared state each time the screen
        // resumes, and the lyrics page reloads if the pager has created it.
        updateShuffleIcon();
        updateRepeatIcon();
        LyricsFragment lyricsFragment = getLyricsFragment();
        if (lyricsFragment != null) {
            lyricsFragment.reload();
        }
    }

    /**
     * Maps each pager position to its page. FragmentPagerAdapter calls getItem only when no
     * fragment with that position's tag exists yet, so later lookups by tag find the same
     * instances.
     */
    private class PlayerPagerAdapter extends FragmentPagerAdapter {

        PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // The case values are the TAB_ constants, which keeps each page at the position the
            // tag lookups expect.
            switch (position) {
                case TAB_LYRICS:
                    fragment = new LyricsFragment();
                    break;
                case TAB_QUEUE:
                    fragment = QueueFragment.newInstance();
                    break;
                case TAB_DETAIL:
                    fragment = SongListFragment2.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Limits positions to 0 to 2, so getItem never returns its null default.
            return PAGE_COUNT;
        }
    }

}
