/*
 * Builds the settings page and binds each control to a shared Settings object: listeners write the
 * new value into it and call save at once, so there is no separate apply step. The left column
 * holds a memory slider capped by the machine's physical memory, plus window size fields that the
 * fullscreen toggle disables. The three buttons and the animations toggle get no listener here;
 * they are kept as package-visible fields so the code holding the view can attach one.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Settings;
import dalvonix.launcher.ui.kit.Glass;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;
import dalvonix.launcher.ui.kit.UiField;
import dalvonix.launcher.ui.kit.UiSlider;
import dalvonix.launcher.ui.kit.UiToggle;

final class SettingsView extends JPanel {
    final UiButton openFolder = new UiButton("Папка игры", UiButton.Kind.GHOST);
    final UiButton openLog = new UiButton("Журнал игры", UiButton.Kind.GHOST);
    final UiButton recheck = new UiButton("Перепроверить файлы", UiButton.Kind.GHOST);
    final UiToggle animations;

    SettingsView(LauncherConfig config, Settings st, Path gameDir) {
        super(new BorderLayout());
        setOpaque(false);
        setBorder(new EmptyBorder(14, 48, 16, 48));

        Glass card = new Glass(new GridLayout(1, 2, 44, 0));
        card.pad(26, 30, 24, 30);

        Col left = new Col();
        int physMb = totalMemoryMb();
        // «Потолок» ползунка — оперативная память минус полтора гига под систему, от 2 до 16 ГБ
        int maxMb = physMb > 0 ? Math.max(2048, Math.min(16384, ((physMb - 1536) / 512) * 512)) : 8192;

        JLabel ramVal = Text.pixel(gb(st.ramMb), 16f, Theme.ACCENT);
        UiSlider slider = new UiSlider(1024, maxMb, 512, st.ramMb).recommended(4096, 6144);
        slider.onChange(v -> {
            st.ramMb = v;
            ramVal.setText(gb(v));
            st.save();
        });
        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        head.add(Text.h2("Память для игры"), BorderLayout.WEST);
        head.add(ramVal, BorderLayout.EAST);
        left.add(head, true).gap(12);
        left.add(slider, true).gap(8);
        left.add(Text.small((physMb > 0 ? "В системе " + gb(physMb) + ". " : "")
                + "Для сборки рекомендуется 4–6 ГБ (зелёная зона)."), false).gap(26);

        // Размер окна
        left.add(Text.h2("Окно игры"), false).gap(12);
        JTextField wField = UiField.text("1280");
        JTextField hField = UiField.text("720");
        // Stored values replace the initial text before the document listener is registered
        // further down, so filling the fields does not trigger a save.
        wField.setText(String.valueOf(st.width));
        hField.setText(String.valueOf(st.height));
        Dimension fs = new Dimension(96, 40);
        wField.setPreferredSize(fs);
        hField.setPreferredSize(fs);
        JLabel x = Text.body("×");
        x.setBorder(new EmptyBorder(0, 10, 0, 10));
        left.add(Col.row(0, wField, x, hField), true).gap(14);

        UiToggle fullscreen = new UiToggle("Полноэкранный режим", "Размер окна тогда не используется", st.fullscreen);
        fullscreen.onChange(v -> {
            st.fullscreen = v;
            wField.setEnabled(!v);
            hField.setEnabled(!v);
            st.save();
        });
        // The toggle's listener covers later changes only; these lines give the fields the
        // starting state that matches the stored setting.
        wField.setEnabled(!st.fullscreen);
        hField.setEnabled(!st.fullscreen);
        left.add(fullscreen, true);

        DocumentListener resize = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { apply(); }
            @Override public void removeUpdate(DocumentEvent e) { apply(); }
            @Override public void changedUpdate(DocumentEvent e) { apply(); }
            // Runs on every keystroke in either field. Unparsable text keeps the stored value, and
            // values outside 640–7680 by 480–4320 are ignored, so typing 1920 passes through 1, 19
            // and 192, which leave st.width unchanged. Settings are saved on each call even when
            // nothing changed.
            void apply() {
                int w = parse(wField.getText(), st.width);
                int h = parse(hField.getText(), st.height);
                if (w >= 640 && w <= 7680) st.width = w;
                if (h >= 480 && h <= 4320) st.height = h;
                st.save();
            }
        };
        wField.getDocument().addDocumentListener(resize);
        hField.getDocument().addDocumentListener(resize);

        Col right = new Col();
        right.add(Text.h2("Запуск"), false).gap(12);
        UiToggle auto = new UiToggle("Сразу заходить на сервер", null, st.autoConnect);
        auto.onChange(v -> { st.autoConnect = v; st.save(); });
        // Checked maps to HIDE and unchecked to CLOSE; any stored value other than HIDE shows as
        // off.
        UiToggle hide = new UiToggle("Скрывать лаунчер во время игры",
                "Иначе лаунчер закроется после запуска", st.afterLaunch == Settings.AfterLaunch.HIDE);
        hide.onChange(v -> {
            st.afterLaunch = v ? Settings.AfterLaunch.HIDE : Settings.AfterLaunch.CLOSE;
            st.save();
        });
        animations = new UiToggle("Анимация фона", "Выключите на слабом компьютере", st.animations);
        right.add(auto, true).gap(8);
        right.add(hide, true).gap(8);
        right.add(animations, true).gap(22);

        right.add(Text.h2("Обслуживание"), false).gap(12);
        right.add(Col.row(10, openFolder, openLog), false).gap(10);
        right.add(recheck, false).gap(8);
        right.add(Text.small("Если игра не запускается — перепроверьте файлы."), false);

        card.add(left);
        card.add(right);
        add(card, BorderLayout.NORTH);

        JLabel info = Text.small("Лаунчер 2.6.0   ·   " + gameDir);
        info.setForeground(Theme.DIM);
        info.setBorder(new EmptyBorder(10, 6, 0, 0));
        add(info, BorderLayout.CENTER);
    }

    /**
     * Trims before parsing; empty text, non-digits or a number too large for int all return the
     * fallback.
     */
    private static int parse(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Whole gigabytes print without a fraction, e.g. 4096 gives 4; others get one decimal, e.g.
     * 6656 gives 6.5, using the default locale's separator.
     */
    static String gb(int mb) {
        return mb % 1024 == 0 ? (mb / 1024) + " ГБ" : String.format("%.1f ГБ", mb / 1024.0);
    }

    /**
     * Reads total physical memory through reflection on the com.sun.management bean interface,
     * since the standard one lacks that method; any failure returns -1, which callers treat as
     * unknown.
     */
    static int totalMemoryMb() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            long phys = (long) Class.forName("com.sun.management.OperatingSystemMXBean")
                    .getMethod("getTotalPhysicalMemorySize").invoke(os);
            return (int) (phys / (1024L * 1024L));
        } catch (Throwable e) {
            return -1;
        }
    }
}
