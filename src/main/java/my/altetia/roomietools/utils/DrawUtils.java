/*
 * Scales the red, green and blue channels of an ARGB colour by factor, keeping alpha; for example,
 * 0.5 turns 200 into 100.
 */
package my.altetia.roomietools.utils;

import android.graphics.Color;

public class DrawUtils {

    public static int alterColor(int color, float factor) {
        int a = (color & 0xFF000000) >> 24;
        int r = (int) (((color & 0x00FF0000) >> 16) * factor);
        int g = (int) (((color & 0x0000FF00) >> 8) * factor);
        int b = (int) ((color & 0x000000FF) * factor);

        return Color.argb(a, r, g, b);
    }
}
