/*
 * Builds the sign-in card and turns its input into a Session handed to onSession. With no
 * AuthClient, the nickname alone yields an offline session at once. Otherwise submit checks the
 * fields, runs auth.login on a SwingWorker and handles the result back on the Swing thread in
 * done(). A failure that reports codeNeeded reveals the code field, so the next submit sends the
 * code along with the login and password. reset clears that state after a successful sign-in.
 */
package dalvonix.launcher.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import dalvonix.launcher.auth.AuthClient;
import dalvonix.launcher.auth.Session;
import dalvonix.launcher.ui.kit.Glass;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;
import dalvonix.launcher.ui.kit.UiField;

/** Страница входа: логин и пароль на сайте (и код 2FA, когда сайт его просит) или ник без сайта. */
final class LoginView extends JPanel {
    private final AuthClient auth;
    private final Consumer<Session> onSession;
    final JTextField login;
    final JPasswordField password = UiField.password("Пароль");
    final JTextField code = UiField.text("Код из приложения");
    final UiButton submit = new UiButton("Войти", UiButton.Kind.PRIMARY);
    final JLabel error = Text.small(" ");

    /** auth is null when the config names no site: then a nickname is enough. */
    LoginView(AuthClient auth, Consumer<Session> onSession) {
        super(new GridBagLayout());
        setOpaque(false);
        this.auth = auth;
        this.onSession = onSession;
        login = UiField.text(auth == null ? "Ник в игре" : "Логин или почта");

        Glass card = new Glass(new java.awt.BorderLayout());
        card.pad(28, 32, 26, 32);
        Col col = new Col();
        col.add(Text.pixel(auth == null ? "Вход без сайта" : "Вход", 22f, Theme.TEXT), false).gap(6);
        col.add(Text.small(auth == null ? "Сайт не настроен: играйте под своим ником."
                : "Аккаунт DalvoNix с сайта сети."), false).gap(18);
        Dimension field = new Dimension(320, 42);
        // Enter in any of the three fields submits, the same as pressing the button. The listener
        // is attached even to fields that are never added to the card.
        for (JTextField f : new JTextField[]{login, password, code}) {
            f.setPreferredSize(field);
            f.addActionListener(e -> submit());
        }
        col.add(login, true).gap(10);
        // Without a site the password field is left out of the card, so offline mode asks only for
        // the nickname.
        if (auth != null) col.add(password, true).gap(10);
        col.add(code, true).gap(14);
        // The code field is laid out from the start but hidden, so revealing it later only needs a
        // revalidate, not a rebuild.
        code.setVisible(false);
        col.add(submit, true).gap(10);
        col.add(error, true);
        card.add(col);
        add(card);
        submit.addActionListener(e -> submit());
    }

    /** Clears the secrets and the code step, for the next sign-in. */
    void reset() {
        password.setText("");
        code.setText("");
        code.setVisible(false);
        show(" ", Theme.MUTED);
    }

    private void submit() {
        String name = login.getText().trim();
        String pass = new String(password.getPassword());
        if (auth == null) {
            if (name.isEmpty()) {
                show("Введите ник.", Theme.DANGER);
                return;
            }
            // The UUID is name-based on "OfflinePlayer:" plus the nick, so the same nick always
            // maps to the same id across launches. The token is a fresh random UUID with its
            // dashes removed, which leaves 32 hex characters.
            String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
            onSession.accept(new Session(name, uuid, UUID.randomUUID().toString().replace("-", ""), true));
            return;
        }
        if (name.isEmpty() || pass.isEmpty()) {
            show("Введите логин и пароль.", Theme.DANGER);
            return;
        }
        // Once the code step is showing, an empty code is rejected locally before any request is
        // sent.
        if (code.isVisible() && code.getText().trim().isEmpty()) {
            show("Введите код из приложения.", Theme.DANGER);
            return;
        }
        // All inputs are read here on the Swing thread and captured as finals, so doInBackground
        // never touches the fields. null means the code step has not been reached yet.
        String twoFactor = code.isVisible() ? code.getText().trim() : null;
        // The button stays disabled until done() runs, which prevents a second request while one
        // is pending.
        submit.setEnabled(false);
        show("Входим…", Theme.MUTED);
        new SwingWorker<Session, Void>() {
            @Override protected Session doInBackground() throws Exception {
                return auth.login(name, pass, twoFactor);
            }

            @Override protected void done() {
                submit.setEnabled(true);
                try {
                    // get() wraps a failure from doInBackground in an ExecutionException, hence
                    // the unwrap of getCause below.
                    Session s = get();
                    // reset runs before onSession, so the password and code are cleared even if
                    // the callback switches screens.
                    reset();
                    onSession.accept(s);
                } catch (Exception ex) {
                    Throwable t = ex.getCause() != null ? ex.getCause() : ex;
                    if (t instanceof AuthClient.AuthException) {
                        AuthClient.AuthException a = (AuthClient.AuthException) t;
                        // The field is revealed only once. A later codeNeeded error with the field
                        // already visible just updates the message, shown in WARN rather than
                        // DANGER.
                        if (a.codeNeeded && !code.isVisible()) {
                            code.setVisible(true);
                            revalidate();
                        }
                        show(a.getMessage(), a.codeNeeded ? Theme.WARN : Theme.DANGER);
                    } else {
                        // Any other failure, such as an I/O error, gets this one generic message.
                        show("Не удалось связаться с сайтом.", Theme.DANGER);
                    }
                    if (code.isVisible()) code.requestFocusInWindow();
                }
            }
        }.execute();
    }

    private void show(String text, Color tone) {
        error.setText(text);
        error.setForeground(tone);
    }
}
