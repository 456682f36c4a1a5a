package com.oe.luckysdk.utils;

import android.graphics.Color;

/**
 * Colour arithmetic as android.graphics.Color gives it: packed ARGB ints, hue in degrees, saturation and value in 0..1.
 */
public class ColorConverter {
    public static int alpha(int color) { return Color.alpha(color); }

    public static int red(int color) { return Color.red(color); }

    public static int green(int color) { return Color.green(color); }

    public static int blue(int color) { return Color.blue(color); }

    public static int argb(int alpha, int red, int green, int blue) { return Color.argb(alpha, red, green, blue); }

    public static void RGBToHSV(int red, int green, int blue, float[] hsv) { Color.RGBToHSV(red, green, blue, hsv); }

    public static int HSVToColor(int alpha, float[] hsv) { return Color.HSVToColor(alpha, hsv); }
}
