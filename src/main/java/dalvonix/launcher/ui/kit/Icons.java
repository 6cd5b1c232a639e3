/*
 * Draws small line icons on a copy of the caller's Graphics2D, so the stroke change never leaks
 * back to the caller.
 */
package dalvonix.launcher.ui.kit;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/** Мелкие значки. */
public final class Icons {
    private Icons() {}

    /** «Открывается вне лаунчера»: рамка и стрелка вверх-вправо, с центром в (cx, cy). */
    public static void external(Graphics2D g, float cx, float cy, float size) {
        Graphics2D g2 = (Graphics2D) g.create();
        float h = size / 2f;
        // The stroke scales with size but is never thinner than 1.5 px.
        g2.setStroke(new BasicStroke(Math.max(1.5f, size / 6f)));
        Path2D box = new Path2D.Float();
        // The box starts at the top middle and ends at the middle of the right side, leaving the
        // top-right quarter open for the arrow drawn next.
        box.moveTo(cx, cy - h);
        box.lineTo(cx - h, cy - h);
        box.lineTo(cx - h, cy + h);
        box.lineTo(cx + h, cy + h);
        box.lineTo(cx + h, cy);
        g2.draw(box);
        g2.draw(new Line2D.Float(cx - h / 3f, cy + h / 3f, cx + h, cy - h));
        g2.draw(new Line2D.Float(cx + h / 3f, cy - h, cx + h, cy - h));
        g2.draw(new Line2D.Float(cx + h, cy - h, cx + h, cy - h / 3f));
        g2.dispose();
    }
}
