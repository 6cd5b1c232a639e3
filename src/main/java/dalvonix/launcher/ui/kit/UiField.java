/*
 * Creates text and password fields with the theme colours and a custom border that paints both the
 * dark frame and the placeholder. The border draws the placeholder on every paint while the
 * document is empty. It therefore needs no listener, and the placeholder disappears as soon as
 * text is typed.
 */
package dalvonix.launcher.ui.kit;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.AbstractBorder;

/** Поля ввода в стиле лаунчера. */
public final class UiField {
    private UiField() {}

    /** The placeholder shows while the field is empty. */
    public static JTextField text(String placeholder) {
        return style(new JTextField(), placeholder);
    }

    public static JPasswordField password(String placeholder) {
        return style(new JPasswordField(), placeholder);
    }

    private static <T extends JTextField> T style(T field, String placeholder) {
        field.setOpaque(true);
        field.setBackground(Theme.FIELD);
        field.setFont(Theme.font(Font.PLAIN, 14f));
        field.setForeground(Theme.TEXT);
        field.setDisabledTextColor(Theme.DIM);
        field.setCaretColor(Theme.ACCENT);
        field.setSelectionColor(Theme.alpha(Theme.ACCENT, 110));
        // The border draws the frame, and the placeholder over the empty field.
        field.setBorder(new AbstractBorder() {
            @Override
            public void paintBorder(Component c, Graphics gr, int x, int y, int w, int h) {
                Graphics2D g = Theme.smooth(gr);
                Theme.frame(g, x, y, w, h, 2, Theme.EDGE);
                // Checks the document length rather than getText, which works the same way for
                // password fields. The placeholder stays visible even while the field has focus.
                if (field.getDocument().getLength() == 0) {
                    g.setFont(field.getFont());
                    g.setColor(Theme.DIM);
                    g.drawString(placeholder, x + 12, y + (h - g.getFontMetrics().getHeight()) / 2
                            + g.getFontMetrics().getAscent());
                }
                g.dispose();
            }

            @Override
            public Insets getBorderInsets(Component c) {
                // The 12 px left inset matches the placeholder's x + 12, so typed text starts
                // where the placeholder was.
                return new Insets(8, 12, 8, 12);
            }
        });
        return field;
    }
}
