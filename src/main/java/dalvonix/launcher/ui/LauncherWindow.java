/*
 * Builds the main window and everything in it. Shell, a layered pane, owns the pages (login, home,
 * settings), the top bar and the profile popup, and holds the current session and selected server
 * that play, recheck and openSettings read. Slow work such as pinging servers, fetching news and
 * avatars, syncing game files, launching the game and downloading updates runs on daemon threads
 * from background, and every result is handed back to the Swing event thread with invokeLater
 * before touching components. The frame itself only installs Shell as its content pane and
 * forwards checkUpdate.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Settings;
import dalvonix.launcher.auth.AuthClient;
import dalvonix.launcher.auth.DeviceKeys;
import dalvonix.launcher.auth.Session;
import dalvonix.launcher.auth.WalletClient;
import dalvonix.launcher.game.GameLauncher;
import dalvonix.launcher.servers.ServerEntry;
import dalvonix.launcher.servers.ServerList;
import dalvonix.launcher.status.NewsClient;
import dalvonix.launcher.status.ServerPinger;
import dalvonix.launcher.ui.kit.Brand;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;
import dalvonix.launcher.update.Manifest;
import dalvonix.launcher.update.SelfUpdate;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Log;

/** Окно лаунчера. Всё содержимое — в {@link Shell}, который работает и без экрана (в тестах). */
public final class LauncherWindow extends JFrame {
    private final Shell shell;

    public LauncherWindow(LauncherConfig config) {
        super("DalvoNix");
        shell = new Shell(config);
        setContentPane(shell);
        // Closing the frame exits the JVM, which also ends any background threads still running.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1100, 720));
        setSize(1200, 780);
        setLocationRelativeTo(null);
    }

    /** Самообновление (только при запуске из exe), в фоне. */
    public void checkUpdate() {
        shell.checkUpdate();
    }

    /** Фон, верхняя панель, страницы (вход, главная, настройки) и панель профиля поверх них. */
    static final class Shell extends JLayeredPane {
        private final LauncherConfig config;
        final Settings settings;
        private final Path sessionFile;
        /**
         * Fires every 40 ms, about 25 times a second, only to repaint the drifting background; it
         * runs while settings.animations is on.
         */
        final Timer animation = new Timer(40, e -> repaint());
        /**
         * Time origin for the background motion, so positions depend on elapsed time rather than
         * frame count.
         */
        private final long born = System.currentTimeMillis();
        private final JPanel content = new JPanel(new BorderLayout());
        private final CardLayout pages = new CardLayout();
        private final JPanel pageHost = new JPanel(pages);
        final PlayBar playBar = new PlayBar();
        final HomeView home;
        final LoginView login;
        final ProfilePanel profile;
        final UiButton homeNav = new UiButton("Главная", UiButton.Kind.LINK).fontSize(15f);
        final UiButton settingsNav = new UiButton("Настройки", UiButton.Kind.LINK).fontSize(15f);
        final UiButton name = new UiButton("", UiButton.Kind.GHOST).fontSize(13.5f);
        final UiButton logout = new UiButton("Выйти", UiButton.Kind.LINK).fontSize(13.5f);
        final UiButton update = new UiButton("", UiButton.Kind.PRIMARY).fontSize(13f);
        SettingsView settingsView;
        /**
         * Null while signed out; read by play and the profile token supplier, and replaced by
         * signedIn.
         */
        Session session;
        private ServerEntry selected;
        /**
         * Set on the event thread once an update jar is downloaded; the update button is enabled
         * only after that, so restartIntoUpdate sees a non-null path.
         */
        private Path updateJar;

