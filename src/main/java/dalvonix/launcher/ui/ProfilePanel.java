/*
 * Swing panel showing the signed-in player's face and name, coin and ruby balances, and a form for
 * sending coins to one of the servers the wallet lists. refresh loads the wallet on a SwingWorker
 * and, in done(), replaces the balances and the server list. transfer sends the entered amount the
 * same way and updates the coin balance from the reply. The fields servers, serverIndex and busy
 * are changed in listeners and in done(), both of which Swing runs on the event thread. Clicking
 * the server button cycles through the servers; Enter in the amount field and the send button both
 * call transfer.
 */
package dalvonix.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import dalvonix.launcher.auth.AuthClient;
import dalvonix.launcher.auth.WalletClient;
import dalvonix.launcher.ui.kit.Glass;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;
import dalvonix.launcher.ui.kit.UiField;

/** Панель профиля игрока: аватар, баланс и перевод монет на выбранный сервер. */
final class ProfilePanel extends Glass {
    /**
     * Fixed panel width; getPreferredSize forces it, and the wrapped note uses W - 32 to match the
     * 16 px side padding.
     */
    static final int W = 320;

    private final WalletClient wallet;
    private final Supplier<String> token;

    private final Head head = new Head();
    private final Balance balance = new Balance();
    /**
     * Its label is the selected server's name, and clicking it advances the selection.
     */
    private final UiButton server = new UiButton("—", UiButton.Kind.GHOST).fontSize(13f);
    private final JTextField amount = UiField.text("Сколько монет");
    private final UiButton send = new UiButton("Перевести", UiButton.Kind.PRIMARY).fontSize(13.5f);
    private final JLabel status = Text.small(" ");
    /**
     * No listener is attached here; package access lets the enclosing UI give it one.
     */
    final UiButton cabinet = new UiButton("Кабинет на сайте", UiButton.Kind.LINK).fontSize(12.5f);

    /**
     * Starts empty so transfer does nothing until a refresh succeeds; serverIndex always indexes
     * into this list.
     */
    private List<WalletClient.Server> servers = Collections.emptyList();
    private int serverIndex;
    /**
     * Set while a transfer is running, so a second click or Enter is ignored.
     */
    private boolean busy;

    ProfilePanel(WalletClient wallet, Supplier<String> token) {
        super(new BorderLayout());
        this.wallet = wallet;
        this.token = token;

        pad(16, 16, 14, 16);
        Col col = new Col();
        col.add(head, true).gap(14);
        col.add(balance, true).gap(16);

        col.add(Text.eyebrow("Перевод монет на сервер"), false).gap(8);
        col.add(server, true).gap(8);
        amount.setPreferredSize(new Dimension(150, 38));
        send.setPreferredSize(new Dimension(130, 38));
        col.add(Col.row(8, amount, send), true).gap(8);
        col.add(status, true).gap(6);
        col.add(Text.wrap(
                "Монеты придут на сервер в течение минуты. Обратно на сайт их не вернуть.",
                W - 32, 11.5f, Theme.DIM), false).gap(10);

        col.add(cabinet, false);
        add(col, BorderLayout.CENTER);

        server.setToolTipText("Нажмите, чтобы выбрать другой сервер");
        // Wraps around to the first server; with zero or one server, clicking does nothing.
        server.addActionListener(e -> {
            if (servers.size() > 1) {
                serverIndex = (serverIndex + 1) % servers.size();
                server.setText(servers.get(serverIndex).name);
            }
        });
        send.addActionListener(e -> transfer());
        amount.addActionListener(e -> transfer());

        // Gives the panel its size up front: width W and the height its layout asks for.
        setSize(W, getPreferredSize().height);
    }

    @Override public Dimension getPreferredSize() {
        return new Dimension(W, super.getPreferredSize().height);
    }

    /** Показать игрока: ник и лицо скина. */
    void setUser(String name, BufferedImage face) {
        head.name = name;
        head.face = face;
        head.repaint();
    }

