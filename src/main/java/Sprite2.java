import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet that also draws text. Entry format, all big-endian:
 *   u16 N frame count; N x (u16 width, u16 height);
 *   if N > 0, a PNG with the frames side by side left to right, top-aligned (frame i starts at
 *   x = sum of the widths of frames 0..i-1). A PNG taller than the tallest frame holds more
 *   palettes stacked below: palette p starts at y = p * tallest. Missing palettes draw as 0.
 *   Optional, after the PNG (sheets animated by Sprite): u16 S sequence count; per sequence
 *   u16 K, then K x (u16 frame, u16 delay in update calls (0 holds), s16 dx, s16 dy).
 *   Without it, sequence s is frame s alone for one update, at dx = dy = 0.
 * Text is drawn with the system font: small plain when the tallest frame is under 9 pixels,
 * small bold otherwise. '\n' breaks lines.
 */
final class Sprite2
{
    /** Size of the text last measured or drawn; GameCanvas reads it under each of these names. */
    static int width, height, textWidth, textHeight, lineHeight;

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int TRANS_MIRROR = 2;
    private static final int[] TEXT_COLORS = {0xffffff, 0xffcc00, 0xff8000, 0x808080, 0x80c0ff, 0xffff00};

    /** Set before loading: also build a mirrored copy of every frame. */
    boolean flipped;
    int palette;
    private int lineSpacing;
    private Font font;
    private int count, tallest, palettes;
    private int[] frameX, frameW, frameH;
    private Image image;
    private Image[] frames, mirrors;
    private int[][] sequences;

    /** offset: where the entry starts in data. cacheAll: cut every frame into its own image now. */
    void load(byte[] data, int offset, boolean cacheAll)
    {
        count = u16(data, offset);
        frameX = new int[count];
        frameW = new int[count];
        frameH = new int[count];
        int p = offset + 2;
        int x = 0;
        tallest = 0;
        for (int i = 0; i < count; i++, p += 4)
        {
            frameX[i] = x;
            frameW[i] = u16(data, p);
            frameH[i] = u16(data, p + 2);
            x += frameW[i];
            if (frameH[i] > tallest)
                tallest = frameH[i];
        }
        font = Font.getFont(Font.FACE_SYSTEM, tallest < 9 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_SMALL);
        if (count == 0)
            return;
        // The PNG runs from its 8-byte signature through the IEND chunk (length, type, data, crc).
        int end = p + 8;
        boolean last = false;
        while (!last)
        {
            last = data[end + 4] == 'I' && data[end + 5] == 'E' && data[end + 6] == 'N' && data[end + 7] == 'D';
            end += 12 + ((u16(data, end) << 16) | u16(data, end + 2));
        }
        image = Image.createImage(data, p, end - p);
        palettes = Math.max(1, image.getHeight() / Math.max(1, tallest));
        if (end + 2 <= data.length)
        {
            sequences = new int[u16(data, end)][];
            end += 2;
            for (int s = 0; s < sequences.length; s++)
            {
                sequences[s] = new int[u16(data, end) * 4];
                end += 2;
                for (int j = 0; j < sequences[s].length; j++, end += 2)
                    sequences[s][j] = (j & 2) == 0 ? u16(data, end) : (short) u16(data, end);
            }
        }
        frames = new Image[palettes * count];
        if (cacheAll)
            for (int f = 0; f < count; f++)
                cacheFrame(f);
        if (flipped)
        {
            mirrors = new Image[palettes * count];
            for (int k = 0; k < mirrors.length; k++)
                mirrors[k] = Image.createImage(image, frameX[k % count], (k / count) * tallest,
                        frameW[k % count], frameH[k % count], TRANS_MIRROR);
        }
    }

    void load(byte[] data, int offset)
    {
        load(data, offset, false);
    }

    void loadFrames(byte[] data, int offset)
    {
        load(data, offset, true);
    }

    void loadImage(byte[] data, int offset)
    {
        load(data, offset, false);
    }

    /** Cuts frame f (every palette) into its own image, so drawing it needs no region copy. */
    void cacheFrame(int f)
    {
        for (int p = 0; p < palettes; p++)
            frames[p * count + f] = Image.createImage(image, frameX[f], p * tallest, frameW[f], frameH[f], 0);
    }

    int getWidth(int f)
    {
        return frameW[f];
    }

    int getHeight(int f)
    {
        return frameH[f];
    }

