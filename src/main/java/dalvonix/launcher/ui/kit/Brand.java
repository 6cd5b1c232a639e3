/*
 * Paints a flat mark from filled rectangles in theme colours, scaled by a single size parameter.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Graphics2D;

/** Знак бренда. Рисунка знака в сборке нет: вместо него простая пиксельная фигура того же размера. */
public final class Brand {
    private Brand() {}

    /** Draws the mark size * 360 / 256 wide and size high, from (x, y). */
    public static void paintMark(Graphics2D g, float x, float y, float size) {
        float w = size * 360f / 256f;
        float u = size / 8f;
        g.setColor(Theme.EDGE);
        g.fillRect(Math.round(x), Math.round(y + u), Math.round(w), Math.round(size - 2 * u));
        g.setColor(Theme.ACCENT);
        g.fillRect(Math.round(x + u), Math.round(y + 2 * u), Math.round(w * 0.45f), Math.round(size - 4 * u));
        g.setColor(Theme.AQUA);
        g.fillRect(Math.round(x + w * 0.55f), Math.round(y + 2 * u), Math.round(w * 0.45f - u), Math.round(size - 4 * u));
        g.setColor(Theme.EDGE);
        g.fillRect(Math.round(x + 2 * u), Math.round(y + 3 * u), Math.round(u), Math.round(u));
    }
}
