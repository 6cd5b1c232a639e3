/*
 * Builds the launcher's home screen. The left side is a sidebar of server entries. The right side
 * holds a banner with cover art, tags, live status and the supplied play bar, above three tab
 * pages for overview, mods and news. Clicking a sidebar entry only reports it through the onSelect
 * callback; the owner then calls select, which rebuilds the overview and mods pages and repaints
 * the banner. Ping results arrive through setStatus into a shared status map that sidebar items,
 * banner and online total read at paint time, while setNews refreshes the news page and the
 * overview's latest-news block.
 */
package dalvonix.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import dalvonix.launcher.servers.ServerEntry;
import dalvonix.launcher.status.NewsClient;
import dalvonix.launcher.status.ServerPinger;
import dalvonix.launcher.ui.kit.Anim;
import dalvonix.launcher.ui.kit.Brand;
import dalvonix.launcher.ui.kit.Glass;
import dalvonix.launcher.ui.kit.Icons;
import dalvonix.launcher.ui.kit.Text;
import dalvonix.launcher.ui.kit.Theme;
import dalvonix.launcher.ui.kit.UiButton;

/**
 * Главный экран лаунчера: вкладки «Обзор», «Моды», «Новости». Обложки берутся из banner,
 * а если их нет - из ресурсов (assets/banners/<id>.jpg). Сервер выбирается в сайдбаре;
 * панель «Играть» - внизу баннера.
 */
final class HomeView extends JPanel {

    /**
     * Sidebar width in pixels; sidebar items take their preferred width from it (SIDEBAR - 40 =
     * 222).
     */
    private static final int SIDEBAR = 262;
    /**
     * Preferred width for wrapped text, the fact strip and news rows; ModsFlow falls back to
     * TEXT_WIDTH + 30 before its parent has a width.
     */
    private static final int TEXT_WIDTH = 640;

    private final Banner banner;
    private final JPanel pageHost;
    /**
     * Switches pages inside pageHost by card name; the card names equal the Tab ids, so showTab
     * can pass a tab id straight through.
     */
    private final CardLayout pages = new CardLayout();
    /**
     * Filled by sidebar() before select() runs in the constructor, so the initial selection can
     * find its item.
     */
    private final List<Item> items = new ArrayList<>();
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Latest ping result per server; empty until setStatus is called, and painting treats a
     * missing entry as not checked yet.
     */
    private final Map<ServerEntry, ServerPinger.Status> statuses = new HashMap<>();
    /**
     * Cover art keyed by server id; the value is null when neither the banner path nor the
     * fallback resource loaded, and paintArt then draws the colour fill.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();
    private final Col overview = new Col();
    private final Col mods = new Col();
    /**
     * Rows of the news tab stacked vertically; rebuilt on every setNews call.
     */
    private final JPanel newsList = new JPanel();
    /**
     * Shows either the total of players online or the number of servers, as set by updateTotal.
     */
    private final JLabel sideOnline = Text.small(" ");

    /**
     * Called when a sidebar item is clicked while not locked; it is read at click time, so it may
     * be set after construction.
     */
    private Consumer<ServerEntry> onSelect;
    private Consumer<String> openUrl;
    private ServerEntry current;
    /**
     * When true, sidebar clicks are ignored and items show the default cursor; tabs stay
     * clickable.
     */
    private boolean locked;
    /**
     * Private copy of the last list given to setNews, never null; its first item also feeds the
     * overview.
     */
    private List<NewsClient.Item> news = new ArrayList<>();

    /**
     * initial must be non-null, because select reads its info right away.
     */
    HomeView(List<ServerEntry> servers, ServerEntry initial, PlayBar playBar) {
        super(new BorderLayout(18, 0));
        setOpaque(false);
        setBorder(new EmptyBorder(4, 22, 22, 22));

        // Images are loaded once here: the server's own banner path wins, then
        // assets/banners/<id>.jpg is tried.
        for (ServerEntry server : servers) {
            BufferedImage art = loadImage(server.info.banner);
            images.put(server.id, art != null ? art : loadImage("banners/" + server.id + ".jpg"));
        }

        // The sidebar has to exist before select(initial) below, since select marks the matching
        // item.
        add(sidebar(servers), BorderLayout.WEST);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);

        Col top = new Col();
        banner = new Banner(playBar);
        top.add(banner, true).gap(12);

        JPanel tabRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        tabRow.setOpaque(false);
        // Each pair is an id, which also names the CardLayout page, and the visible title.
        for (String[] t : new String[][]{{ "overview", "Обзор" }, { "mods", "Моды" }, { "news", "Новости" }}) {
            Tab tab = new Tab(t[0], t[1]);
            tabs.add(tab);
            tabRow.add(tab);
            tabRow.add(Box.createHorizontalStrut(6));
        }
        top.add(tabRow, true);
        body.add(top, BorderLayout.NORTH);

        Glass content = new Glass(new BorderLayout());
        content.pad(16, 20, 14, 14);
        pageHost = new JPanel(pages);
        pageHost.setOpaque(false);
        overview.setBorder(new EmptyBorder(0, 0, 0, 12));
        mods.setBorder(new EmptyBorder(0, 0, 0, 12));
        // Overview and mods can grow past the visible area and so go through scroll; the news page
        // is not scrolled and its list is pinned to the top by BorderLayout.NORTH.
        pageHost.add(scroll(overview), "overview");
        pageHost.add(scroll(mods), "mods");
        newsList.setOpaque(false);
        newsList.setLayout(new BoxLayout(newsList, BoxLayout.Y_AXIS));
        JPanel newsPage = new JPanel(new BorderLayout());
        newsPage.setOpaque(false);
        newsPage.add(newsList, BorderLayout.NORTH);
        pageHost.add(newsPage, "news");
        content.add(pageHost, BorderLayout.CENTER);
        body.add(content, BorderLayout.CENTER);

