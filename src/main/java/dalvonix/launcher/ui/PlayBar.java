/*
 * Lays out the play button beside a column holding the server address and a progress line. show
 * and setBusy together decide whether Play is enabled. progress only updates the private Line
 * component, which paints the bar and the text itself.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import dalvonix.launcher.servers.ServerEntry;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;

/** Панель запуска под баннером: «Играть», адрес сервера и строка хода загрузки и запуска. */
final class PlayBar extends JPanel {
    final UiButton play = new UiButton("Играть", UiButton.Kind.PRIMARY);
    private final JLabel address = Text.small(" ");
    private final Line line = new Line();
    private ServerEntry entry;
    private boolean busy;

    PlayBar() {
        super(new BorderLayout(16, 0));
        setOpaque(false);
        play.setPreferredSize(new Dimension(180, 52));
        add(play, BorderLayout.WEST);
        Col info = new Col();
        info.setBorder(new EmptyBorder(4, 0, 0, 0));
        info.add(address, false).gap(8);
        info.add(line, true);
        add(info, BorderLayout.CENTER);
    }

    /** Play is enabled only while the entry is playable and nothing runs. */
    void show(ServerEntry value) {
        entry = value;
        address.setText(value.address().isEmpty() ? "Адрес появится перед открытием" : "Адрес: " + value.address());
        // Re-applies the stored busy flag so the enabled state is recomputed for the new entry.
        setBusy(busy);
    }

    void setBusy(boolean value) {
        busy = value;
        // Before the first show, entry is null and Play stays disabled.
        play.setEnabled(!busy && entry != null && entry.playable());
    }

    /** fraction below 0 hides the bar and leaves only the text. */
    void progress(String text, double fraction, Color tone) {
        line.text = text;
        line.fraction = fraction;
        line.tone = tone;
        // The Line's fields are written directly and only a repaint is requested; the Line reads
        // them during its next paint.
        line.repaint();
    }

    String text() {
        return line.text;
    }

    private static final class Line extends JComponent {
        String text = "";
        /**
         * Starts at -1, so no bar is drawn until progress sets a fraction.
         */
        double fraction = -1;
        Color tone = Theme.MUTED;

        @Override public Dimension getPreferredSize() { return new Dimension(200, 26); }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            int w = getWidth();
            if (fraction >= 0) {
                g.setColor(Theme.EDGE);
                g.fillRect(0, 0, w, 6);
                g.setColor(Theme.ACCENT);
                // Fractions above 1 are capped, so the fill never exceeds the width. For example,
                // 0.4 on a 300 px line fills 120 px.
                g.fillRect(0, 0, (int) Math.round(w * Math.min(1, fraction)), 6);
            }
            g.setFont(Theme.font(Font.PLAIN, 12.5f));
            g.setColor(tone);
            // The bar takes the top 6 px and the text baseline sits at 22 within the 26 px
            // preferred height. Long text is cut with an ellipsis to the component width.
            g.drawString(Theme.ellipsize(text, g.getFontMetrics(), w), 0, 22);
            g.dispose();
        }
    }
}
