package com.nokia.mid.ui;

/**
 * Stand-in for the handset's DirectGraphics (com.nokia.mid.ui), which no package registry
 * serves. Only what the game uses: drawPixels of 4444 ARGB pixels with no manipulation.
 */
public interface DirectGraphics {

    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