        add(body, BorderLayout.CENTER);
        // Order matters: the tab is shown first, select fills the overview and mods pages for the
        // initial server, and setNews(null) then adds the empty-news text and rebuilds the
        // overview, which by now has a current server.
        showTab("overview");
        select(initial);
        setNews(null);
    }

    private JComponent sidebar(List<ServerEntry> servers) {
        Glass side = new Glass(new BorderLayout(0, 12));
        side.pad(18, 12, 12, 12);
        // Only the width is meant to count here; the height comes from the surrounding
        // BorderLayout.
        side.setPreferredSize(new Dimension(SIDEBAR, 10));

        Col head = new Col();
        head.setBorder(new EmptyBorder(0, 6, 0, 6));
        head.add(Text.pixel("Серверы", 16, Theme.TEXT), false).gap(8);
        sideOnline.setForeground(Theme.DIM);
        head.add(sideOnline, false);
        side.add(head, BorderLayout.NORTH);

        JPanel list = new JPanel();
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (ServerEntry server : servers) {
            Item item = new Item(server);
            items.add(item);
            item.setAlignmentX(Component.LEFT_ALIGNMENT);
            list.add(item);
            // An 8px strut follows every item, the last one included.
            list.add(Box.createVerticalStrut(8));
        }
        side.add(scroll(list), BorderLayout.CENTER);
        // No statuses exist yet at this point, so the label starts with the server count.
        updateTotal();
        return side;
    }

    /**
     * Sums players over statuses that report online, skipping null and offline ones. Example: two
     * online servers with 12 and 5 players plus one offline give 'Сейчас играют: 17'. With none
     * online the label shows the number of sidebar items instead.
     */
    private void updateTotal() {
        int total = 0;
        boolean any = false;
        for (ServerPinger.Status st : statuses.values()) {
            if (st != null && st.online) {
                total += st.players;
                any = true;
            }
        }
        sideOnline.setText(any ? "Сейчас играют: " + total : "Серверов в сети: " + items.size());
    }

    void onOpenUrl(Consumer<String> onOpenUrl) { this.openUrl = onOpenUrl; }
    void onSelect(Consumer<ServerEntry> onSelect) { this.onSelect = onSelect; }

    /**
     * Stores the status and repaints only what shows it: the matching sidebar item (matched by
     * identity), the banner when this is the selected server, and the total label.
     */
    void setStatus(ServerEntry server, ServerPinger.Status status) {
        statuses.put(server, status);
        for (Item item : items) if (item.entry == server) item.repaint();
        if (server == current) banner.repaint();
        updateTotal();
    }

    /**
     * Only cursors change here; Item's click handler checks the flag itself, so nothing needs
     * repainting.
     */
    void setLocked(boolean locked) {
        this.locked = locked;
        for (Item item : items) {
            item.setCursor(Cursor.getPredefinedCursor(locked ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        }
    }

    /**
     * Rebuilds everything for the new server: selection animations of all items, the mods page,
     * the mods tab title ('Моды · 24' when modCount is 24, plain 'Моды' at zero) and the overview.
     * The visible tab is not changed. server must be non-null.
     */
    void select(ServerEntry server) {
        current = server;
        for (Item item : items) item.setSelected(item.entry == server);
        fillMods();
        int n = server.info.modCount();
        for (Tab tab : tabs) {
            if (tab.id.equals("mods")) tab.setTitle(n == 0 ? "Моды" : "Моды · " + n);
        }
        fillOverview();
        banner.repaint();
        revalidate();
        repaint();
    }

    /**
     * A null list counts as empty; the input is copied, so later changes by the caller don't alter
     * what is shown.
     */
    void setNews(List<NewsClient.Item> items) {
        this.news = items == null ? new ArrayList<>() : new ArrayList<>(items);
        newsList.removeAll();
        // With no news a single placeholder label is shown and the loop below adds nothing.
        if (news.isEmpty()) newsList.add(Text.body("Новостей пока нет."));
        for (int i = 0; i < news.size(); i++) {
            // Gaps go only between rows, so n rows get n - 1 struts.
            if (i > 0) newsList.add(Box.createVerticalStrut(10));
            NewsRow row = new NewsRow(news.get(i), 3);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            newsList.add(row);
        }
        // The overview shows the first news item, so it is rebuilt too; this does nothing until a
        // server is selected.
        fillOverview();
        newsList.revalidate();
        newsList.repaint();
    }

    private void fillOverview() {
        // When setNews runs before any server is selected, the page is left unchanged.
        if (current == null) return;
        overview.removeAll();
        ServerEntry.Info info = current.info;

        // Text falls back in order: the server description, then its tagline, then a fixed
        // placeholder.
        String about = !info.description.isEmpty() ? info.description
                : !current.tagline.isEmpty() ? current.tagline
                : "Описание появится перед открытием сервера.";
        overview.add(Text.wrap(about, TEXT_WIDTH, 14f, Theme.TEXT), false);

        // Each optional block is added only when its list is non-empty, with a gap above it, so
        // missing data leaves no empty heading. Facts depends on this, as it divides its width by
        // the fact count.
        if (!info.facts.isEmpty()) {
            overview.gap(14).add(new Facts(info.facts), true);
        }
        if (!info.features.isEmpty()) {
            overview.gap(18).add(Text.eyebrow("Чем заняться"), false).gap(8);
            // Zero rows with two columns lets GridLayout add rows as needed: 5 features give 3
            // rows.
            JPanel cards = new JPanel(new GridLayout(0, 2, 8, 8));
            cards.setOpaque(false);
            for (ServerEntry.Feature feature : info.features) cards.add(new FeatureCard(feature));
            overview.add(cards, true);
        }
        if (!news.isEmpty()) {
            overview.gap(18).add(Text.eyebrow("Последняя новость"), false).gap(8);
            overview.add(new NewsRow(news.get(0), 2), true);
        }
        if (!info.links.isEmpty()) {
            JPanel links = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            links.setOpaque(false);
            for (ServerEntry.Link link : info.links) {
                UiButton button = new UiButton(link.title, UiButton.Kind.GHOST).fontSize(13f);
                // openUrl is read at click time, not when the button is built; a click with no
                // handler set does nothing.
                button.addActionListener(e -> { if (openUrl != null) openUrl.accept(link.url); });
                links.add(button);
                links.add(Box.createHorizontalStrut(8));
            }
            overview.gap(18).add(links, true);
        }
        overview.gap(4);
        overview.revalidate();
        overview.repaint();
    }

    /**
     * Called only from select after current is set, so current is non-null here.
     */
    private void fillMods() {
        mods.removeAll();
        ServerEntry.Info info = current.info;
        if (info.modGroups.isEmpty()) {
            // Групп нет - показываем плоский список модов.
            ModsFlow flow = new ModsFlow(null);
            // set copies info.mods; an empty list makes the flow paint its own placeholder line.
            flow.set(info.mods);
            mods.add(flow, false);
        } else {
            // Counts mods listed across all groups; when the build declares more (for example 20
            // listed of modTotal 143), a note says only the main mods are shown.
            int shown = 0;
            for (ServerEntry.ModGroup group : info.modGroups) shown += group.mods.size();
            if (info.modTotal > shown) {
                mods.add(Text.body("Главные моды сборки. Всего модов в клиенте: " + info.modTotal + "."), false)
                        .gap(14);
            }
            boolean first = true;
            for (ServerEntry.ModGroup group : info.modGroups) {
                // The 16px gap goes between groups only, never above the first one.
                if (!first) mods.gap(16);
                first = false;
                // The group's kind picks both the header square colour and the chip dot colour.
                Color accent = kindColor(group.kind);
                mods.add(new GroupHead(group.title, group.mods.size(), accent), true).gap(8);
                ModsFlow flow = new ModsFlow(accent);
                flow.set(group.mods);
                mods.add(flow, false);
            }
        }
        mods.gap(4);
        mods.revalidate();
        mods.repaint();
    }

    /**
     * Maps a kind to a theme colour; null becomes an empty string first, because switching on a
     * null String throws, and unknown kinds fall back to MUTED.
     */
    private static Color kindColor(String kind) {
        switch (kind == null ? "" : kind) {
            case "magic": return Theme.MAGIC;
            case "tech": return Theme.AQUA;
            case "adventure": return Theme.GOLD;
            case "own": return Theme.ACCENT;
            default: return Theme.MUTED;
        }
    }

    /**
     * Shows the page and updates every tab's selected state; id must be one of the card names
     * added in the constructor.
     */
    private void showTab(String id) {
        pages.show(pageHost, id);
        for (Tab t : tabs) t.setSelected(t.id.equals(id));
    }

    // --- изображения и обложки ---

    private static BufferedImage loadImage(String path) {
        // Accepts only relative paths made of letters, digits, '_', '.', '/' and '-', and rejects
        // any '..', so lookups stay under /assets/ on the classpath. Null, empty or rejected paths
        // return null.
        if (path == null || path.isEmpty() || !path.matches("[A-Za-z0-9_./-]+") || path.contains("..")) return null;
        try (InputStream in = HomeView.class.getResourceAsStream("/assets/" + path)) {
            // A missing resource gives a null stream; ImageIO.read also returns null when no
            // installed reader understands the data.
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            // Any read failure counts as no image, so the caller moves on to the fallback path or
            // the colour fill.
            return null;
        }
    }

    /** Обложка, если есть, иначе заливка цветом сервера и полупрозрачный знак бренда. */
    private void paintArt(Graphics2D g, ServerEntry server, float x, float y, float w, float h, float markSize) {
        BufferedImage art = images.get(server.id);
        if (art != null) {
            // Cover scaling: the larger ratio makes the image fill the whole box, with the
            // overhang centred and cut by the caller's clip. Example: a 1920x1080 image in the
            // 46x46 sidebar box gives scale 46/1080 ≈ 0.0426, so it is drawn about 82x46 at an x
            // offset near -18.
            float scale = Math.max(w / art.getWidth(), h / art.getHeight());
            float dw = art.getWidth() * scale;
            float dh = art.getHeight() * scale;
            g.drawImage(art, Math.round(x + (w - dw) / 2f), Math.round(y + (h - dh) / 2f),
                    Math.round(dw), Math.round(dh), null);
            return;
        }
        Color[] palette = { Theme.MAGIC, Theme.AQUA, Theme.GOLD, Theme.ACCENT };
        // Masking the sign bit keeps the index non-negative for negative hash codes, so a given id
        // always maps to the same one of the four colours.
        Color key = palette[(server.id.hashCode() & 0x7fffffff) % palette.length];
        // The fill is the card colour moved 22% of the way toward that colour.
        g.setColor(Theme.mix(Theme.CARD2, key, 0.22f));
        g.fill(new Rectangle2D.Float(x, y, w, h));
        Composite composite = g.getComposite();
        // The mark is drawn at half opacity; the saved composite is restored afterwards so later
        // painting with this Graphics is not faded.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        // The mark is centred assuming it is markSize * 360 / 256 wide. Boxes wider than 200 (the
        // banner) shift it right by 22% of the width, while the 46px sidebar art stays centred.
        Brand.paintMark(g, x + (w - markSize * 360f / 256f) / 2f + (w > 200 ? w * 0.22f : 0),
                y + (h - markSize) / 2f, markSize);
        g.setComposite(composite);
    }

    /** «Кристалл» - квадратная точка с центром в (cx, cy). */
    private static void facet(Graphics2D g, float cx, float cy, float r, Color color) {
        g.setColor(color);
        // Side length is 2 * round(r) - 2, so r = 5 gives an 8px square reaching from cx - 4 to cx
        // + 4.
        int s = Math.round(r) * 2 - 2;
        g.fillRect(Math.round(cx) - s / 2, Math.round(cy) - s / 2, s, s);
    }

    // --- элементы сайдбара ---

    private final class Item extends JComponent {
        /**
         * Compared by identity in setStatus and select to find this row.
         */
        final ServerEntry entry;
        /**
         * Both are read through get() at paint time and blended into the background and text
         * colours.
         */
        private final Anim hover = new Anim(this, 0.25f);
        private final Anim sel = new Anim(this, 0.25f);

        Item(ServerEntry entry) {
            this.entry = entry;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(entry.tagline.isEmpty() ? null : entry.tagline);
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // A click only reports the entry; the highlight moves once the owner calls
                    // select.
                    if (!locked && onSelect != null) onSelect.accept(entry);
                }
                @Override public void mouseEntered(MouseEvent e) { hover.to(1f); }
                @Override public void mouseExited(MouseEvent e) { hover.to(0f); }
            });
        }

        void setSelected(boolean value) { sel.to(value ? 1f : 0f); }

        /**
         * Fixed 70px height; the unbounded maximum width lets BoxLayout stretch the row across the
         * sidebar list.
         */
        @Override public Dimension getPreferredSize() { return new Dimension(SIDEBAR - 40, 70); }
        @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, 70); }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            int w = getWidth();
            int h = getHeight();
            float s = sel.get();
            float hv = hover.get();
            // Near-zero values skip the background; hover alone reaches at most 60% of the
            // selected colour.
            if (s > 0.01f || hv > 0.01f) {
                Theme.panel(g, 0, 0, w, h, Theme.mix(Theme.CARD, Theme.CARD2, Math.max(s, hv * 0.6f)));
            }
            if (s > 0.01f) {
                // The accent stripe fades in with the selection, at alpha 255 * s.
                g.setColor(Theme.alpha(Theme.ACCENT, (int) (255 * s)));
                g.fillRect(2, 2, 4, h - 4);
            }

            int art = 46;
            int artX = 14;
            int artY = (h - art) / 2;
            g.setColor(Theme.EDGE);
            // A 2px EDGE frame around the 46px art square; the clip below keeps the cover from
            // spilling over it.
            g.fillRect(artX - 2, artY - 2, art + 4, art + 4);
            Shape clip = g.getClip();
            g.clipRect(artX, artY, art, art);
            paintArt(g, entry, artX, artY, art, art, art * 0.6f);
            // The clip is restored so the text and bar below are not cut to the art box.
            g.setClip(clip);

            // Text starts at 14 + 46 + 12 = 72px.
            int textX = artX + art + 12;
            boolean soon = entry.state == ServerEntry.State.SOON;
            g.setFont(Theme.font(Font.BOLD, 14.5f));
            FontMetrics fm = g.getFontMetrics();
            // The name colour moves from MUTED toward TEXT with hover, then fully to TEXT with
            // selection.
            g.setColor(Theme.mix(Theme.mix(Theme.MUTED, Theme.TEXT, hv), Theme.TEXT, s));
            g.drawString(Theme.ellipsize(entry.name, fm, w - textX - 22), textX, 25);

            g.setFont(Theme.font(Font.PLAIN, 11.5f));
            g.setColor(soon ? Theme.WARN : Theme.DIM);
            // Second line: 'в разработке' for SOON servers, otherwise the version, or a dash when
            // it is empty.
            g.drawString(soon ? "в разработке" : entry.version.isEmpty() ? "—" : entry.version, textX, 42);

            // тонкая полоса заполненности и число игроков онлайн
            ServerPinger.Status st = statuses.get(entry);
            boolean ok = st != null && st.online;
            // Fill is players / max clamped to 1, and 0 when offline or when max is 0. Example: 30
            // of 120 players with barW 138 gives 0.25, a 35px bar.
            float fill = ok && st.max > 0 ? Math.min(1f, (float) st.players / st.max) : 0f;
            int barW = w - textX - 52;
            int barY = 52;
            g.setColor(Theme.EDGE);
            g.fillRect(textX, barY, barW, 4);
            if (ok) {
                g.setColor(Theme.ACCENT);
                // At least 4px is drawn while online, so a reachable server with no players still
                // shows a mark.
                g.fillRect(textX, barY, Math.max(4, Math.round(barW * fill)), 4);
            }
            g.setFont(Theme.font(Font.BOLD, 11.5f));
            FontMetrics nf = g.getFontMetrics();
            String count = ok ? String.valueOf(st.players) : soon ? "скоро" : "—";
            g.setColor(ok ? Theme.TEXT : Theme.DIM);
            // The count is right-aligned 12px from the edge, in the space left free after the bar.
            g.drawString(count, w - 12 - nf.stringWidth(count), barY + 5);
            g.dispose();
        }
    }

    // --- широкая обложка с тегами и панелью запуска ---

    private final class Banner extends JPanel {
        /**
         * Stacks a tag strip at the top, the title and status line in the middle and the supplied
         * play bar at the bottom; the art and shading behind them come from paintComponent.
         */
        Banner(PlayBar playBar) {
            super(new BorderLayout());
            setOpaque(false);
            setBorder(new EmptyBorder(18, 22, 16, 18));
            setPreferredSize(new Dimension(10, 268));

            add(new JComponent() {
                @Override public Dimension getPreferredSize() { return new Dimension(10, 28); }
                @Override protected void paintComponent(Graphics gr) {
                    if (current == null) return;
                    Graphics2D g = Theme.smooth(gr);
                    // Tags are rebuilt from the current server on every paint, so select needs
                    // only a repaint; empty fields produce no tag.
                    List<String> tags = new ArrayList<>();
                    if (!current.version.isEmpty()) tags.add(current.version);
                    if (!current.info.mode.isEmpty()) tags.add(current.info.mode);
                    if (!current.info.wipe.isEmpty()) tags.add("вайп " + current.info.wipe);
                    if (current.info.modCount() > 0) tags.add(current.info.modCount() + " модов");
                    g.setFont(Theme.font(Font.BOLD, 12));
                    FontMetrics fm = g.getFontMetrics();
                    int x = 0;
                    for (String tag : tags) {
                        // Each tag box is the text width plus 11px of padding on both sides, with
                        // 6px between boxes.
                        int wd = fm.stringWidth(tag) + 22;
                        g.setColor(Theme.alpha(Theme.BG, 225));
                        g.fillRect(x, 0, wd, 26);
                        Theme.frame(g, x, 0, wd, 26, 2, Theme.EDGE);
                        g.setColor(Theme.TEXT);
                        // Centres the text vertically in the 26px box.
                        g.drawString(tag, x + 11, (26 - fm.getHeight()) / 2 + fm.getAscent());
                        x += wd + 6;
                    }
                    g.dispose();
                }
            }, BorderLayout.NORTH);

            add(new JComponent() {
                @Override protected void paintComponent(Graphics gr) {
                    if (current == null) return;
                    Graphics2D g = Theme.smooth(gr);
                    int h = getHeight();
                    ServerPinger.Status st = statuses.get(current);
                    boolean online = st != null && st.online;
                    String text;
                    Color tone;
                    // Cases are checked in order: a SOON server or one without a host never shows
                    // ping data, and a null status means no result has arrived yet. Example online
                    // text: '42 из 100 игроков · 35 мс'.
                    if (current.state == ServerEntry.State.SOON) {
                        text = "В разработке";
                        tone = Theme.WARN;
                    } else if (current.host.isEmpty()) {
                        text = "Адрес появится перед открытием";
                        tone = Theme.DIM;
                    } else if (st == null) {
                        text = "Проверяем сервер…";
                        tone = Theme.DIM;
                    } else if (online) {
                        text = st.players + " из " + st.max + " игроков · " + st.pingMs + " мс";
                        tone = Theme.OK;
                    } else {
                        text = "Сервер не отвечает";
                        tone = Theme.DANGER;
                    }
                    g.setFont(Theme.font(Font.PLAIN, 13));
                    FontMetrics fm = g.getFontMetrics();
                    int baseline = h - 10;
                    g.setColor(tone);
                    // The 8px square in the status tone sits near the middle of the text's ascent.
                    g.fillRect(1, baseline - fm.getAscent() / 2 - 3, 8, 8);
                    g.setColor(Theme.alpha(Theme.TEXT, 220));
                    g.drawString(text, 16, baseline);

                    g.setFont(Theme.pixel(24f));
                    Theme.crisp(g);
                    FontMetrics tf = g.getFontMetrics();
                    String title = Theme.ellipsize(current.name, tf, getWidth() - 4);
                    // The title baseline sits one status-line height plus 8px above the status
                    // baseline, so the two lines do not overlap.
                    int titleY = baseline - fm.getHeight() - 8;
                    g.setColor(Theme.EDGE); // жёсткая тень заголовка
                    g.drawString(title, 3, titleY + 3);
                    g.setColor(Theme.TEXT);
                    g.drawString(title, 0, titleY);
                    g.dispose();
                }
            }, BorderLayout.CENTER);

            JPanel south = new JPanel(new BorderLayout());
            south.setOpaque(false);
            south.setBorder(new EmptyBorder(12, 0, 0, 0));
            south.add(playBar, BorderLayout.CENTER);
            add(south, BorderLayout.SOUTH);
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            int w = getWidth();
            int h = getHeight();
            g.setColor(Theme.EDGE);
            // EDGE fills the whole area and the 2px-inset clip leaves it visible as a frame.
            g.fillRect(0, 0, w, h);
            Shape clip = g.getClip();
            g.clipRect(2, 2, w - 4, h - 4);
            if (current != null) {
                // The fallback mark scales with the banner: 62% of its height.
                paintArt(g, current, 0, 0, w, h, h * 0.62f);
            }
            // затемнение слева направо и снизу под текст
            g.setPaint(new LinearGradientPaint(0, 0, w, 0, new float[]{0f, 0.55f, 1f},
                    new Color[]{Theme.alpha(Theme.BG, 225), Theme.alpha(Theme.BG, 130), Theme.alpha(Theme.BG, 40)}));
            // Horizontal shade: alpha 225 at the left edge, 130 at 55% of the width and 40 at the
            // right.
            g.fillRect(0, 0, w, h);
            // The second pass covers only the lower 55%, from transparent at 45% of the height to
            // alpha 240 at the bottom, behind the status line and play bar.
            g.setPaint(new GradientPaint(0, h * 0.45f, Theme.alpha(Theme.BG, 0), 0, h, Theme.alpha(Theme.BG, 240)));
            g.fillRect(0, (int) (h * 0.45f), w, h);
            g.setClip(clip);
            g.dispose();
        }
    }

    // --- вкладка: текст + «кристалл» ---

    private final class Tab extends JComponent {
        /**
         * Also the CardLayout card name that showTab switches to.
         */
        final String id;
        private String title;
        private final Anim sel = new Anim(this, 0.25f);
        private final Anim hover = new Anim(this, 0.25f);

        Tab(String id, String title) {
            this.id = id;
            this.title = title;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                // Clicking a tab switches pages directly; unlike sidebar items it ignores the
                // locked flag.
                @Override public void mouseClicked(MouseEvent e) { showTab(id); }
                @Override public void mouseEntered(MouseEvent e) { hover.to(1f); }
                @Override public void mouseExited(MouseEvent e) { hover.to(0f); }
            });
        }

        /**
         * The width depends on the title, so revalidate lets the tab row re-lay out when the mods
         * count changes.
         */
        void setTitle(String value) {
            title = value;
            revalidate();
            repaint();
        }

        void setSelected(boolean value) { sel.to(value ? 1f : 0f); }

        @Override public Dimension getPreferredSize() {
            // Text width in the same bold 14 font used for painting plus 44px: 30 before the text
            // for the crystal and 14 after it.
            return new Dimension(getFontMetrics(Theme.font(Font.BOLD, 14)).stringWidth(title) + 44, 34);
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            int w = getWidth();
            int h = getHeight();
            float s = sel.get();
            float hv = hover.get();
            if (s > 0.01f || hv > 0.01f) {
                // Hover alone reaches half of the selected background.
                Theme.panel(g, 0, 0, w, h, Theme.mix(Theme.BG2, Theme.CARD2, Math.max(s, hv * 0.5f)));
            }
            // The crystal is centred at x 18 and turns from LINE to ACCENT as the tab becomes
            // selected.
            facet(g, 18, h / 2f, 5f, Theme.mix(Theme.LINE, Theme.ACCENT, s));
            g.setFont(Theme.font(Font.BOLD, 14));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Theme.mix(Theme.MUTED, Theme.TEXT, Math.max(s, hv)));
            g.drawString(title, 30, (h - fm.getHeight()) / 2 + fm.getAscent());
            g.dispose();
        }
    }

    // --- модовая лента, составные блоки ---

    private static final class ModsFlow extends JComponent {
        /**
         * null selects the plain chip style; otherwise each chip gets a dot in this colour.
         */
        private final Color tint;
        private List<String> mods = new ArrayList<>();
        private static final int H = 30;
        private static final int GAP = 8;

        ModsFlow(Color tint) { this.tint = tint; }

        /**
         * Copies the list and requests a new layout, since the preferred height depends on the
         * chips.
         */
        void set(List<String> value) {
            mods = new ArrayList<>(value);
            revalidate();
            repaint();
        }

        /**
         * Chips are laid out against the parent width minus 8px; before the parent has a width,
         * 670px is assumed.
         */
        private int width() {
            return getParent() != null && getParent().getWidth() > 0
                    ? getParent().getWidth() - 8 : TEXT_WIDTH + 30;
        }

        /**
         * Greedy left-to-right packing: a chip that would pass the width starts a new row unless
         * it is first in its row, so an overlong name still gets a row of its own. Example: width
         * 300 with three 120px chips puts two on row one (x 0 and 128) and moves the third to y =
         * 38.
         */
        private List<Rectangle> layoutChips(FontMetrics fm, int width) {
            List<Rectangle> rects = new ArrayList<>();
            int x = 0;
            int y = 0;
            for (String mod : mods) {
                // Padding is 38px with a dot (text starts 25px in) and 26px without (13px in).
                int w = fm.stringWidth(mod) + (tint != null ? 38 : 26);
                if (x > 0 && x + w > width) {
                    x = 0;
                    y += H + GAP;
                }
                rects.add(new Rectangle(x, y, w, H));
                x += w + GAP;
            }
            return rects;
        }

        /**
         * Height follows the last chip's row: for the example above 38 + 30 + 2 = 70. An empty
         * list reserves 24px for the placeholder line.
         */
        @Override public Dimension getPreferredSize() {
            if (mods.isEmpty()) return new Dimension(10, 24);
            List<Rectangle> rects = layoutChips(getFontMetrics(Theme.font(Font.BOLD, 12.5f)), width());
            Rectangle last = rects.get(rects.size() - 1);
            return new Dimension(width(), last.y + H + 2);
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            g.setFont(Theme.font(Font.BOLD, 12.5f));
            FontMetrics fm = g.getFontMetrics();
            if (mods.isEmpty()) {
                g.setFont(Theme.font(Font.PLAIN, 13.5f));
                g.setColor(Theme.MUTED);
                g.drawString("Список модов появится перед открытием.", 0, 16);
                g.dispose();
                return;
            }
            // Layout is recomputed with the same width function and font as getPreferredSize, so
            // painted chips match the reserved height while the parent width stays the same.
            List<Rectangle> rects = layoutChips(fm, width());
            for (int i = 0; i < rects.size(); i++) {
                Rectangle r = rects.get(i);
                if (tint != null) {
                    Theme.panel(g, r.x, r.y, r.width, r.height, Theme.CARD2);
                    g.setColor(tint);
                    g.fillRect(r.x + 12, r.y + 12, 6, 6);
                    g.setColor(Theme.TEXT);
                    g.drawString(mods.get(i), r.x + 25, r.y + (H - fm.getHeight()) / 2 + fm.getAscent());
                } else {
                    // In the plain style, names starting with 'Prime' get a magic-tinted fill,
                    // frame and text.
                    boolean prime = mods.get(i).startsWith("Prime");
                    g.setColor(prime ? Theme.mix(Theme.CARD, Theme.MAGIC, 0.2f) : Theme.CARD2);
                    g.fillRect(r.x, r.y, r.width, r.height);
                    Theme.frame(g, r.x, r.y, r.width, r.height, 2,
                            prime ? Theme.mix(Theme.EDGE, Theme.MAGIC, 0.55f) : Theme.EDGE);
                    g.setColor(prime ? Theme.MAGIC : Theme.TEXT);
                    g.drawString(mods.get(i), r.x + 13, r.y + (H - fm.getHeight()) / 2 + fm.getAscent());
                }
            }
            g.dispose();
        }
    }

    /**
     * Group header: a coloured square, the upper-cased title and the mod count in DIM 10px after
     * it. The title is drawn in the group colour, since the colour set for the square is still
     * active.
     */
    private static final class GroupHead extends JComponent {
        private final String title;
        private final int count;
        private final Color color;

        GroupHead(String title, int count, Color color) {
            this.title = title.toUpperCase();
            this.count = count;
            this.color = color;
        }

        @Override public Dimension getPreferredSize() { return new Dimension(10, 16); }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            g.setColor(color);
            g.fillRect(0, 3, 10, 10);
            g.setFont(Theme.font(Font.BOLD, 11.5f));
            FontMetrics fm = g.getFontMetrics();
            // Baseline that centres the text in the 16px height.
            int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(title, 18, y);
            g.setColor(Theme.DIM);
            g.drawString(String.valueOf(count), 18 + fm.stringWidth(title) + 10, y);
            g.dispose();
        }
    }

    /**
     * A row of equal cells, one per fact, each with an upper-cased label and a value, both cut
     * with an ellipsis to the cell width minus 24px.
     */
    private static final class Facts extends JComponent {
        private final List<ServerEntry.Fact> facts;
        private static final int GAP = 8;

        Facts(List<ServerEntry.Fact> facts) { this.facts = facts; }

        @Override public Dimension getPreferredSize() { return new Dimension(TEXT_WIDTH, 52); }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            int n = facts.size();
            int w = getWidth();
            int h = getHeight();
            // The list must be non-empty, since n divides the width. The last cell takes the
            // rounding remainder: width 641 with 3 facts gives cell (641 - 16) / 3 = 208, cells at
            // x 0, 216 and 432, and a last cell 209 wide.
            int cell = (w - GAP * (n - 1)) / n;
            for (int i = 0; i < n; i++) {
                ServerEntry.Fact fact = facts.get(i);
                int x = i * (cell + GAP);
                int cellWidth = i == n - 1 ? w - x : cell;
                g.setColor(Theme.FIELD);
                g.fillRect(x, 0, cellWidth, h);
                Theme.frame(g, x, 0, cellWidth, h, 2, Theme.EDGE);
                g.setFont(Theme.font(Font.BOLD, 10.5f));
                FontMetrics fmLabel = g.getFontMetrics();
                g.setColor(Theme.DIM);
                g.drawString(Theme.ellipsize(fact.label.toUpperCase(), fmLabel, cellWidth - 24), x + 12, 20);
                g.setFont(Theme.font(Font.BOLD, 13.5f));
                FontMetrics fmValue = g.getFontMetrics();
                g.setColor(Theme.TEXT);
                g.drawString(Theme.ellipsize(fact.value, fmValue, cellWidth - 24), x + 12, 40);
            }
            g.dispose();
        }
    }

    /**
     * Card for one feature: a stripe in the kind's colour, an optional tag, the title and up to
     * three wrapped lines of text.
     */
    private static final class FeatureCard extends JComponent {
        private final ServerEntry.Feature f;
        private final Color color;
        private static final int PAD = 14;

        FeatureCard(ServerEntry.Feature feature) {
            this.f = feature;
            this.color = kindColor(feature.kind);
        }

        @Override public Dimension getPreferredSize() { return new Dimension(320, 112); }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            int w = getWidth();
            int h = getHeight();
            Theme.panel(g, 0, 0, w, h, Theme.CARD2);
            g.setColor(color);
            g.fillRect(2, 2, 4, h - 4);
            // Text starts after the 4px stripe plus padding, at 18px, and keeps 14px clear on the
            // right.
            int tx = PAD + 4;
            int textWidth = w - tx - PAD;
            g.setFont(Theme.font(Font.BOLD, 10.5f));
            FontMetrics fmTag = g.getFontMetrics();
            if (!f.tag.isEmpty()) {
                // The tag is drawn in the kind colour still set from the stripe.
                g.drawString(Theme.ellipsize(f.tag.toUpperCase(), fmTag, textWidth), tx, 22);
            }
            g.setFont(Theme.font(Font.BOLD, 14.5f));
            FontMetrics fmTitle = g.getFontMetrics();
            g.setColor(Theme.TEXT);
            g.drawString(Theme.ellipsize(f.title, fmTitle, textWidth), tx, 43);
            g.setFont(Theme.font(Font.PLAIN, 12.5f));
            FontMetrics fmBody = g.getFontMetrics();
            g.setColor(Theme.MUTED);
            int textY = 63;
            // Body lines start at baseline 63 and step by the font height; longer text ends in an
            // ellipsis on the third line.
            for (String line : wrapLines(f.text, fmBody, textWidth, 3)) {
                g.drawString(line, tx, textY);
                textY += fmBody.getHeight();
            }
            g.dispose();
        }
    }

    // --- строка новости ---

    private final class NewsRow extends JComponent {
        private final NewsClient.Item it;
        private final int lines;
        private final Anim hover = new Anim(this, 0.25f);

        NewsRow(NewsClient.Item it, int lines) {
            this.it = it;
            this.lines = lines;
            // Only rows with a URL get the hand cursor, click handling and hover; other rows never
            // change their hover value.
            if (!it.url.isEmpty()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    @Override public void mouseClicked(MouseEvent e) {
                        if (openUrl != null) openUrl.accept(it.url);
                    }
                    @Override public void mouseEntered(MouseEvent e) { hover.to(1f); }
                    @Override public void mouseExited(MouseEvent e) { hover.to(0f); }
                });
            }
        }

        @Override public Dimension getPreferredSize() { return new Dimension(TEXT_WIDTH, 54); }
        @Override public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = Theme.smooth(gr);
            int w = getWidth();
            int h = getHeight();
            float hv = hover.get();
            Theme.panel(g, 0, 0, w, h, Theme.mix(Theme.CARD2, Theme.LINE, hv * 0.5f));
            g.setFont(Theme.font(Font.BOLD, 10.5f));
            g.setColor(Theme.ACCENT);
            // Meta line: the tag or 'Новость', then the date after a dot when present, all
            // upper-cased.
            String meta = (it.tag.isEmpty() ? "Новость" : it.tag)
                    + (it.date.isEmpty() ? "" : "  ·  " + it.date);
            g.drawString(meta.toUpperCase(), 14, 18);

            g.setFont(Theme.font(Font.BOLD, 14f));
            FontMetrics fmTitle = g.getFontMetrics();
            g.setColor(Theme.TEXT);
            // The title may take half the row but never less than 80px; the body fills what
            // remains after a 12px gap, minus 34px kept for the link icon.
            String title = Theme.ellipsize(it.title, fmTitle, Math.max(80, w / 2));
            g.drawString(title, 14, 40);
            int bodyX = 14 + fmTitle.stringWidth(title) + 12;
            g.setFont(Theme.font(Font.PLAIN, 12.5f));
            FontMetrics fmBody = g.getFontMetrics();
            g.setColor(Theme.MUTED);
            g.drawString(Theme.ellipsize(it.text, fmBody, w - bodyX - 34), bodyX, 40);
            if (!it.url.isEmpty()) {
                g.setColor(Theme.mix(Theme.DIM, Theme.ACCENT, hv));
                // The link icon is centred 18px from the right edge, tinted toward ACCENT on
                // hover.
                Icons.external(g, w - 18, h / 2f, 9f);
            }
            g.dispose();
        }
    }

    // --- переносы и прокрутка ---

    /** Переносит слова под ширину; если строк больше maxLines, последнюю обрезает с «…». */
    private static List<String> wrapLines(String text, FontMetrics fm, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splits on runs of whitespace after trimming. A word joins the line while it fits;
        // otherwise the line is closed and the word starts the next, so a single word wider than
        // width becomes its own line and is not broken.
        for (String word : text.trim().split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (fm.stringWidth(candidate) > width && line.length() != 0) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        // Empty or blank text yields an empty list: its only token is an empty word that never
        // starts a line.
        if (line.length() > 0) lines.add(line.toString());
        if (lines.size() > maxLines) {
            String last = lines.get(maxLines - 1) + " " + lines.get(maxLines);
            while (lines.size() > maxLines) lines.remove(lines.size() - 1);
            lines.set(maxLines - 1, Theme.ellipsize(last + "…", fm, width));
        }
        return lines;
    }

    /** Только вертикальная прокрутка с тонким ползунком без кнопок. */
    private static JScrollPane scroll(JComponent content) {
        // Content sits at NORTH of a wrapper so it keeps its preferred height and stays at the top
        // instead of stretching to the viewport.
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(content, BorderLayout.NORTH);
        // No horizontal scrollbar is ever shown, so content has to fit the viewport width.
        JScrollPane pane = new JScrollPane(wrap,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        pane.setBorder(null);
        pane.setViewportBorder(null);
        // Wheel and arrow steps move 16px per unit.
        pane.getVerticalScrollBar().setUnitIncrement(16);
        pane.getVerticalScrollBar().setOpaque(false);
        // The bar is 6px wide; the height given here is set by the layout anyway.
        pane.getVerticalScrollBar().setPreferredSize(new Dimension(6, 10));
        pane.getVerticalScrollBar().setUI(new javax.swing.plaf.basic.BasicScrollBarUI() {
            // Both arrow buttons are zero-sized, so the thumb can use the whole track.
            @Override protected JButton createDecreaseButton(int orientation) { return zero(); }
            @Override protected JButton createIncreaseButton(int orientation) { return zero(); }
            private JButton zero() {
                JButton button = new JButton();
                button.setPreferredSize(new Dimension(0, 0));
                return button;
            }
            // The track is left unpainted so only the thumb shows over the transparent background.
            @Override protected void paintTrack(Graphics g, JComponent comp, Rectangle bounds) { }
            @Override protected void paintThumb(Graphics gr, JComponent comp, Rectangle bounds) {
                // Nothing is painted when the thumb has no area.
                if (bounds.isEmpty()) return;
                Graphics2D g = Theme.smooth(gr);
                g.setColor(Theme.LINE);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g.dispose();
            }
        });
        return pane;
    }
}
