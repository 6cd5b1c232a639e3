/*
 * Starts the launcher: loads the configuration, lets a pending verified update take over, repairs
 * the Java runtime, then builds the window on the Swing event thread.
 */
package dalvonix.launcher;

import javax.swing.SwingUtilities;

import dalvonix.launcher.ui.LauncherWindow;
import dalvonix.launcher.update.RuntimeRepair;
import dalvonix.launcher.update.SelfUpdate;

/** Точка входа: конфигурация, переход на скачанное обновление, починка Java, окно. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        LauncherConfig config = LauncherConfig.load();
        // A newer verified download took over: this process ends here.
        if (SelfUpdate.handoff(config, args)) return;
        RuntimeRepair.run();
        SwingUtilities.invokeLater(() -> {
            LauncherWindow window = new LauncherWindow(config);
            window.setVisible(true);
            // Called only once the window is visible; the check itself runs in the background.
            window.checkUpdate();
        });
    }
}
