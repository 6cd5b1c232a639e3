/*
 * Builds LauncherWindow.Shell on the Swing event thread and drives it with clicks and synthetic
 * mouse events. It covers sign-in, home status and news, saved settings, offline sign-in, the
 * self-update button and a full play-then-recheck run. The helpers run work through invokeAndWait
 * and search the component tree by predicate, and background results are polled with
 * StandIns.await. The tests share the data dir from LauncherConfig.load(), so files one test
 * writes there stay on disk for the next.
 */
package dalvonix.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Settings;
import dalvonix.launcher.StandIns;
import dalvonix.launcher.auth.Session;
import dalvonix.launcher.ui.kit.UiSlider;
import dalvonix.launcher.util.Hashing;

/** The window's content as the program joins it, headless. */
class ShellTest {
    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * Runs work on the event dispatch thread and blocks until it ends. Any Exception it throws is
     * captured and rethrown here unchanged, so callers see the original type rather than the
     * InvocationTargetException that invokeAndWait wraps it in.
     */
    private static <T> T edt(Callable<T> work) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return out.get();
    }

    /**
     * Searches the subtree depth-first and collects matches in visit order. A matching Container
     * is still descended into, so nested matches are returned too.
     */
    private static List<Component> find(Container root, Predicate<Component> match) {
        List<Component> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (match.test(c)) out.add(c);
            if (c instanceof Container) out.addAll(find((Container) c, match));
        }
        return out;
    }

    /**
     * True only if some JLabel below root shows exactly this text; extra words or spacing make it
     * false.
     */
    private static boolean label(Container root, String text) {
        return !find(root, c -> c instanceof JLabel && text.equals(((JLabel) c).getText())).isEmpty();
    }

    /**
     * Sends one MOUSE_CLICKED at (5,5) with click count 1 straight to the component's listeners,
     * with no press or release before it.
     */
    private static void click(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
    }

    @Test
    void startShowsSignInThenHomeWithStatusNewsAndTheAnimationToggle() throws Exception {
        // Removing settings.json makes the shell start from the settings it uses when the file is
        // absent. The asserts below take these to have animations on.
        Files.deleteIfExists(LauncherConfig.load().dataDir().resolve("settings.json"));
        LauncherWindow.Shell shell = edt(() -> new LauncherWindow.Shell(LauncherConfig.load()));
        assertTrue(shell.login.isVisible());
        assertFalse(shell.home.isVisible());
        // The player count comes from pings made in the background, so it is polled rather than
        // asserted at once.
        StandIns.await(() -> label(shell.home, "Сейчас играют: 49"));
        // News rows are matched by simple class name, so renaming NewsRow breaks this wait.
        StandIns.await(() -> find(shell.home, c -> c.getClass().getSimpleName().equals("NewsRow")).size() == 4);

        // signedIn is called directly with a Session built here, skipping the login request.
        edt(() -> { shell.signedIn(new Session("Steve", "u1", "t", false)); return null; });
        assertTrue(shell.home.isVisible());
        assertTrue(shell.animation.isRunning());
        // settingsNav switches to the settings view. Clicking the animations control there must
        // both stop the animation and save animations as false.
        edt(() -> { shell.settingsNav.doClick(); click(shell.settingsView.animations); return null; });
        StandIns.await(() -> !shell.animation.isRunning());
        assertFalse(Settings.load(LauncherConfig.load().dataDir()).animations);
        // The memory slider: a press at its left end takes the least memory, and it is saved.
        UiSlider slider = (UiSlider) find(shell.settingsView, c -> c instanceof UiSlider).get(0);
        edt(() -> {
            // A headless slider has no layout, so it is given a size before the press. x=0 is its
            // left end and y=13 the middle of its 26-pixel height.
            slider.setSize(300, 26);
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 13, 1, false));
            return null;
        });
        // The value is saved on the press alone, without a release or drag.
        assertEquals(1024, Settings.load(LauncherConfig.load().dataDir()).ramMb);
        edt(() -> { click(shell.settingsView.animations); return null; });
        // Unlike the stop above, the restart is asserted without await, so it must happen during
        // the click on the event thread.
        assertTrue(shell.animation.isRunning());
    }

    @Test
    void signInAsksTheCodeOnceAndSignOutReturnsToIt() throws Exception {
        LauncherWindow.Shell shell = edt(() -> new LauncherWindow.Shell(LauncherConfig.load()));
        LoginView login = shell.login;
        // With both fields empty, the error is set during the click itself, so it is read without
        // await.
        edt(() -> { login.submit.doClick(); return null; });
        assertEquals("Введите логин и пароль.", login.error.getText());
        // The answer to a wrong password arrives in the background, hence the await, and it brings
        // up no code field.
        edt(() -> { login.login.setText("steve"); login.password.setText("wrong"); login.submit.doClick(); return null; });
        StandIns.await(() -> "Неверный логин или пароль.".equals(login.error.getText()));
        assertFalse(login.code.isVisible());

        // The right password without a code brings up the code field and the prompt for it.
        edt(() -> { login.password.setText("creeper42"); login.submit.doClick(); return null; });
        StandIns.await(login.code::isVisible);
        assertEquals("Введите код из приложения.", login.error.getText());
        edt(() -> { login.code.setText("246810"); login.submit.doClick(); return null; });
        StandIns.await(() -> shell.session != null);
        assertTrue(shell.home.isVisible());
        // The label shows "Steve", the account's username, not the typed login "steve".
        assertEquals("Steve", shell.name.getText());

        // Logout clears the session and shows the login view before doClick returns.
        edt(() -> { shell.logout.doClick(); return null; });
        assertNull(shell.session);
        assertTrue(login.isVisible());
        // The test expects this second sign-in with the same account to need no code after logout.
        edt(() -> { login.password.setText("creeper42"); login.submit.doClick(); return null; });
        StandIns.await(() -> shell.session != null);
        assertFalse(login.code.isVisible());
    }

    @Test
    void offlineSignInWithANicknameHasNoWallet() throws Exception {
        // With no site address and a server that has a localLaunchJson, the shell asks only for a
        // nickname.
        LauncherConfig config = StandIns.config("{\"site\": \"\", \"servers\": [{\"id\": \"local\", \"localLaunchJson\": \"launch.json\"}]}");
        LauncherWindow.Shell shell = edt(() -> new LauncherWindow.Shell(config));
        edt(() -> { shell.login.submit.doClick(); return null; });
        assertEquals("Введите ник.", shell.login.error.getText());
        // name.doClick opens the profile view that is checked below.
        edt(() -> { shell.login.login.setText("Nick"); shell.login.submit.doClick(); shell.name.doClick(); return null; });
        assertTrue(shell.session.offline);
        // The offline UUID is the name-based (type 3) UUID of "OfflinePlayer:" plus the nick in
        // UTF-8, so the same nick always gives the same UUID.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Nick".getBytes(StandardCharsets.UTF_8)).toString(), shell.session.uuid);
        assertTrue(shell.profile.isVisible());
        assertTrue(label(shell.profile, "Баланс недоступен в этом режиме входа."));
    }

    @Test
    void fromTheExeTheUpdateIsDownloadedAndOffered() throws Exception {
        LauncherWindow.Shell shell = edt(() -> new LauncherWindow.Shell(LauncherConfig.load()));
        // The exe mark is needed for an update to be offered (SelfUpdateTest shows check returning
        // null without it). It is cleared in finally so later tests run without it.
        System.setProperty("dalvonix.exe", "DalvoNixLauncher.exe");
        try {
            shell.checkUpdate();
            // The button is enabled only once the download has finished, so the .sha256 sidecar
            // already exists when it is checked below.
            StandIns.await(() -> shell.update.isEnabled());
        } finally {
            System.clearProperty("dalvonix.exe");
        }
        assertEquals("Обновить лаунчер до 2.7.0", shell.update.getText());
        assertTrue(Files.isRegularFile(LauncherConfig.load().dataDir().resolve("launcher-updates/launcher-2.7.0.jar.sha256")));
    }

    @Test
    void playSyncsAndStartsTheGameWithTheSettingsThenRecheckRepairsAFile() throws Exception {
        LauncherConfig config = LauncherConfig.load();
        String home = System.getProperty("user.home");
        // user.home points at an empty temp directory while the game plays and is restored in
        // finally, so anything the launch writes under the home lands there.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        try {
            // The game directory is the server id "techno" under the data dir.
            playAndRecheck(config, config.dataDir().resolve("techno"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    private static void playAndRecheck(LauncherConfig config, Path dir) throws Exception {
        LauncherWindow.Shell shell = edt(() -> new LauncherWindow.Shell(config));
        edt(() -> {
            shell.signedIn(new Session("Steve", "u1", "t", false));
            // These settings are changed in memory only, yet the launch must use them, as the
            // -Xmx2048M and --width 1024 checks show.
            shell.settings.ramMb = 2048;
            shell.settings.width = 1024;
            shell.playBar.play.doClick();
            return null;
        });
        // The play bar text is polled until the game has exited; only then is its output complete
        // in logs/launcher-game.log.
        StandIns.await(() -> "Игра закрыта.".equals(shell.playBar.text()));
        String log = new String(Files.readAllBytes(dir.resolve("logs/launcher-game.log")), StandardCharsets.UTF_8);
        // The agent's line appears only if authlib-injector.jar was loaded as -javaagent and its
        // premain ran before main.
        assertTrue(log.contains("[agent] authlib-injector stand-in"), log);
        assertTrue(log.contains("-Xmx2048M"), log);
        // The test never sets the height, so 720 comes from the stored or default settings.
        assertTrue(log.contains("--width 1024 --height 720 --server localhost --port 25565"), log);

        Path jar = dir.resolve("libraries/game.jar");
        String sha = Hashing.sha256(jar);
        byte[] damaged = Files.readAllBytes(jar);
        // Flipping one bit keeps the size unchanged, so only a full hash check can find it.
        // Recheck must download exactly this one file again.
        damaged[10] ^= 1;
        Files.write(jar, damaged);
        edt(() -> { shell.settingsNav.doClick(); shell.settingsView.recheck.doClick(); return null; });
        // When the recheck ends, the button's text reports how many files it downloaded again.
        StandIns.await(() -> "Скачано заново: 1".equals(shell.settingsView.recheck.getText()));
        assertEquals(sha, Hashing.sha256(jar));
    }
}
