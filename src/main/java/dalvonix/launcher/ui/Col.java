/*
 * A transparent panel whose custom layout stacks visible children top to bottom at their preferred
 * heights. Each child gets its preferred width capped at the inner width, unless add marked it
 * stretched, in which case it fills the full inner width; invisible children take no space. row is
 * a separate helper that lines components up horizontally with fixed struts between them.
 */
package dalvonix.launcher.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JPanel;

/** Колонка: элементы складываются сверху вниз, каждый своей предпочтительной высоты. */
final class Col extends JPanel {
    /**
     * Membership is by object identity; removeLayoutComponent drops entries so removed children
     * don't linger.
     */
    private final Set<Component> stretched = Collections.newSetFromMap(new IdentityHashMap<>());

    Col() {
        setOpaque(false);
        setLayout(new LayoutManager() {
            @Override public void addLayoutComponent(String name, Component c) { }
            @Override public void removeLayoutComponent(Component c) { stretched.remove(c); }

            @Override public Dimension preferredLayoutSize(Container parent) {
                Insets in = parent.getInsets();
                int w = 0;
                int h = 0;
                for (Component c : parent.getComponents()) {
                    if (!c.isVisible()) continue;
                    Dimension d = c.getPreferredSize();
                    w = Math.max(w, d.width);
                    h += d.height;
                }
                return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
            }

            // Minimum equals preferred, so a parent never squeezes the column below its natural
            // height.
            @Override public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

            @Override public void layoutContainer(Container parent) {
                Insets in = parent.getInsets();
                int width = parent.getWidth() - in.left - in.right;
                int y = in.top;
                for (Component c : parent.getComponents()) {
                    if (!c.isVisible()) continue;
                    Dimension d = c.getPreferredSize();
                    // With 280 px of inner width, a child preferring 400 px gets 280 and one
                    // preferring 120 keeps 120, both left-aligned.
                    c.setBounds(in.left, y, stretched.contains(c) ? width : Math.min(width, d.width), d.height);
                    y += d.height;
                }
            }
        });
    }

    /** stretch: the full width; otherwise the preferred width, aligned left. */
    Col add(Component c, boolean stretch) {
        add(c);
        if (stretch) stretched.add(c);
        return this;
    }

    Col gap(int px) {
        return add(Box.createVerticalStrut(px), false);
    }

    /** A row of components at their preferred sizes, gap pixels apart. */
    static JPanel row(int gap, Component... parts) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        row.setOpaque(false);
        for (int i = 0; i < parts.length; i++) {
            // Struts go only between parts, so three parts with gap 24 get two 24 px struts and no
            // outer padding.
            if (i > 0) row.add(Box.createHorizontalStrut(gap));
            row.add(parts[i]);
        }
        return row;
    }
}
