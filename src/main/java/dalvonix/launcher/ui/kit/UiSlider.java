/*
 * A custom slider that holds an int value within min..max on a fixed step. Mouse presses and drags
 * turn the x position into a raw value with at, and the arrow keys add or subtract one step. Every
 * change goes through set, which snaps the value and notifies onChange only on a real change.
 * Painting maps values back to pixels with xOf and draws the track, the optional recommended zone,
 * the filled part and the thumb.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

/** Ползунок с шагом и «зелёной зоной» рекомендуемых значений; мышь и стрелки двигают его по шагам. */
public final class UiSlider extends JComponent {
    private static final int PAD = 10;
    private final int min;
    private final int max;
    private final int step;
    private int value;
    /**
     * -1 marks that there is no recommended zone; recommended sets both ends.
     */
    private int zoneFrom = -1;
    private int zoneTo = -1;
    private IntConsumer onChange;

    public UiSlider(int min, int max, int step, int value) {
        this.min = min;
        this.max = max;
        this.step = step;
        // The initial value is snapped too but triggers no notification, since no listener exists
        // yet.
        this.value = snap(value);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        MouseAdapter mouse = new MouseAdapter() {
            // Pressing also takes focus, so the arrow keys work afterwards.
            @Override public void mousePressed(MouseEvent e) { requestFocusInWindow(); set(at(e.getX())); }
            @Override public void mouseDragged(MouseEvent e) { set(at(e.getX())); }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_DOWN) set(UiSlider.this.value - step);
                if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_UP) set(UiSlider.this.value + step);
            }
        });
    }

    public UiSlider recommended(int from, int to) {
        zoneFrom = from;
        zoneTo = to;
        repaint();
        return this;
    }

    public void onChange(IntConsumer listener) {
        onChange = listener;
    }

    /** Clamped to the range and snapped to the step; listeners hear only real changes. */
    void set(int v) {
        int snapped = snap(v);
        if (snapped == value) return;
        value = snapped;
        repaint();
        if (onChange != null) onChange.accept(value);
    }

    private int snap(int v) {
        int clamped = Math.max(min, Math.min(max, v));
        // Rounds to the nearest step counted from min, then caps at max in case rounding went past
        // it. With min 0, max 10 and step 4, an input of 10 is 2.5 steps, rounds to 3, becomes 12
        // and is capped to 10.
        int snapped = min + Math.round((clamped - min) / (float) step) * step;
        return Math.min(max, snapped);
    }

    private int at(int x) {
        int track = Math.max(1, getWidth() - 2 * PAD);
        // Not clamped here; set clamps through snap. With min 1024, max 8192 and width 320, x 160
        // maps to 1024 + 150/300 × 7168 = 4608.
        return min + Math.round((x - PAD) / (float) track * (max - min));
    }

    private int xOf(int v) {
        // The divisor is at least 1, so a range where min equals max does not divide by zero.
        return PAD + Math.round((v - min) / (float) Math.max(1, max - min) * (getWidth() - 2 * PAD));
    }

    @Override public Dimension getPreferredSize() { return new Dimension(300, 26); }

    @Override
    protected void paintComponent(Graphics gr) {
        Graphics2D g = Theme.smooth(gr);
        int y = getHeight() / 2 - 3;
        int end = getWidth() - PAD;
        g.setColor(Theme.EDGE);
        g.fillRect(PAD - 2, y - 2, end - PAD + 4, 10);
        g.setColor(Theme.FIELD);
        g.fillRect(PAD, y, end - PAD, 6);
        if (zoneFrom >= 0) {
            int a = xOf(Math.max(min, zoneFrom));
            int b = xOf(Math.min(max, zoneTo));
            g.setColor(Theme.alpha(Theme.OK, 90));
            g.fillRect(a, y, Math.max(0, b - a), 6);
        }
        int x = xOf(value);
        g.setColor(Theme.ACCENT);
        g.fillRect(PAD, y, x - PAD, 6);
        // The 14 by 20 thumb is centred on the value's x and tinted toward ACCENT while focused.
        Theme.panel(g, x - 7, getHeight() / 2 - 10, 14, 20, isFocusOwner() ? Theme.mix(Theme.TEXT, Theme.ACCENT, 0.4f) : Theme.TEXT);
        g.dispose();
    }
}