    /** Подтянуть баланс и список серверов; выбранный сервер сохраняется, если он ещё в списке. */
    void refresh() {
        // Without a wallet or a session token, balances show as dashes and the form is disabled,
        // with no network call.
        if (!wallet.available() || token.get() == null) {
            balance.set(-1, -1);
            setStatus("Баланс недоступен в этом режиме входа.", Theme.DIM);
            setFormEnabled(false);
            return;
        }
        setStatus("Загружаем баланс…", Theme.DIM);
        // The token is read once and captured, so the worker uses the session current at the time
        // of the call.
        String session = token.get();
        new SwingWorker<WalletClient.Wallet, Void>() {
            @Override protected WalletClient.Wallet doInBackground() throws Exception {
                return wallet.wallet(session);
            }
            @Override protected void done() {
                try {
                    WalletClient.Wallet w = get();
                    balance.set(w.coins, w.rubies);
                    // Remembers the selected id and re-finds it in the new list. For example, with
                    // A,B,C and B selected, a new list C,B selects index 1. If B is gone, the
                    // index falls back to 0.
                    String kept = servers.isEmpty() ? null : servers.get(serverIndex).id;
                    servers = w.servers;
                    serverIndex = 0;
                    for (int i = 0; i < servers.size(); i++) if (servers.get(i).id.equals(kept)) serverIndex = i;
                    server.setText(servers.isEmpty() ? "Нет открытых серверов" : servers.get(serverIndex).name);
                    // On failure this block is skipped, so the previous balances, list and form
                    // state stay as they were.
                    setFormEnabled(!servers.isEmpty());
                    setStatus(" ", Theme.DIM);
                } catch (Exception ex) {
                    setStatus(message(ex), Theme.DANGER);
                }
            }
        }.execute();
    }

    void focusAmount() { amount.requestFocusInWindow(); }

    private void transfer() {
        if (busy || servers.isEmpty()) return;
        long coins = 0;
        // Trims and strips plain spaces, so "1 000" parses as 1000. Letters, fractions or overflow
        // leave coins at 0 and hit the message below.
        try { coins = Long.parseLong(amount.getText().trim().replace(" ", "")); } catch (NumberFormatException ignored) {}
        if (coins <= 0) {
            setStatus("Введите целое число монет больше нуля.", Theme.DANGER);
            return;
        }
        // The name, amount, server and session are copied into locals before the worker starts, so
        // edits made meanwhile cannot change the request.
        String player = head.name;
        long sum = coins;
        WalletClient.Server to = servers.get(serverIndex);
        String session = token.get();
        busy = true;
        setFormEnabled(false);
        setStatus("Переводим…", Theme.DIM);
        new SwingWorker<WalletClient.Transfer, Void>() {
            @Override protected WalletClient.Transfer doInBackground() throws Exception {
                return wallet.transfer(session, player, to.id, sum);
            }
            @Override protected void done() {
                // Runs before the result is read, so the form is unlocked after success and
                // failure alike.
                busy = false;
                setFormEnabled(true);
                try {
                    WalletClient.Transfer t = get();
                    // Only the coin balance comes from the reply; rubies keep their displayed
                    // value.
                    balance.set(t.balance, balance.rubies);
                    amount.setText("");
                    // The server reports this transfer as already done, so the status says nothing
                    // was charged again.
                    if (t.repeated) {
                        setStatus("Перевод уже был раньше: " + fmt(sum) + " " + coinsWord(sum)
                                + " → " + to.name + ". Повторно не списано.", Theme.ACCENT);
                    } else {
                        setStatus("Готово: " + fmt(sum) + " " + coinsWord(sum) + " → " + to.name + ".", Theme.ACCENT);
                    }
                } catch (Exception ex) {
                    setStatus(message(ex), Theme.DANGER);
                }
            }
        }.execute();
    }

    private void setFormEnabled(boolean on) {
        amount.setEnabled(on);
        send.setEnabled(on);
        // The server picker stays disabled with fewer than two servers, even when the form is on.
        server.setEnabled(on && servers.size() > 1);
    }

    private void setStatus(String text, Color color) {
        status.setText(text);
        // DANGER is matched by identity and replaced with a lighter tint for the status text.
        status.setForeground(color == Theme.DANGER ? new Color(0xFF9C8A) : color);
    }

    /** Текст ошибки для игрока: сообщение AuthException или общее. */
    private static String message(Exception ex) {
        // SwingWorker.get wraps worker exceptions, so the cause is checked; only an
        // AuthException's own message reaches the player.
        Throwable t = ex.getCause() != null ? ex.getCause() : ex;
        return t instanceof AuthClient.AuthException ? t.getMessage() : "Не удалось связаться с сайтом.";
    }