        Shell(LauncherConfig config) {
            this.config = config;
            settings = Settings.load(config.dataDir());
            sessionFile = config.dataDir().resolve("session.json");
            DeviceKeys deviceKeys = new DeviceKeys(config.dataDir().resolve("devices.json"));
            List<ServerEntry> servers = ServerList.from(config);
            // The first configured server is selected at start, so the configuration must yield at
            // least one valid entry.
            selected = servers.get(0);
            setOpaque(true);

            home = new HomeView(servers, selected, playBar);
            home.onSelect(this::select);
            home.onOpenUrl(Shell::browse);
            playBar.show(selected);
            playBar.play.addActionListener(e -> play());
            // Without a site URL the login view gets no AuthClient.
            login = new LoginView(config.siteUrl.isEmpty() ? null : new AuthClient(config.siteUrl, deviceKeys), s -> {
                // Only a fresh online sign-in is kept, and only where it can be stored protected.
                if (!s.offline && Session.canRemember()) s.save(sessionFile);
                signedIn(s);
            });

            pageHost.setOpaque(false);
            pageHost.add(login, "login");
            pageHost.add(home, "home");
            content.setOpaque(false);
            content.add(topBar(), BorderLayout.NORTH);
            content.add(pageHost, BorderLayout.CENTER);
            add(content, JLayeredPane.DEFAULT_LAYER);

            profile = new ProfilePanel(new WalletClient(config.siteUrl, config.dataDir()),
                    () -> session == null || session.offline ? null : session.accessToken);
            profile.cabinet.addActionListener(e -> browse(config.siteUrl + "/cabinet"));
            profile.setVisible(false);
            // The popup layer draws the profile over the pages in the default layer.
            add(profile, JLayeredPane.POPUP_LAYER);

            if (settings.animations) animation.start();
            // A remembered session signs in straight away; otherwise the login page is shown.
            Session saved = Session.load(sessionFile);
            if (saved != null) signedIn(saved); else signedOut();
            // Each server with a host is pinged on its own thread; ping never returns null, so
            // home.setStatus always receives a status.
            for (ServerEntry entry : servers) {
                if (!entry.host.isEmpty()) {
                    background(() -> {
                        ServerPinger.Status st = ServerPinger.ping(entry.host, entry.port);
                        SwingUtilities.invokeLater(() -> home.setStatus(entry, st));
                    });
                }
            }
            if (!config.newsUrl.isEmpty()) {
                background(() -> {
                    try {
                        // Fetch failures are only logged and no news update is posted.
                        List<NewsClient.Item> news = NewsClient.fetch(config.newsUrl, 10);
                        SwingUtilities.invokeLater(() -> home.setNews(news));
                    } catch (Exception e) {
                        Log.error("Новости не загружены", e);
                    }
                });
            }
        }

        private JComponent topBar() {
            JPanel bar = new JPanel(new BorderLayout());
            bar.setOpaque(false);
            bar.setBorder(new EmptyBorder(14, 24, 12, 24));
            JComponent mark = new JComponent() {
                @Override public Dimension getPreferredSize() { return new Dimension(170, 34); }
                @Override protected void paintComponent(Graphics gr) {
                    Graphics2D g = Theme.smooth(gr);
                    Brand.paintMark(g, 0, 4, 26);
                    g.setFont(Theme.pixel(19f));
                    Theme.crisp(g);
                    g.setColor(Theme.TEXT);
                    g.drawString("DalvoNix", 46, 25);
                    g.dispose();
                }
            };
            homeNav.addActionListener(e -> page("home"));
            settingsNav.addActionListener(e -> openSettings());
            name.addActionListener(e -> toggleProfile());
            logout.addActionListener(e -> signOut());
            // Hidden and disabled until checkUpdate finishes a download.
            update.setVisible(false);
            update.setEnabled(false);
            update.addActionListener(e -> restartIntoUpdate());
            bar.add(Col.row(24, mark, homeNav, settingsNav), BorderLayout.WEST);
            bar.add(Col.row(14, update, name, logout), BorderLayout.EAST);
            return bar;
        }

        /**
         * JLayeredPane has no layout manager by default, so content is sized to the whole pane by
         * hand, and an open profile is re-anchored to the right edge after a resize.
         */
        @Override
        public void doLayout() {
            content.setBounds(0, 0, getWidth(), getHeight());
            if (profile.isVisible()) placeProfile();
        }

