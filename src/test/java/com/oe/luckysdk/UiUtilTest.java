package com.oe.luckysdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.oe.luckysdk.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiUtilTest {
    /**
     * NATIVE graphics makes Robolectric draw real pixels, so getPixel reads what Rend wrote.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tintOfHueHalfPaintsCyan() {
        // A 1 by 1 white source tinted with UIColor(0.5, 1, 1) must come out near cyan: red under
        // 30, green and blue over 220. The failing pixel's hex is the assertion message.
        Bitmap white = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        new UiUtil.ImageRender().setTint(new Util.UIColor(0.5, 1, 1)).Rend(out, white);
        int p = out.getPixel(0, 0);
        assertTrue(Integer.toHexString(p), Color.red(p) < 30 && Color.green(p) > 220 && Color.blue(p) > 220);
    }

    @Test
    public void assetUrisNameTheAssetFolder() {
        assertEquals("file:///android_asset/a.mp3", UiUtil.AssetUri("a.mp3").toString());
        assertEquals("file:///android_asset/a.mp3", UiUtil.AssetURI("a.mp3").toString());
    }

    @Test
    public void audioPlaysAgainOnceTheLastSoundFinished() throws Exception {
        Uri uri = Uri.parse("file:///sdcard/b.mp3");
        // The shadow player is given each track as 100 ms long with no preparation delay, once for
        // the string path and once for the Uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("a.mp3"), new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        // Reading the private field lets the test check isPlaying on the same player that
        // PlayAudio uses.
        Field field = UiUtil.class.getDeclaredField("audioPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(null);
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
        UiUtil.PlayAudio("a.mp3");
        // Idling the main looper for 200 ms runs the 100 ms track to its end, so each later
        // PlayAudio call must restart a player whose last sound has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(player.isPlaying());
        UiUtil.PlayAudio(uri);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(player.isPlaying());
        UiUtil.PlayAudio("a.mp3");
        assertTrue(player.isPlaying());
    }
}
