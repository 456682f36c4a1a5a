/*
 * Tests BallControl the way a user reaches it: a lamp is placed with Lamps.place, BallLights
 * connects to it, and the intent that the row tap starts builds the control under test. The lamp
 * and control fields are shared by every helper. The click, seek and drag helpers each end by
 * running the main looper so that posted work finishes before the asserts. The checks read the
 * lamp's state and last frame, view visibility and selection, started intents, toasts, and the
 * ball row in the SQLite file named order. Every test must call open first, because each view
 * helper reads control.
 */
package com.cyritia.cust.gardenlight.activity.ball;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.garden.About;
import com.cyritia.cust.gardenlight.entity.Music;
import com.cyritia.cust.gardenlight.manager.MusicManager;
import com.cyritia.cust.gardenlight.view.CustomViewPager;
import com.oe.luckysdk.utils.Hex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import lamp.Lamps;

import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ball control screen, its drawer and its Settings and Switch pages, on a lamp of the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BallControlTest {
    /**
     * One address used by the lamp, by the seeded SQLite row and by the saved-row lookup, so all
     * three refer to the same device.
     */
    private static final String ADDR = "AA:BB:CC:DD:EE:01";
    private Lamps.Lamp lamp;
    private BallControl control;

    /** One song on the phone, which the stand-in media player can play. */
    @Before
    public void song() {
        String path = "/sdcard/Music/song.mp3";
        // Registering media info for this path lets the shadow media player prepare the file, so
        // the music switches can reach the playing state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Adds the song to MusicManager's shared list, which gives the music switches something to
        // play.
        MusicManager.INSTANCE.getMusics().add(new Music(1, "Song", "Album", "Artist", "song.mp3", "audio/mpeg", path, 1000, 60000));
    }

    /** Finds the lamp on BallLights, taps it once connected and opens the BallControl that the tap starts. */
    private void open() {
        lamp = Lamps.place(ADDR, "MagicBall");
        BallLights list = Robolectric.buildActivity(BallLights.class).setup().get();
        // Waits until the lamp reports notifying, which means BallLights has connected. A tap on a
        // row that is not yet connected only toasts Connecting… (see BallLightsTest).
        await("connected", () -> lamp.notifying);
        // Runs the looper so row 0 is bound, since findViewHolderForAdapterPosition returns null
        // for a row that is not laid out.
        idle();
        ((RecyclerView) list.findViewById(R.id.rv_ball_lights)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Built from the started intent, so BallControl receives the index extra that the list put
        // there.
        control = Robolectric.buildActivity(BallControl.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
    }

    private static void idle() {
        // Runs every pending task on the main looper, so UI work posted by a click has landed
        // before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return control.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Moves a seek bar as a finger would, to the end of the move. */
    private void seek(int id, int progress) {
        SeekBar bar = view(id);
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch. Calling the listener directly
        // reproduces a finger lifting off the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private View colour(int i) {
        // The swatch must be bound, which is why the colour loop runs the looper after each click.
        return ((RecyclerView) view(R.id.rv_color)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Drags the Switch page's knob from its centre to (x, y), given as parts of the knob area's size. */
    private void drag(float x, float y) {
        View ssf = view(R.id.ssf);
        // x and y are fractions of the area. For example, drag(1, 0.5f) on a 200x100 area goes
        // from (100, 50) to (200, 50), the right edge at mid-height.
        float w = ssf.getWidth(), h = ssf.getHeight();
        long t = SystemClock.uptimeMillis();
        // The three events share one timestamp and arrive in down, move, up order, the full
        // gesture the knob's touch handling sees.
        ssf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
        ssf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x * w, y * h, 0));
        ssf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x * w, y * h, 0));
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void opensOnSettingsWithTabsOverAPagerThatDoesNotSwipe() {
        open();
        assertEquals("MagicBall", text(R.id.tv_title));
        // The frame sent on opening is compared as hex against fixed bytes.
        assertEquals("0001000608800101010101ff04", Hex.encodeHexStr(lamp.frame));
        CustomViewPager pager = view(R.id.vp_content);
        // Settings is page 1. The next clicks show Switch is page 2 and local music is page 0.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(view(R.id.tv_settings).isSelected());
        click(R.id.ll_switch);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(view(R.id.tv_switch).isSelected());
        assertFalse(view(R.id.tv_settings).isSelected());
        click(R.id.ll_local_music);
        assertEquals(0, pager.getCurrentItem());
        // Returning false from onTouchEvent for a down event is how the test shows the pager
        // ignores swipes.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void drawerKeepsLightAndMusicSwitchesInStepAndOpensItsRows() {
        open();
        DrawerLayout drawer = view(R.id.drawer);
        click(R.id.iv_more);
        for (int frame = 0; frame < 60; frame++) { // Robolectric draws no frames: step the slide as they would
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        CompoundButton light = view(R.id.switch_light);
        // The light switch starts checked because the lamp is on. One tap turns the lamp off
        // synchronously, so no await is needed, unlike music, which starts asynchronously.
        assertTrue(light.isChecked());
        light.performClick();
        assertFalse(lamp.on());
        CompoundButton music = view(R.id.switch_music);
        music.performClick();
        await("music", MusicManager.INSTANCE::isPlaying);

        click(R.id.ll_update);
        assertEquals("Already the latest version", ShadowToast.getTextOfLatestToast());
        click(R.id.ll_about);
        assertEquals(About.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
        int[] rows = {R.id.ll_question, R.id.ll_instruction, R.id.ll_feedback, R.id.ll_new};
        String[] pages = {"question/question", "deal/index", "ideas/index", "dipper/NewPro/NewPro_queryNewPro.action"};
        // rows and pages are parallel arrays. Each row click must start an ACTION_VIEW intent
        // whose data is the fixed base address plus the page at the same index.
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            Intent web = shadowOf(control).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals("http://wx.garden.example/" + pages[i], web.getDataString());
        }
    }

    @Test
    public void settingsModesSeeksAndColoursEachSendAFrameAndAreSaved() {
        open();
        assertEquals(View.VISIBLE, view(R.id.ll_self).getVisibility());
        // Each mode click sends a mode to the lamp and also swaps the visible settings block:
        // voice mode shows ll_voice and hides ll_self.
        click(R.id.ll_voice_control);
        assertEquals(2, lamp.mode());
        assertEquals(View.VISIBLE, view(R.id.ll_voice).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_self).getVisibility());
        seek(R.id.seek_voice, 40);
        assertEquals(40, lamp.sensitivity());
        click(R.id.ll_self_rotate);
        assertEquals(1, lamp.mode());
        seek(R.id.seek_self, 70);
        assertEquals(70, lamp.speed());
        seek(R.id.seek_brt, 128);
        assertEquals(128, lamp.brightness());
        click(R.id.ll_manual_mode);
        assertEquals(3, lamp.mode());
        assertEquals(View.VISIBLE, view(R.id.rv_color).getVisibility());
        // Swatch i sets lamp colour i + 1, so colours count from 1 while list positions count from
        // 0. For example, swatch 14 is colour 15.
        for (int i = 0; i < 15; i++) {
            colour(i).performClick();
            idle();
            assertEquals(i + 1, lamp.colour());
        }
        // The selection mark follows the last click: position 14 shows it and position 0 no longer
        // does.
        assertEquals(View.VISIBLE, colour(14).findViewById(R.id.iv_select).getVisibility());
        assertEquals(View.GONE, colour(0).findViewById(R.id.iv_select).getVisibility());
        // The row is written after the UI updates, so it is awaited. The hex text is compared
        // exactly.
        await("the saved row", () -> "010346280f80".equals(BallLightsTest.saved(ADDR)));
    }

    @Test
    public void lampFoundAgainGetsItsSavedSettingsBack() {
        // Seeds the ball table before open, creating it if absent, so the screen finds a saved row
        // for this address when it connects. The replace statement overwrites any earlier row with
        // the same primary key.
        File db = new File(RuntimeEnvironment.getApplication().getDir("SQLite", 0), "order");
        try (SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            sql.execSQL("create table if not exists ball(addr text not null primary key, datas text not null)");
            sql.execSQL("replace into ball values(?,?)", new Object[]{ADDR, "000332140c80"});
        }
        open();
        // After connecting, the lamp reports the seeded values. The controls match them: manual
        // checked, swatch 11 (colour 12) marked, and the three seek bars set.
        assertTrue(lamp.on());
        assertEquals(3, lamp.mode());
        assertEquals(50, lamp.speed());
        assertEquals(20, lamp.sensitivity());
        assertEquals(12, lamp.colour());
        assertEquals(128, lamp.brightness());
        assertTrue(((CompoundButton) view(R.id.rb_manual)).isChecked());
        assertEquals(View.VISIBLE, colour(11).findViewById(R.id.iv_select).getVisibility());
        assertEquals(50, ((SeekBar) view(R.id.seek_self)).getProgress());
        assertEquals(20, ((SeekBar) view(R.id.seek_voice)).getProgress());
        assertEquals(128, ((SeekBar) view(R.id.seek_brt)).getProgress());
    }

    @Test
    public void funSwitchLeftRightUpAndDown() {
        open();
        click(R.id.ll_switch);
        CompoundButton light = view(R.id.switch_light), music = view(R.id.switch_music);
        // A drag right at mid-height turns the lamp off, and the drawer's light switch follows.
        drag(1, 0.5f);
        assertFalse(lamp.on());
        await("the drawer's light switch", () -> !light.isChecked());
        // A drag left turns the light on and also starts music, so both drawer switches are
        // awaited.
        drag(0, 0.5f);
        assertTrue(lamp.on());
        await("music and the drawer's switches", () -> MusicManager.INSTANCE.isPlaying() && music.isChecked() && light.isChecked());
        assertEquals("Light off", text(R.id.tv_light));
        assertTrue(view(R.id.tv_open).isSelected());
        drag(1, 0.5f);
        assertFalse(lamp.on());
        await("pause", () -> !MusicManager.INSTANCE.isPlaying());
        assertEquals("Play music", text(R.id.tv_music));
        // Vertical drags change music without touching the light: up (y 0) starts music while the
        // light stays off, and down (y 1) turns the light on while music keeps playing.
        drag(0.5f, 0);
        await("music", MusicManager.INSTANCE::isPlaying);
        assertFalse(lamp.on());
        assertEquals("Stop music", text(R.id.tv_music));
        drag(0.5f, 1);
        assertTrue(lamp.on());
        assertTrue(MusicManager.INSTANCE.isPlaying());
        assertEquals("Light off", text(R.id.tv_light));
        assertTrue(view(R.id.tv_light).isSelected());
    }
}