        /** Фон: заливка и медленно плывущие блоки, пока включена анимация. */
        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            g.setColor(Theme.BG);
            g.fillRect(0, 0, getWidth(), getHeight());
            // t grows by 1 every 9 s. Each of the 12 blocks rises from 1.1 of the height to -0.2
            // as its phase goes 0 to 1, offset by 0.37 per block; block 3, for example, is 39 px
            // square, starts about 52% across and sways 40 px sideways.
            double t = (System.currentTimeMillis() - born) / 9000.0;
            Color[] tones = {Theme.ACCENT, Theme.AQUA, Theme.MAGIC, Theme.GOLD};
            for (int i = 0; i < 12; i++) {
                double phase = (t + i * 0.37) % 1.0;
                int size = 18 + (i * 7) % 40;
                int x = (int) ((i * 0.173 % 1.0) * getWidth() + Math.sin(t * 2 + i) * 40);
                int y = (int) (getHeight() * (1.1 - phase * 1.3));
                g.setColor(Theme.alpha(tones[i % tones.length], 16));
                g.fillRect(x, y, size, size);
            }
            g.dispose();
        }

        /**
         * Also repaints once so turning it off leaves a still frame.
         */
        void setAnimations(boolean on) {
            if (on) animation.start(); else animation.stop();
            repaint();
        }

        private void page(String id) {
            pages.show(pageHost, id);
        }

        /**
         * Shows the signed-in controls and the home page at once with a blank avatar, then loads
         * the face in the background.
         */
        void signedIn(Session s) {
            session = s;
            name.setText(s.username);
            for (JComponent c : new JComponent[]{homeNav, settingsNav, name, logout}) c.setVisible(true);
            profile.setUser(s.username, null);
            if (!config.siteUrl.isEmpty()) {
                background(() -> {
                    BufferedImage face = face(config.siteUrl, s.username);
                    // The face is applied only if this session is still current, so a slow
                    // download cannot paint over a later sign-in or show after sign-out.
                    SwingUtilities.invokeLater(() -> { if (session == s) profile.setUser(s.username, face); });
                });
            }
            page("home");
        }

        void signOut() {
            // The stored session file is removed before the UI resets, so the next start shows the
            // login page.
            Session.forget(sessionFile);
            signedOut();
        }

        private void signedOut() {
            session = null;
            profile.setVisible(false);
            for (JComponent c : new JComponent[]{homeNav, settingsNav, name, logout}) c.setVisible(false);
            login.reset();
            page("login");
        }

        /** Лицо скина: область 8×8 в точке (8, 8); null, если скина нет. */
        private static BufferedImage face(String site, String username) {
            try {
                HttpURLConnection c = Http.open(Http.join(site, "skins/" + username + ".png"));
                try {
                    if (c.getResponseCode() != 200) return null;
                    BufferedImage skin = ImageIO.read(c.getInputStream());
                    // The face crop needs at least 16×16 pixels; an image ImageIO cannot decode
                    // arrives as null and, like any failure or non-200 status, gives no face.
                    return skin == null || skin.getWidth() < 16 || skin.getHeight() < 16 ? null : skin.getSubimage(8, 8, 8, 8);
                } finally {
                    // The connection is released whether the read succeeds or throws.
                    c.disconnect();
                }
            } catch (Exception e) {
                return null;
            }
        }

        private void toggleProfile() {
            if (profile.isVisible()) {
                profile.setVisible(false);
                return;
            }
            // Bounds are set before showing so the panel never appears at a stale position;
            // refresh and focusAmount run only when opening.
            placeProfile();
            profile.setVisible(true);
            profile.refresh();
            profile.focusAmount();
        }

        private void placeProfile() {
            // Anchored 24 px from the right edge and 62 px from the top, with the panel's
            // preferred height.
            profile.setBounds(getWidth() - ProfilePanel.W - 24, 62, ProfilePanel.W, profile.getPreferredSize().height);
        }

