/*
 * A clickable on/off row with a bold title, an optional dim hint and a small switch at the right
 * edge. flip changes the value, starts the knob Anim toward 1 or 0 and notifies onChange at once.
 * Painting reads the animated k, so the switch colour and knob position glide while the value
 * itself has already changed.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;

/** Переключатель с заголовком и необязательной подсказкой; щелчок меняет значение. */
public final class UiToggle extends JComponent {
    private final String title;
    private final String hint;
    private final Anim knob = new Anim(this, 0.3f);
    private boolean value;
    private Consumer<Boolean> onChange;

    public UiToggle(String title, String hint, boolean value) {
        this.title = title;
        this.hint = hint;
        this.value = value;
        // Anim starts at 0, so a toggle created in the on state animates its knob from the off
        // position.
        knob.to(value ? 1f : 0f);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Disabled toggles ignore clicks, but flip itself has no such check.
                if (isEnabled()) flip();
            }
        });
    }

    public void onChange(Consumer<Boolean> listener) {
        onChange = listener;
    }

    void flip() {
        value = !value;
        knob.to(value ? 1f : 0f);
        if (onChange != null) onChange.accept(value);
    }

    @Override public Dimension getPreferredSize() { return new Dimension(300, hint == null ? 34 : 48); }

    @Override
    protected void paintComponent(Graphics gr) {
        Graphics2D g = Theme.smooth(gr);
        int w = getWidth();
        float k = knob.get();
        g.setFont(Theme.font(Font.BOLD, 14f));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Theme.TEXT);
        // Text is cut 70 px short of the width to leave room for the 44 px switch.
        g.drawString(Theme.ellipsize(title, fm, w - 70), 0, 6 + fm.getAscent());
        if (hint != null) {
            g.setFont(Theme.font(Font.PLAIN, 12f));
            g.setColor(Theme.DIM);
            g.drawString(Theme.ellipsize(hint, g.getFontMetrics(), w - 70), 0, 28 + g.getFontMetrics().getAscent());
        }
        int sw = 44, sh = 22, sx = w - sw - 2, sy = 4;
        Theme.panel(g, sx, sy, sw, sh, Theme.mix(Theme.FIELD, Theme.ACCENT, k));
        // The knob travels 22 px. At k 0 it sits 3 px in from the left edge; at k 1 its 16 px body
        // ends 3 px from the right edge.
        int kx = sx + 3 + Math.round(k * (sw - 6 - 16));
        g.setColor(Theme.mix(Theme.MUTED, Theme.TEXT, k));
        g.fillRect(kx, sy + 3, 16, sh - 6);
        g.dispose();
    }
}
