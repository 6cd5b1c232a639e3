/*
 * Static factories for labels in the theme fonts and colours, plus a read-only wrapping text area;
 * each call builds a new component.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/** Готовые надписи в стиле лаунчера. */
public final class Text {
    private Text() {}

    private static JLabel label(String text, Font font, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        l.setForeground(color);
        return l;
    }

    public static JLabel body(String text) {
        return label(text, Theme.font(Font.PLAIN, 14f), Theme.TEXT);
    }

    public static JLabel small(String text) {
        return label(text, Theme.font(Font.PLAIN, 12f), Theme.MUTED);
    }

    public static JLabel h2(String text) {
        return label(text, Theme.font(Font.BOLD, 16f), Theme.TEXT);
    }

    public static JLabel eyebrow(String text) {
        // The text is uppercased before display and shown in the smaller bold font in the DIM
        // colour.
        return label(text.toUpperCase(), Theme.font(Font.BOLD, 11f), Theme.DIM);
    }

    public static JLabel pixel(String text, float size, Color color) {
        return label(text, Theme.pixel(size), color);
    }

    /** Text wrapped by words to the given width; the height follows the text. */
    public static JComponent wrap(String text, int width, float size, Color color) {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        // Neither editable nor focusable, so it behaves like a label and is skipped by Tab.
        area.setFocusable(false);
        area.setOpaque(false);
        area.setBorder(null);
        area.setFont(Theme.font(Font.PLAIN, size));
        area.setForeground(color);
        // Giving the area its width with a very tall height lets it compute the wrapped height for
        // that width. The preferred size is then fixed, so later text changes do not resize it.
        area.setSize(width, Short.MAX_VALUE);
        area.setPreferredSize(new Dimension(width, area.getPreferredSize().height));
        return area;
    }
}
