package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the handset's DirectUtils (com.nokia.mid.ui), which no package registry serves.
 * getDirectGraphics wraps a Graphics; drawPixels turns 4444 ARGB pixels into 8888 ARGB and draws
 * them as an RGB image (MicroEmulator's drawRGB copies pixels unblended and skips clip and
 * translation, so drawImage is used).
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        // Manipulation 0 (none) is the only value the game passes.
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_4444_ARGB || manipulation != 0) {
                throw new IllegalArgumentException();
            }
            int[] rgb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    // Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF. Without the
                    // transparency flag the alpha nibble is ignored and the pixel is opaque.
                    int a = transparency ? (p >> 12) & 0xF : 0xF;
                    rgb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16 | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
                }
            }
            g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