    static String fmt(long n) {
        // Groups digits the Russian way and turns any non-breaking space separator into a plain
        // space.
        return NumberFormat.getIntegerInstance(new Locale("ru")).format(n).replace('\u00a0', ' ');
    }

    /**
     * Same rule as the feed plurals: 1 and 21 → монета, 3 → монеты, 12 and 25 → монет.
     */
    private static String coinsWord(long n) {
        long mod100 = n % 100, mod10 = n % 10;
        if (mod100 >= 11 && mod100 <= 14) return "монет";
        if (mod10 == 1) return "монета";
        if (mod10 >= 2 && mod10 <= 4) return "монеты";
        return "монет";
    }

    /**
     * Draws the avatar square with the name beside it; setUser fills name and face.
     */
    private static final class Head extends JComponent {
        String name;
        BufferedImage face;

        Head() {}

        @Override public Dimension getPreferredSize() { return new Dimension(288, 44); }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            // The face is drawn at 5 px per source pixel, 40 px square, inside a 2 px frame.
            int px = 5, side = 8 * px;

            g2.setColor(Theme.EDGE);
            g2.fillRect(0, 2, side + 4, side + 4);
            // Nearest-neighbour scaling keeps the skin's pixels sharp; with no face, a plain
            // square stands in.
            if (face != null) {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g2.drawImage(face, 2, 4, side, side, null);
            } else {
                g2.setColor(Theme.LINE);
                g2.fillRect(2, 4, side, side);
            }

            int x = side + 16;
            g2.setFont(Theme.font(Font.BOLD, 15));
            FontMetrics fm = g2.getFontMetrics();
            // Long names are shortened with an ellipsis to the width right of the avatar.
            String label = Theme.ellipsize(name == null ? "" : name, fm, getWidth() - x);
            g2.setColor(Theme.TEXT);
            g2.drawString(label, x, 20);

            g2.setFont(Theme.font(Font.PLAIN, 12));
            g2.setColor(Theme.MUTED);
            g2.drawString("Аккаунт DalvoNix", x, 38);
            g2.dispose();
        }
    }

    private static final class Balance extends JComponent {
        /**
         * -1 means unknown and is drawn as a dimmed dash.
         */
        long coins = -1, rubies = -1;

        void set(long coins, long rubies) { this.coins = coins; this.rubies = rubies; repaint(); }

        @Override public Dimension getPreferredSize() { return new Dimension(288, 58); }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            // Two equal tiles split the width around an 8 px gap; at 288 px each is 140 wide and
            // the second starts at 148.
            int gap = 8, cell = (getWidth() - gap) / 2, h = getHeight();
            tile(g2, 0, cell, h, "Монеты", coins, Theme.GOLD);
            tile(g2, cell + gap, cell, h, "Рубины", rubies, Theme.DANGER);
            g2.dispose();
        }

        private void tile(Graphics2D g, int x, int w, int h, String name, long value, Color coin) {
            Theme.panel(g, x, 0, w, h, Theme.FIELD);

            int d = 12;
            g.setColor(Theme.EDGE);
            g.fillRect(x + 10, 10, d, d);
            g.setColor(coin);
            g.fillRect(x + 11, 11, d - 2, d - 2);
            g.setColor(Theme.alpha(Color.WHITE, 90));
            g.fillRect(x + 11, 11, 4, 2);

            g.setFont(Theme.font(Font.BOLD, 11));
            g.setColor(Theme.MUTED);
            FontMetrics small = g.getFontMetrics();
            // подпись центрируется по внутреннему квадрату значка
            int lift = (d - 2 - small.getHeight()) / 2;
            g.drawString(name.toUpperCase(), x + 10 + d + 6, 11 + lift + small.getAscent());

            // The value is drawn on a separate copy so the pixel font and rendering changes stay
            // local.
            Graphics2D t = (Graphics2D) g.create();
            t.setFont(Theme.pixel(16));
            Theme.crisp(t);
            t.setColor(value < 0 ? Theme.DIM : Theme.TEXT);
            FontMetrics big = t.getFontMetrics();
            String text = value < 0 ? "—" : fmt(value);
            // The value is clipped to the tile width minus 10 px padding on each side.
            text = Theme.ellipsize(text, big, w - 2 * 10);
            t.drawString(text, x + 10, h - 10);
            t.dispose();
        }
    }
}
