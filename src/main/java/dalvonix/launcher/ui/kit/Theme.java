/*
 * Holds the launcher palette as shared constants plus static helpers used by every custom
 * component's paint code. smooth hands out an antialiased copy of a Graphics. panel and frame draw
 * a filled box with a solid border. mix and alpha derive colours, and ellipsize fits text to a
 * width.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** Тёмная палитра, шрифты и общие приёмы рисования. */
public final class Theme {
    private Theme() {}

    public static final Color BG = new Color(0x0E1014);
    public static final Color BG2 = new Color(0x15181E);
    public static final Color CARD = new Color(0x1B1F27);
    public static final Color CARD2 = new Color(0x232833);
    public static final Color FIELD = new Color(0x12151B);
    public static final Color EDGE = new Color(0x07080A);
    public static final Color LINE = new Color(0x363D4A);
    public static final Color TEXT = new Color(0xECEFF4);
    public static final Color MUTED = new Color(0xA3ABB9);
    public static final Color DIM = new Color(0x6B7383);
    public static final Color ACCENT = new Color(0x5FD068);
    public static final Color AQUA = new Color(0x4FC3D9);
    public static final Color GOLD = new Color(0xF2C14E);
    public static final Color MAGIC = new Color(0xB68CF2);
    public static final Color OK = new Color(0x5FD068);
    public static final Color WARN = new Color(0xF2A33A);
    public static final Color DANGER = new Color(0xE5533D);

    /** A new antialiased copy; the caller disposes it. */
    public static Graphics2D smooth(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g2;
    }

    /** Pixel text is drawn without antialiasing. */
    public static void crisp(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public static Font font(int style, float size) {
        // The font is created at size 12 and resized with deriveFont(float), which allows
        // fractional sizes such as 12.5.
        return new Font(Font.SANS_SERIF, style, 12).deriveFont(size);
    }

    /** No pixel font file ships; a bold monospaced logical font stands in. */
    public static Font pixel(float size) {
        return new Font(Font.MONOSPACED, Font.BOLD, 12).deriveFont(size);
    }

    public static Color mix(Color a, Color b, float t) {
        // t is clamped to 0..1, so out-of-range values give one of the end colours. For example,
        // mixing ACCENT with white at 0.15 takes red from 95 to 95 + 160 × 0.15 = 119.
        float k = Math.max(0f, Math.min(1f, t));
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * k),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * k),
                Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * k));
    }

    public static Color alpha(Color c, int alpha) {
        // Alpha is clamped to 0..255, so out-of-range values never reach the Color constructor.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /** A filled box inside the 2 px EDGE frame. */
    public static void panel(Graphics2D g, int x, int y, int w, int h, Color fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        // The frame is drawn inside the w by h box, over the outer 2 px of the fill.
        frame(g, x, y, w, h, 2, EDGE);
    }

    public static void frame(Graphics2D g, int x, int y, int w, int h, int t, Color color) {
        g.setColor(color);
        // Four strips of thickness t run along the inside edges of the box; each corner square is
        // covered by two of them.
        g.fillRect(x, y, w, t);
        g.fillRect(x, y + h - t, w, t);
        g.fillRect(x, y, t, h);
        g.fillRect(x + w - t, y, t, h);
    }

    /** Cuts the text with "…" to fit the width. */
    public static String ellipsize(String text, FontMetrics fm, int width) {
        if (fm.stringWidth(text) <= width) return text;
        int end = text.length();
        while (end > 0 && fm.stringWidth(text.substring(0, end) + "…") > width) end--;
        return text.substring(0, end) + "…";
    }
}
