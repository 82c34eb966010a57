/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the members the game calls are here, drawn through MIDP 2.0's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int ROTATE_180 = 180;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    private static int transform(int manipulation) {
        if (manipulation == FLIP_HORIZONTAL) {
            return Sprite.TRANS_MIRROR;
        }
        return manipulation == ROTATE_180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
    }

    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xffffff);
    }

    /**
     * Fills the polygon row by row (even-odd rule, sampled at each row's centre), blending the
     * colour's alpha over what is already drawn (an image with alpha is drawn, since the host's
     * drawRGB neither blends nor clips).
     */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argbColor) {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        int[] cross = new int[n];
        int[] span = new int[0];
        for (int y = top; y < bottom; y++) {
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int yi = ys[yOffset + i], yj = ys[yOffset + j];
                if ((yi <= y) != (yj <= y)) {
                    int xi = xs[xOffset + i], xj = xs[xOffset + j];
                    cross[count++] = xi + (int) ((long) (xj - xi) * (2 * (y - yi) + 1) / (2 * (yj - yi)));
                }
            }
            java.util.Arrays.sort(cross, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                int w = cross[k + 1] - cross[k];
                if (w > span.length) {
                    span = new int[w];
                    java.util.Arrays.fill(span, argbColor);
                }
                if (w > 0) {
                    g.drawImage(Image.createRGBImage(span, w, 1, true), cross[k], y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws ARGB 4444 pixels (format 4444), mirrored with FLIP_HORIZONTAL, inside the clip.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int c = ((p & 0xf000) << 12) | ((p & 0x0f00) << 8) | ((p & 0x00f0) << 4) | (p & 0x000f);
                c |= c << 4;
                if (!transparency) {
                    c |= 0xff000000;
                }
                int target = manipulation == FLIP_HORIZONTAL ? width - 1 - col : col;
                rgb[row * width + target] = c;
            }
        }
        g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