    /** Frame f in the given palette as 4444 ARGB shorts, row by row. */
    short[] getPixels(int f, int pal)
    {
        int w = frameW[f];
        int h = frameH[f];
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, frameX[f], (pal < palettes ? pal : 0) * tallest, w, h);
        short[] pixels = new short[w * h];
        for (int i = 0; i < pixels.length; i++)
        {
            int c = argb[i];
            pixels[i] = (short) (((c >>> 28) << 12) | (((c >> 20) & 15) << 8) | (((c >> 12) & 15) << 4) | ((c >> 4) & 15));
        }
        return pixels;
    }

    /** Palette of the next draws: the image band for frames, TEXT_COLORS[p] for text. */
    void setPalette(int p)
    {
        palette = p;
    }

    void setStyle(int p)
    {
        setPalette(p);
    }

    void setFrame(int p)
    {
        setPalette(p);
    }

    /** Extra pixels between lines of the next texts (1 for body paragraphs). */
    void setBold(int gap)
    {
        lineSpacing = gap;
    }

    void setUnderline(int gap)
    {
        lineSpacing = gap;
    }

    void setTextMode(int gap)
    {
        lineSpacing = gap;
    }

    void setAnchor(int gap)
    {
        lineSpacing = gap;
    }

    // Frames: anchor takes the Graphics bits (0 = top left); flags bit 0 mirrors; dx, dy move.

    void draw(Graphics g, int f, int x, int y, int anchor)
    {
        paintFrame(g, f, x, y, 0, anchor);
    }

    void draw(Graphics g, int f, int x, int y, int flags, int dx, int dy)
    {
        paintFrame(g, f, x + dx, y + dy, flags, 0);
    }

    void drawFrame(Graphics g, int f, int x, int y, int anchor)
    {
        paintFrame(g, f, x, y, 0, anchor);
    }

    void drawFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy)
    {
        paintFrame(g, f, x + dx, y + dy, flags, 0);
    }

    void drawImage(Graphics g, int f, int x, int y, int anchor)
    {
        paintFrame(g, f, x, y, 0, anchor);
    }

    void drawTile(Graphics g, int f, int x, int y, int anchor)
    {
        paintFrame(g, f, x, y, 0, anchor);
    }

    void drawRegion(Graphics g, int f, int x, int y, int flags, int dx, int dy)
    {
        paintFrame(g, f, x + dx, y + dy, flags, 0);
    }

    void drawPanel(Graphics g, int f, int x, int y, int flags, int dx, int dy)
    {
        paintFrame(g, f, x + dx, y + dy, flags, 0);
    }

    private void paintFrame(Graphics g, int f, int x, int y, int flags, int anchor)
    {
        int w = frameW[f];
        int h = frameH[f];
        if ((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= h >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        int band = palette < palettes ? palette : 0;
        int k = band * count + f;
        if ((flags & 1) != 0 && mirrors != null)
            g.drawImage(mirrors[k], x, y, TOP_LEFT);
        else if ((flags & 1) != 0)
            g.drawRegion(image, frameX[f], band * tallest, w, h, TRANS_MIRROR, x, y, TOP_LEFT);
        else if (frames[k] != null)
            g.drawImage(frames[k], x, y, TOP_LEFT);
        else
            g.drawRegion(image, frameX[f], band * tallest, w, h, 0, x, y, TOP_LEFT);
    }

    // Sequences, for Sprite through SoundChannel.

    int getFrameCount(int seq)
    {
        return sequences == null ? 1 : sequences[seq].length / 4;
    }

    int getFrameId(int seq, int i)
    {
        return sequenceValue(seq, i, 0);
    }

    int getFrameDelay(int seq, int i)
    {
        return sequenceValue(seq, i, 1);
    }

    /** Corners x1, y1, x2, y2 of frame i of seq placed at (x, y); mirroring keeps the box. */
    void getFrameBounds(int[] out, int seq, int i, int x, int y, int flags)
    {
        int f = getFrameId(seq, i);
        out[0] = x + sequenceValue(seq, i, 2);
        out[1] = y + sequenceValue(seq, i, 3);
        out[2] = out[0] + frameW[f];
        out[3] = out[1] + frameH[f];
    }

    void drawFrame(Graphics g, int seq, int i, int x, int y, int flags, int dx, int dy)
    {
        paintFrame(g, getFrameId(seq, i), x + sequenceValue(seq, i, 2) + dx, y + sequenceValue(seq, i, 3) + dy, flags, 0);
    }

    /** Field k (frame, delay, dx, dy) of step i of seq. */
    private int sequenceValue(int seq, int i, int k)
    {
        if (sequences == null)
            return k == 0 ? seq : k == 1 ? 1 : 0;
        return sequences[seq][i * 4 + k];
    }

    // Text: anchor takes the Graphics bits (0 = top left, 3 = centred both ways).

    void setText(String s)
    {
        measure(s);
    }

    int measure(String s)
    {
        int lines = 1;
        int w = 0;
        for (int start = 0, end; ; start = end + 1, lines++)
        {
            end = lineEnd(s, start);
            w = Math.max(w, font.stringWidth(s.substring(start, end)));
            if (end == s.length())
                break;
        }
        lineHeight = font.getHeight();
        width = textWidth = w;
        height = textHeight = lines * lineHeight + (lines - 1) * lineSpacing;
        return w;
    }

    void draw(Graphics g, String s, int x, int y, int anchor)
    {
        paintText(g, s, x, y, anchor);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        paintText(g, s, x, y, anchor);
    }

    void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        paintText(g, s, x, y, anchor);
    }

    void drawCentered(Graphics g, String s, int x, int y, int anchor)
    {
        paintText(g, s, x, y, anchor);
    }

    void drawTextBlock(Graphics g, String s, int x, int y, int anchor)
    {
        paintText(g, s, x, y, anchor);
    }

    void drawWrapped(Graphics g, String s, int x, int y, int anchor)
    {
        paintText(g, s, x, y, anchor);
    }

    private void paintText(Graphics g, String s, int x, int y, int anchor)
    {
        measure(s);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        g.setFont(font);
        g.setColor(TEXT_COLORS[palette]);
        for (int start = 0, end; ; start = end + 1, y += lineHeight + lineSpacing)
        {
            end = lineEnd(s, start);
            String line = s.substring(start, end);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0)
                lx -= font.stringWidth(line) >> 1;
            else if ((anchor & Graphics.RIGHT) != 0)
                lx -= font.stringWidth(line);
            g.drawString(line, lx, y, TOP_LEFT);
            if (end == s.length())
                break;
        }
    }

    private static int lineEnd(String s, int start)
    {
        int end = s.indexOf('\n', start);
        return end < 0 ? s.length() : end;
    }

    private static int u16(byte[] data, int p)
    {
        return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
    }
}
