/*
 * Tests LocalMusic's list, player bar, sheet and saved last track. The Media provider serves every
 * entry in the static rows list as the media store's audio table. song adds a row and also
 * registers the same path and duration with ShadowMediaPlayer, so playback can prepare at once.
 * Most tests call open or playFirst and then drive the bar or sheet, using idle to move the main
 * looper's fake clock in whole seconds. MusicManager is a shared singleton, so some tests clear it
 * or check only its own state.
 */
package com.cyritia.cust.gardenlight.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.garden.Garden;
import com.cyritia.cust.gardenlight.manager.MusicManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LocalMusic's jobs, with MediaStore's audio rows and the player's media info served as the host would. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
    /**
     * Static because Robolectric creates the provider itself. It is cleared before each test so
     * rows never carry over from one test to the next.
     */
    static final List<Object[]> rows = new ArrayList<>();

    /** The media authority's audio table. */
    public static class Media extends ContentProvider {
        /**
         * Uri, projection, selection and sort order are ignored and every row is returned, so any
         * filtering or ordering is left to LocalMusic. Each row array must follow this column
         * order.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_display_name", "title", "album", "artist",
                    "mime_type", "_data", "duration", "_size"});
            for (Object[] r : rows) c.addRow(r);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final TimeZone zone = TimeZone.getDefault();
    private View bar;
    private ActivityController<FragmentActivity> host;

    @Before
    public void media() {
        rows.clear();
        // Registering under MediaStore.AUTHORITY routes LocalMusic's media queries to Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    @After
    public void zone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The provider row and the player's media info share one path and duration. MediaInfo(ms, 0)
     * means zero preparation delay.
     */
    private static void song(int id, String title, String artist, int ms) {
        String path = "/sdcard/Music/" + title + ".mp3";
        rows.add(new Object[]{id, title + ".mp3", title, "Album", artist, "audio/mpeg", path, ms, 4000L});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** LocalMusic in a plain host activity; waits for the list's first rows. */
    private RecyclerView open() {
        // Kept in a field so a test can destroy the host while playback goes on.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        LocalMusic music = new LocalMusic();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, music).commitNow();
        RecyclerView rv = music.getView().findViewById(R.id.rv_music);
        bar = music.getView().findViewById(R.id.ll_bar);
        // With no songs the list stays empty and only the bar's name text gets filled, so either
        // condition ends the wait.
        await("the list", () -> rv.getChildCount() > 0 || !text(bar, R.id.tv_name).isEmpty());
        return rv;
    }

    private RecyclerView playFirst() {
        RecyclerView rv = open();
        rv.getChildAt(0).performClick();
        // Playback starts asynchronously after the tap, so isPlaying is awaited.
        await("playing", MusicManager.INSTANCE::isPlaying);
        return rv;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** "mm:ss" as seconds. */
    private static int seconds(TextView t) {
        // For example, "01:05" gives 1 * 60 + 5 = 65.
        String[] mmss = t.getText().toString().split(":");
        return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
    }

    private static void idle(int seconds) {
        // Moves the main looper's fake clock forward and runs every task that falls due; idle(0)
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void click(int id) {
        // The looper is idled after the click so posted UI updates land before the caller asserts.
        bar.findViewById(id).performClick();
        idle(0);
    }

    private static void seek(SeekBar bar, int percent) {
        bar.setProgress(percent);
        // setProgress does not count as a user seek, so the listener's stop-tracking call is made
        // by hand, as at the end of a drag.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void listShowsTheMp3RowsWithTitleAndArtist() {
        song(1, "Rain", "Ann", 200000);
        // A wav row with no media info, which the list is expected to leave out, giving 2 items
        // from 3 rows.
        rows.add(new Object[]{2, "Note.wav", "Note", "Album", "Cy", "audio/wav", "/sdcard/Note.wav", 1000, 10L});
        song(3, "Wind", "Bob", 200000);
        RecyclerView rv = open();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Rain", text(rv.getChildAt(0), R.id.tv_name));
        assertEquals("Ann", text(rv.getChildAt(0), R.id.tv_artist));
        assertEquals("Wind", text(rv.getChildAt(1), R.id.tv_name));
        assertEquals("Bob", text(rv.getChildAt(1), R.id.tv_artist));
    }

    @Test
    public void noSongsShowNoMusicOnTheBar() {
        open();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_music), text(bar, R.id.tv_name));
    }

    /**
     * The same fragment reached through Garden's music tab instead of a plain host activity.
     */
    @Test
    public void tapOnARowInGardensMusicTabPlaysIt() {
        song(1, "Rain", "Ann", 200000);
        song(2, "Wind", "Bob", 200000);
        Activity garden = Robolectric.buildActivity(Garden.class).setup().get();
        garden.findViewById(R.id.ll_music).performClick();
        await("the music tab", () -> garden.findViewById(R.id.rv_music) != null);
        RecyclerView rv = garden.findViewById(R.id.rv_music);
        View bar = garden.findViewById(R.id.ll_bar);
        await("the list", () -> rv.getChildCount() == 2);
        rv.getChildAt(1).performClick();
        await("playing", () -> MusicManager.INSTANCE.isPlaying() && text(bar, R.id.tv_name).equals("Wind"));
        assertEquals("Bob", text(bar, R.id.tv_artist));
        assertTrue(bar.findViewById(R.id.iv_switch).isSelected());
        // The playing row shows its indicator views and the red name colour, while other rows hide
        // the indicator and keep the dark colour.
        View playing = rv.getChildAt(1), other = rv.getChildAt(0);
        assertEquals(View.VISIBLE, playing.findViewById(R.id.vpi).getVisibility());
        assertEquals(View.VISIBLE, playing.findViewById(R.id.iv_line).getVisibility());
        assertEquals(garden.getColor(R.color.color_ff2825), ((TextView) playing.findViewById(R.id.tv_name)).getCurrentTextColor());
        assertEquals(View.GONE, other.findViewById(R.id.vpi).getVisibility());
        assertEquals(garden.getColor(R.color.color_2B2D31), ((TextView) other.findViewById(R.id.tv_name)).getCurrentTextColor());
    }

    @Test
    public void twoQuickTapsWhileTheServiceBindsPlayTheLast() {
        song(1, "Rain", "Ann", 200000);
        song(2, "Wind", "Bob", 200000);
        RecyclerView rv = open();
        rv.getChildAt(0).performClick();
        rv.getChildAt(1).performClick();
        await("playing", MusicManager.INSTANCE::isPlaying);
        // The second of two quick taps wins, so position 1 plays.
        assertEquals(1, MusicManager.INSTANCE.getPosition());
    }

    @Test
    public void barPausesResumesSeeksAndTicksEverySecond() {
        // With a 100 s track, seek percent and elapsed seconds coincide: 10 s gives 10, and a seek
        // to 50 followed by 5 s gives 55, each within 1.
        song(1, "Rain", "Ann", 100000);
        playFirst();
        SeekBar seek = bar.findViewById(R.id.seek);
        ImageView play = bar.findViewById(R.id.iv_switch);
        idle(10);
        assertEquals(10, seek.getProgress(), 1);
        click(R.id.iv_switch);
        assertFalse(MusicManager.INSTANCE.isPlaying());
        assertFalse(play.isSelected());
        // While paused the progress stays at 10.
        idle(10);
        assertEquals(10, seek.getProgress(), 1);
        click(R.id.iv_switch);
        assertTrue(MusicManager.INSTANCE.isPlaying());
        assertTrue(play.isSelected());
        seek(seek, 50);
        idle(5);
        assertEquals(55, seek.getProgress(), 1);
    }

    @Test
    public void nextAndPreviousFollowThePlayMode() {
        song(1, "Rain", "Ann", 200000);
        song(2, "Wind", "Bob", 200000);
        song(3, "Snow", "Cid", 200000);
        playFirst();
        int[] inOrder = {R.id.iv_next, R.id.iv_previous, R.id.iv_previous, R.id.iv_next};
        // In list mode next and previous wrap around: 0 goes to 1, back to 0, previous from 0
        // wraps to 2, and next from 2 wraps to 0.
        int[] expected = {1, 0, 2, 0};
        for (int i = 0; i < inOrder.length; i++) {
            click(inOrder[i]);
            assertEquals(expected[i], MusicManager.INSTANCE.getPosition());
        }
        assertEquals("Rain", text(bar, R.id.tv_name));
        click(R.id.ll_bar);
        // One tap on the sheet's mode button turns list mode into random mode.
        View mode = ShadowDialog.getLatestDialog().findViewById(R.id.iv_play_mode);
        mode.performClick();
        Set<Integer> random = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            click(R.id.iv_next);
            random.add(MusicManager.INSTANCE.getPosition());
        }
        // Twelve nexts in random mode must land on more than one position.
        assertTrue(random.size() > 1);
        // A second tap gives the mode that follows random, in which next then previous returns to
        // the same position.
        mode.performClick();
        int now = MusicManager.INSTANCE.getPosition();
        click(R.id.iv_next);
        click(R.id.iv_previous);
        assertEquals(now, MusicManager.INSTANCE.getPosition());
        idle(1);
        // Playback continues after the mode changes and the skips.
        assertTrue(MusicManager.INSTANCE.isPlaying());
    }

    @Test
    public void sheetShowsTheTrackAndTimesInAHalfHourZoneSeeksAndCyclesTheMode() {
        // If the times were formatted as clock times, a zone with a half-hour offset would shift
        // the minutes in the mm:ss text.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        song(1, "Rain", "Ann", 200000);
        song(2, "Wind", "Bob", 200000);
        playFirst();
        idle(65);
        click(R.id.ll_bar);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Rain.mp3", ((TextView) sheet.findViewById(R.id.tv_music_name)).getText().toString());
        assertEquals("Ann", ((TextView) sheet.findViewById(R.id.tv_artist)).getText().toString());
        TextView progress = sheet.findViewById(R.id.tv_progress), duration = sheet.findViewById(R.id.tv_duration);
        // 65 s idled shows "01:05", and 200000 ms shows "03:20".
        assertEquals("01:05 03:20", progress.getText() + " " + duration.getText());
        idle(1);
        // One more second gives 65 or 66, both inside 65.5 ± 0.5.
        assertEquals(65.5, seconds(progress), 0.5);
        assertEquals("03:20", duration.getText().toString());
        // 75% of 200 s is 150 s, so one second later the text reads 150 or 151.
        seek(sheet.findViewById(R.id.seekBar), 75);
        idle(1);
        assertEquals(150.5, seconds(progress), 0.5);

        ImageView mode = sheet.findViewById(R.id.iv_play_mode);
        int[] images = {R.drawable.mode_random, R.drawable.mode_single, R.drawable.mode_list};
        for (int i = 0; i < images.length; i++) {
            mode.performClick();
            // Starting from mode 0, taps give modes 1, 2 and 0, with the matching drawables in
            // that order.
            assertEquals((i + 1) % 3, MusicManager.INSTANCE.getMode());
            assertEquals(images[i], shadowOf(mode.getDrawable()).getCreatedFromResId());
        }
        sheet.findViewById(R.id.iv_next).performClick();
        await("the next song", () -> ((TextView) sheet.findViewById(R.id.tv_music_name)).getText().toString().equals("Wind.mp3"));
        sheet.findViewById(R.id.iv_hide).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void lastTrackIsOfferedAfterARestart() {
        song(1, "Rain", "Ann", 200000);
        // The second song has id 7 but list position 1, which tells the saved id apart from the
        // position.
        song(7, "Wind", "Bob", 200000);
        RecyclerView rv = open();
        rv.getChildAt(1).performClick();
        await("playing", MusicManager.INSTANCE::isPlaying);
        click(R.id.iv_switch);
        // Pausing stores the playing song's media id, 7, not its position.
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getInt("lastMusic", 0));

        MusicManager.INSTANCE.clear(); // what the main screen does on exit; a new process lists the songs anew
        MusicManager.INSTANCE.setMusics(new ArrayList<>());
        open();
        await("the bar", () -> text(bar, R.id.tv_name).equals("Wind"));
        click(R.id.iv_switch);
        await("playing", MusicManager.INSTANCE::isPlaying);
        // After the restart, the saved id 7 is found again at position 1.
        assertEquals(1, MusicManager.INSTANCE.getPosition());
    }

    @Test
    public void lastTrackIsSavedWhenTheAppIsLeftWhilePlaying() {
        song(1, "Rain", "Ann", 200000);
        song(7, "Wind", "Bob", 200000);
        open().getChildAt(1).performClick();
        await("playing", MusicManager.INSTANCE::isPlaying);
        // The host is destroyed before stop, so the save must come from the stop path and not from
        // any screen.
        host.destroy(); // no screen listens any more
        MusicManager.INSTANCE.stop(); // the service, stopped on exit, reports "not playing"
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getInt("lastMusic", 0));
    }

    @Test
    public void nextAndPreviousInRandomModeWithNoSongsReportTheEmptyList() {
        List<Exception> errors = new ArrayList<>();
        MusicManager.INSTANCE.addOnErrorListener(errors::add);
        // Binds the service while it has no songs, so the later calls run against an empty list.
        MusicManager.INSTANCE.seekTo(50); // the sheet's seek bar binds the service, which has no songs
        idle(0);
        MusicManager.INSTANCE.changePlayMode();
        MusicManager.INSTANCE.playNext();
        MusicManager.INSTANCE.playPrevious();
        // In random mode with no songs, next and previous each report one error.
        assertEquals(2, errors.size());
    }
}
