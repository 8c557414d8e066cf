/*
 * Lists the device's playlists and lets the user open, rename or delete one, or add songs to one.
 * setupViews creates the playlists list and hands that same object to the adapter. loadPlaylists
 * fills it and showPlaylists then shows either the list or an empty message. A tap opens a
 * SongListFragment for that playlist. A long press records the row in selectedPosition and opens a
 * PlaylistItemDialog. The later callbacks (onMoveItem, loadPlaylistSongs, renamePlaylist,
 * deletePlaylist) all act on the playlist at that stored row.
 */
package com.lanlalio.mp3music.fragment;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.adapter.PlaylistAdapter;
import com.lanlalio.mp3music.listener.RecyclerItemClickHelper;
import com.lanlalio.mp3music.model.Playlist;
import com.lanlalio.mp3music.util.ArtUtils;
import com.lanlalio.mp3music.util.DialogUtil;
import com.lanlalio.mp3music.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends BaseListFragment {
    /**
     * Row of the playlist last long-pressed, and the index used by every later action on a
     * playlist. It stays 0 until the first long press.
     */
    private int selectedPosition;
    /**
     * The same list object the adapter was built with, so every change to it must be followed by a
     * notify call on playlistAdapter.
     */
    private List<Playlist> playlists;

    private PlaylistAdapter playlistAdapter;
    private RecyclerView recyclerView;

    private TextView emptyText;
    private View loadingLayout;

    public static PlaylistFragment newInstance(){
        return new PlaylistFragment();
    }

    @Override
    protected void setupViews(View view) {
        playlists = new ArrayList<>();
        // The adapter keeps a reference to this list, so the playlists that loadPlaylists adds to
        // it later show up after notifyDataSetChanged without building a new adapter.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, 1 , null);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(playlistAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickHelper(getActivity(), recyclerView, new RecyclerItemClickHelper.OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openPlaylist(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Stored before the dialog opens so the dialog's follow-up callbacks can find
                // which playlist was pressed.
                selectedPosition = position;

                PlaylistItemDialog playlistItemDialog = PlaylistItemDialog.newInstance(PlaylistItemDialog.TYPE_PLAYLIST);
                // Registers this fragment as the dialog's target with request code 256.
                playlistItemDialog.setTargetFragment(PlaylistFragment.this, 256);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                playlistItemDialog.show(fragmentManager, null);
            }
        }));

        emptyText = (TextView) view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void onMoveItem() {
        // Adds the inherited songs list to the playlist at selectedPosition, looked up by its id.
        ArtUtils.addSongsToPlaylist(getActivity(), songs, playlists.get(selectedPosition).getId(), 3);
    }

    @Override
    protected void loadPlaylistSongs() {
        // Cleared first so that loading the songs again replaces the old contents instead of
        // adding a second copy.
        songs.clear();
        songs.addAll(ArtUtils.getSongsByListId(getActivity(), playlists.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadPlaylists() {
        // Appends to the adapter's list rather than replacing it.
        playlists.addAll(ArtUtils.getPlaylists(getContext()));
    }

    @Override
    protected void showPlaylists() {
        loadingLayout.setVisibility(View.GONE);

        // When there are no playlists the RecyclerView stays hidden, as showLoading left it, and
        // only the message is shown.
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        }
        else{
            recyclerView.setVisibility(View.VISIBLE);
            playlistAdapter.notifyDataSetChanged();
        }
    }

    private void openPlaylist(int position) {
        // The clicked position indexes playlists directly, because the adapter draws rows from
        // this same list.
        long playlistId = playlists.get(position).getId();
        String playlistTitle = playlists.get(position).getName();

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_layout, SongListFragment.newInstance(3, playlistTitle, playlistId));
        // Putting the transaction on the back stack lets Back return from the song list to this
        // list.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onRenameItem() {

    }

    @Override
    public void renamePlaylist() {
       DialogUtil.showInputDialog(getContext(), getString(R.string.rename), getString(R.string.msg_song_title_empty), new DialogUtil.OnTextEnteredListener() {
           @Override
           public void onTextEntered(String text) {
               // A return value above zero counts as success, and only then is the local name
               // changed, so the shown name stays in step with the stored one.
               if (ArtUtils.renamePlaylist(getContext(), playlists.get(selectedPosition).getId(), text) > 0) {
                   playlists.get(selectedPosition).setName(text);
                   playlistAdapter.notifyDataSetChanged();

                   ToastUtil.showText(getContext(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
               }
               else{
                   ToastUtil.showText(getContext(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
               }
           }

       });
    }

    @Override
    public void deletePlaylist() {
        DialogUtil.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_playlist), new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm() {
                int rowDeletes = ArtUtils.deletePlaylist(getActivity(), playlists.get(selectedPosition).getId());

                if (rowDeletes > 0) {
                    // The row is removed locally only after at least one row was deleted in
                    // storage, and the whole list is then refreshed.
                    playlists.remove(selectedPosition);
                    playlistAdapter.notifyDataSetChanged();

                    ToastUtil.showText(getActivity(), getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.showText(getActivity(), getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