        private void select(ServerEntry entry) {
            selected = entry;
            home.select(entry);
            playBar.show(entry);
        }

        private Path gameDir(ServerEntry entry) {
            // An entry's localGameDir, when set, names its folder under the data directory;
            // otherwise its id is used.
            return config.dataDir().resolve(entry.localGameDir.isEmpty() ? entry.id : entry.localGameDir);
        }

        private void openSettings() {
            // Each opening builds a fresh view for the currently selected server and replaces the
            // previous one, so the settings card never holds a stale server.
            if (settingsView != null) pageHost.remove(settingsView);
            Path dir = gameDir(selected);
            SettingsView view = new SettingsView(config, settings, dir);
            view.animations.onChange(v -> {
                settings.animations = v;
                settings.save();
                setAnimations(v);
            });
            view.openFolder.addActionListener(e -> {
                dir.toFile().mkdirs();
                open(dir);
            });
            view.openLog.addActionListener(e -> open(new GameLauncher(config, dir).logFile()));
            // The entry and dir are captured now, so changing the selection later does not
            // retarget this view's buttons.
            ServerEntry entry = selected;
            view.recheck.addActionListener(e -> recheck(view.recheck, entry));
            settingsView = view;
            pageHost.add(view, "settings");
            page("settings");
        }

        /** Загружает манифест и сверяет все файлы по SHA-256; итог — на самой кнопке. */
        private void recheck(UiButton button, ServerEntry entry) {
            // A server that is not playable gets a message on the button and nothing is checked.
            if (!entry.playable()) {
                button.setText("Сервер пока недоступен");
                return;
            }
            button.setEnabled(false);
            Path dir = gameDir(entry);
            background(() -> {
                String result;
                try {
                    Manifest m = Manifest.load(entry, dir);
                    // Passes true where play passes false. Progress f is a fraction, so 0.375
                    // shows as 38%; each update is posted to the event thread.
                    int fetched = m.sync(dir, entry.filesBase(), true, f -> SwingUtilities.invokeLater(
                            () -> button.setText("Проверяем… " + Math.round(f * 100) + "%")));
                    result = fetched == 0 ? "Файлы в порядке" : "Скачано заново: " + fetched;
                } catch (Exception e) {
                    result = "Ошибка: " + e.getMessage();
                }
                // An effectively final copy is needed for the lambda, since result is assigned in
                // two branches.
                String text = result;
                SwingUtilities.invokeLater(() -> {
                    button.setText(text);
                    button.setEnabled(true);
                });
            });
        }

