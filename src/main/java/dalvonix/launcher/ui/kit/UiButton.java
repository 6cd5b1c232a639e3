/*
 * A flat JButton that paints its own face for each Kind: PRIMARY as an accent block, GHOST as a
 * card-coloured block and LINK as bare accent text. Its size comes from the font metrics unless a
 * preferred size was set. Colours follow the button model's enabled, rollover and pressed states.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

/** Кнопка лаунчера: основная, «призрачная» или ссылка. */
public class UiButton extends JButton {
    public enum Kind { PRIMARY, GHOST, LINK }

    private final Kind kind;

    public UiButton(String text, Kind kind) {
        super(text);
        this.kind = kind;
        setFont(Theme.font(Font.BOLD, kind == Kind.PRIMARY ? 16f : 14f));
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public UiButton fontSize(float size) {
        setFont(getFont().deriveFont(size));
        // The preferred size depends on the font, so the layout is asked to recompute it.
        // Returning this allows chaining after the constructor.
        revalidate();
        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        // An explicit size, such as PlayBar's 180 by 52, wins over the font-based one.
        if (isPreferredSizeSet()) return super.getPreferredSize();
        FontMetrics fm = getFontMetrics(getFont());
        int padX = kind == Kind.LINK ? 4 : kind == Kind.PRIMARY ? 30 : 16;
        int h = kind == Kind.LINK ? fm.getHeight() + 4 : fm.getHeight() + (kind == Kind.PRIMARY ? 22 : 14);
        // A PRIMARY label 100 px wide at font height 20 gives 160 by 42; a LINK label of the same
        // width gives 108 by 24.
        return new Dimension(fm.stringWidth(getText()) + 2 * padX, h);
    }

    @Override
    protected void paintComponent(Graphics gr) {
        Graphics2D g = Theme.smooth(gr);
        int w = getWidth();
        int h = getHeight();
        boolean on = isEnabled();
        // Hover and pressed count only while the button is enabled, so a disabled button never
        // changes colour on rollover.
        boolean hover = on && getModel().isRollover();
        boolean down = on && getModel().isPressed();
        Color text;
        if (kind == Kind.PRIMARY) {
            Color fill = !on ? Theme.LINE : down ? Theme.mix(Theme.ACCENT, Theme.EDGE, 0.2f)
                    : hover ? Theme.mix(Theme.ACCENT, Color.WHITE, 0.15f) : Theme.ACCENT;
            Theme.panel(g, 0, 0, w, h, fill);
            // The lower edge is darker, like a pressed block.
            g.setColor(Theme.alpha(Theme.EDGE, 90));
            g.fillRect(2, h - 6, w - 4, 4);
            text = on ? Theme.EDGE : Theme.DIM;
        } else if (kind == Kind.GHOST) {
            Theme.panel(g, 0, 0, w, h, hover ? Theme.mix(Theme.CARD2, Theme.LINE, 0.5f) : Theme.CARD2);
            text = on ? Theme.TEXT : Theme.DIM;
        } else {
            text = !on ? Theme.DIM : hover ? Theme.mix(Theme.ACCENT, Color.WHITE, 0.3f) : Theme.ACCENT;
        }
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        // The label is cut to fit with 4 px spare on each side, or 2 px for LINK, which is drawn
        // left-aligned at x 2.
        String label = Theme.ellipsize(getText(), fm, Math.max(0, w - (kind == Kind.LINK ? 4 : 8)));
        g.setColor(text);
        int x = kind == Kind.LINK ? 2 : (w - fm.stringWidth(label)) / 2;
        // PRIMARY text is raised 2 px so it sits above the darker strip along the lower edge.
        g.drawString(label, x, (h - fm.getHeight()) / 2 + fm.getAscent() - (kind == Kind.PRIMARY ? 2 : 0));
        g.dispose();
    }
}
