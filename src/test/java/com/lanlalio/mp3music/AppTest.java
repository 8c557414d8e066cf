/*
 * Base class for the Robolectric UI tests. Before each test a new Host resets the shared playback
 * state and adds three songs, and subclasses call start() to build MainActivity before using the
 * helpers. Every helper that acts on a view ends with host.run(), so posted work and any service
 * the app started have finished before the test asserts. The dialog helpers always act on the
 * latest dialog shown.
 */
package com.lanlalio.mp3music;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlalio.mp3music.activity.MainActivity;
import com.lanlalio.mp3music.model.Song;
import com.lanlalio.mp3music.util.AppPrefs;
import com.lanlalio.mp3music.util.ArtUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Three songs in the library (added Charlie, Alpha, Bravo), and ways to use the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Host host;
    protected MainActivity activity;
    protected long charlie, alpha, bravo;

    @Before
    public void addSongs() {
        host = new Host();
        // Added in this order, so their date_added values are 1, 2 and 3 and Bravo is the newest.
        // Charlie and Alpha share Ann and album 1; Bravo is Bobby's only song, on album 2.
        charlie = host.addSong("Charlie", "Ann", 1);
        alpha = host.addSong("Alpha", "Ann", 1);
        bravo = host.addSong("Bravo", "Bobby", 2);
    }

    protected MainActivity start() {
        // Also stores the activity that the view helpers below read, so call this before them.
        return activity = host.start();
    }

    protected SharedPreferences prefs() {
        return AppPrefs.getPreferences(host.app);
    }

    protected String str(int id) {
        return host.app.getString(id);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Runs the toolbar menu item as if the user chose it, with no flags.
     */
    protected void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.run();
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        host.run();
    }

    protected void click(int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    protected CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }

    protected int icon(int id) {
        // Returns the resource id the image's drawable was created from, for comparing with
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The song list of the screen shown, or of the now-playing panel's queue page. */
    protected RecyclerView songList(boolean queue) {
        // Both containers hold a list with the same id, so searching inside the chosen container
        // picks the right one.
        return (RecyclerView) activity.findViewById(queue ? R.id.now_playing_layout
                : R.id.content_layout).findViewById(R.id.rv_list_songs);
    }

    protected static List<String> names(List<Song> songs) {
        List<String> names = new ArrayList<>();
        for (Song song : songs) {
            names.add(song.getTitle());
        }
        return names;
    }

    /** The titles of the songs of the library's first playlist by name. */
    protected List<String> firstPlaylist() {
        return names(ArtUtils.getSongsByListId(host.app, ArtUtils.getPlaylists(host.app).get(0).getId()));
    }

    protected View row(RecyclerView list, int position) {
        // Null when that position has no laid-out view.
        return list.getLayoutManager().findViewByPosition(position);
    }

    protected List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads each title from the row view, not from the adapter's data, so it checks what
            // is actually displayed.
            titles.add(text(row(list, i), R.id.tv_song_title).toString());
        }
        return titles;
    }

    /** Taps a row of the song list shown. */
    protected void tap(int position) {
        row(songList(false), position).performClick();
        host.run();
    }

    /** Opens the options of a song row and chooses one. */
    protected void option(RecyclerView list, int position, int option) {
        click(row(list, position), R.id.btn_song_options);
        choose(str(option));
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void choose(String item) {
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Clicks every item whose text matches exactly. With no match nothing is clicked and
            // only host.run happens.
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                // The position also serves as the item id.
                items.performItemClick(null, i, i);
            }
        }
        host.run();
    }

    protected void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    protected void enter(String text) {
        // Types into the first EditText of the latest dialog, then presses its positive button.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        confirm();
    }

    /** The first view of the type in the tree. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, checking the view itself before its children; the first match in
        // child order wins, and the result is null when none matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