        /** Манифест, докачка файлов, запуск игры; лаунчер прячется или закрывается по настройке. */
        void play() {
            // Selection and session are snapshotted so a change mid-launch does not affect this
            // run; without a session or a playable server nothing happens.
            ServerEntry entry = selected;
            Session s = session;
            if (s == null || !entry.playable()) return;
            Path dir = gameDir(entry);
            // The server list and play bar are locked for the whole run; the finally block below
            // always unlocks them.
            home.setLocked(true);
            playBar.setBusy(true);
            playBar.progress("Получаем манифест сборки…", 0, Theme.MUTED);
            background(() -> {
                try {
                    Manifest m = Manifest.load(entry, dir);
                    m.sync(dir, entry.filesBase(), false, f -> SwingUtilities.invokeLater(() -> playBar.progress(
                            "Проверяем и загружаем файлы… " + Math.round(f * 100) + "%", f, Theme.MUTED)));
                    // Assets live in an assets folder inside the game folder.
                    GameLauncher game = new GameLauncher(config, dir, dir.resolve("assets"), null, entry.host, entry.port);
                    // Taken just before launch and later passed to crashReportSince.
                    long started = System.currentTimeMillis();
                    Process process = game.launch(m, s, settings);
                    boolean close = settings.afterLaunch == Settings.AfterLaunch.CLOSE;
                    SwingUtilities.invokeLater(() -> {
                        playBar.progress("Игра запущена", -1, Theme.OK);
                        Window window = SwingUtilities.getWindowAncestor(this);
                        // With afterLaunch CLOSE the launcher exits once the game is started;
                        // otherwise the window is only hidden.
                        if (close && window != null) {
                            window.dispose();
                            System.exit(0);
                        }
                        if (window != null) window.setVisible(false);
                    });
                    if (close) return;
                    // Blocks this background thread until the game exits, then restores the window
                    // and reports the exit code; code 0 counts as a normal close.
                    int code = process.waitFor();
                    Path report = game.crashReportSince(started);
                    SwingUtilities.invokeLater(() -> {
                        Window window = SwingUtilities.getWindowAncestor(this);
                        if (window != null) window.setVisible(true);
                        if (code == 0) {
                            playBar.progress("Игра закрыта.", -1, Theme.MUTED);
                        } else {
                            // A crash report is named when one was found, otherwise the game log.
                            Path shown = report != null ? report : game.logFile();
                            playBar.progress("Игра завершилась с ошибкой (код " + code + "). "
                                    + (report != null ? "Отчёт о сбое: " : "Журнал: ") + shown.getFileName(), -1, Theme.DANGER);
                        }
                    });
                } catch (Exception e) {
                    // Any failure in manifest, sync or launch shows its message in the play bar in
                    // the danger colour.
                    SwingUtilities.invokeLater(() -> playBar.progress(e.getMessage(), -1, Theme.DANGER));
                } finally {
                    SwingUtilities.invokeLater(() -> {
                        home.setLocked(false);
                        playBar.setBusy(false);
                    });
                }
            });
        }

        void checkUpdate() {
            // Runs only when SelfUpdate.fromExe is true; a null release from check means nothing
            // to do.
            if (!SelfUpdate.fromExe()) return;
            background(() -> {
                SelfUpdate.Release release = SelfUpdate.check(config);
                if (release == null) return;
                try {
                    SwingUtilities.invokeLater(() -> {
                        update.setText("Скачиваем обновление…");
                        update.setVisible(true);
                        revalidate();
                    });
                    Path jar = SelfUpdate.download(config, release, done -> {
                        // Percent is done*100/size in integer arithmetic, e.g. 5 000 000 of 20 000
                        // 000 bytes shows 25%; with size 0 or less the text keeps no percentage,
                        // avoiding division by zero.
                        if (release.size > 0) SwingUtilities.invokeLater(() -> update.setText(
                                "Скачиваем обновление… " + done * 100 / release.size + "%"));
                    });
                    SwingUtilities.invokeLater(() -> {
                        updateJar = jar;
                        update.setText("Обновить лаунчер до " + release.version);
                        update.setEnabled(true);
                        revalidate();
                    });
                } catch (Exception e) {
                    Log.error("Самообновление: загрузка не удалась", e);
                    // A failed download hides the button again; the launcher keeps running on the
                    // current version.
                    SwingUtilities.invokeLater(() -> update.setVisible(false));
                }
            });
        }

        private void restartIntoUpdate() {
            try {
                // Exits only after restart returns normally; if it throws, the launcher stays open
                // and the button is disabled.
                SelfUpdate.restart(config, updateJar);
                System.exit(0);
            } catch (Exception e) {
                Log.error("Самообновление: перезапуск не удался", e);
                update.setText("Не удалось обновиться");
                update.setEnabled(false);
            }
        }

        private static void background(Runnable work) {
            // Daemon threads never keep the JVM alive, so pending pings or downloads do not delay
            // exit.
            Thread t = new Thread(work, "launcher-work");
            t.setDaemon(true);
            t.start();
        }

        private static void browse(String url) {
            // Failures to open a browser or file are only logged, for browse and open alike.
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                Log.error("Не удалось открыть " + url, e);
            }
        }

        private static void open(Path path) {
            try {
                Desktop.getDesktop().open(path.toFile());
            } catch (Exception e) {
                Log.error("Не удалось открыть " + path, e);
            }
        }
    }
}
