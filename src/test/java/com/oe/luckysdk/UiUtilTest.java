package com.oe.luckysdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.oe.luckysdk.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UiUtilTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tintOfHueHalfPaintsCyan() {
        Bitmap white = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        new UiUtil.ImageRender().setTint(new Util.UIColor(0.5, 1, 1)).Rend(out, white);
        int p = out.getPixel(0, 0);
        assertTrue(Integer.toHexString(p), Color.red(p) < 30 && Color.green(p) > 220 && Color.blue(p) > 220);
    }

    @Test
    public void assetUrisNameTheAssetFolder() {
        assertEquals("file:///android_asset/a.mp3", UiUtil.AssertUri("a.mp3").toString());
        assertEquals("file:///android_asset/a.mp3", UiUtil.AssertURI("a.mp3").toString());
    }
}
