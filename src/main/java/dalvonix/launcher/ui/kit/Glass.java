/*
 * A non-opaque panel that paints itself as a mostly opaque card inside the theme's dark frame.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Полупрозрачная карточка с рамкой. */
public class Glass extends JPanel {
    public Glass(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }

    public void pad(int top, int left, int bottom, int right) {
        setBorder(new EmptyBorder(top, left, bottom, right));
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Theme.smooth(g);
        // Alpha 226 of 255 lets a little of the parent show through. The fill also covers the
        // padding set by pad.
        Theme.panel(g2, 0, 0, getWidth(), getHeight(), Theme.alpha(Theme.CARD, 226));
        g2.dispose();
    }
}
