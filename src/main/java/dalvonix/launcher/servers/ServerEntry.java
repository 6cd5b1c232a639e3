/*
 * Holds one immutable server entry for the launcher's list: its connection address, where its
 * manifest and files come from, the Java major version it needs, whether it is open, and optional
 * showcase content. fromJson builds an entry from a parsed JSON object, filling defaults for
 * absent keys and handing the showcase block to info, which drops malformed items. The full
 * constructor checks the id, the Java version and both URLs, and the shorter constructor delegates
 * to it, so every entry has passed those checks. Lists inside Info and ModGroup are copied into
 * unmodifiable lists.
 */
package dalvonix.launcher.servers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.util.Json;

/** Один сервер из списка серверов. */
public final class ServerEntry {

    /**
     * SOON entries are never playable, whatever their URLs.
     */
    public enum State { OPEN, SOON }

    public final String id;
    public final String name;
    public final String tagline;
    public final String version;       // "1.20.1", "1.7.10" — для витрины
    public final String host;
    public final int port;
    public final String manifestUrl;
    public final String filesBaseUrl;
    /**
     * Limited by the constructor to 8, 17, 21 or 25.
     */
    public final int javaMajor;
    public final State state;
    /** Папка игры для этого сервера. */
    public final String localGameDir;
    /** launch.json локальной сборки. */
    public final String localLaunchJson;
    /** Дополнительная информация для витрины; при отсутствии блока — {@link Info#EMPTY}. */
    public final Info info;

    /** Обогащённая инфо-часть витрины (баннер + вкладки). Все поля опциональны. */
    public static final class Info {
        /**
         * Built with the short constructor, so every list is empty and modTotal is 0.
         */
        public static final Info EMPTY = new Info("", "", "", Collections.<String>emptyList(), "");

        public final String description;
        public final String mode;
        public final String wipe;
        public final List<String> mods;
        public final String banner;
        public final List<Fact> facts;
        public final List<Feature> features;
        public final List<ModGroup> modGroups;
        public final List<Link> links;
        /** Сколько модов в сборке (если известно); {@code 0} — посчитать по {@link #mods}/{@link #modGroups}. */
        public final int modTotal;

        /** Конструктор без фактов/фич/групп/ссылок, modTotal считается по спискам. */
        public Info(String description, String mode, String wipe,
                    List<String> mods, String banner) {
            this(description, mode, wipe, mods, banner, null, null, null, null, 0);
        }

        public Info(String description, String mode, String wipe,
                    List<String> mods, String banner,
                    List<Fact> facts, List<Feature> features,
                    List<ModGroup> modGroups, List<Link> links,
                    int modTotal) {
            // A negative total is clamped to 0, which makes modCount fall back to counting the
            // lists.
            this.modTotal = Math.max(0, modTotal);
            // Only banner gets a null default; the other strings are stored as given.
            this.banner = banner == null ? "" : banner;
            this.description = description;
            this.mode = mode;
            this.wipe = wipe;
            // The caller's list is copied, so later changes to it do not reach this Info.
            this.mods = Collections.unmodifiableList(new ArrayList<String>(mods));
            this.facts = copy(facts);
            this.features = copy(features);
            this.modGroups = copy(modGroups);
            this.links = copy(links);
        }

        /** Полное количество модов для бейджа витрины (с учётом явного {@link #modTotal}). */
        public int modCount() {
            // An explicit total wins. Otherwise groups are counted when there are any: with
            // modTotal 0 and groups of 3 and 4 mods the result is 7, and the flat mods list is
            // ignored.
            if (modTotal > 0) return modTotal;
            if (modGroups.isEmpty()) return mods.size();
            int n = 0;
            for (ModGroup g : modGroups) n += g.mods.size();
            return n;
        }

        /**
         * A null list becomes an empty immutable list, so callers can iterate without null checks.
         */
        private static <T> List<T> copy(List<T> in) {
            if (in == null) return Collections.emptyList();
            return Collections.unmodifiableList(new ArrayList<T>(in));
        }
    }

    public static final class Fact {
        public final String label;
        public final String value;
        public Fact(String label, String value) { this.label = label; this.value = value; }
    }

    public static final class Feature {
        public final String kind;
        public final String tag;
        public final String title;
        public final String text;
        public Feature(String kind, String tag, String title, String text) {
            this.kind = kind; this.tag = tag; this.title = title; this.text = text;
        }
    }

    public static final class ModGroup {
        public final String kind;
        public final String title;
        public final List<String> mods;
        public ModGroup(String kind, String title, List<String> mods) {
            this.kind = kind;
            this.title = title;
            // Copied into an unmodifiable list, like the lists in Info.
            this.mods = Collections.unmodifiableList(new ArrayList<String>(mods));
        }
    }

    public static final class Link {
        public final String title;
        public final String url;
        public Link(String title, String url) { this.title = title; this.url = url; }
    }

    public ServerEntry(String id, String name, String tagline, String version,
                       String host, int port, String manifestUrl, String filesBaseUrl,
                       int javaMajor, State state, String localGameDir, String localLaunchJson) {
        this(id, name, tagline, version, host, port, manifestUrl, filesBaseUrl,
                javaMajor, state, localGameDir, localLaunchJson, Info.EMPTY);
    }

    public ServerEntry(String id, String name, String tagline, String version,
                       String host, int port, String manifestUrl, String filesBaseUrl,
                       int javaMajor, State state, String localGameDir, String localLaunchJson,
                       Info info) {
        // An id must start with a lowercase letter or a digit and have at most 32 characters from
        // lowercase letters, digits, "_" and "-": "main_1" passes, "Main" is rejected.
        if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,31}")) {
            throw new IllegalArgumentException("Неверный id сервера: " + id);
        }
        if (javaMajor != 8 && javaMajor != 17 && javaMajor != 21 && javaMajor != 25) {
            throw new IllegalArgumentException(
                    "Сервер " + id + ": неизвестная версия Java " + javaMajor);
        }
        this.id = id;
        this.name = name;
        this.tagline = tagline;
        this.version = version;
        this.host = host;
        this.port = port;
        this.manifestUrl = manifestUrl;
        this.filesBaseUrl = filesBaseUrl;
        this.javaMajor = javaMajor;
        this.state = state;
        this.localGameDir = localGameDir;
        this.localLaunchJson = localLaunchJson;
        // A null info becomes Info.EMPTY, so the info field is never null.
        this.info = info == null ? Info.EMPTY : info;

        // Empty URLs are allowed, for example for an entry that only has a local launch.json;
        // non-empty ones must pass LauncherConfig.safeUrl or construction fails.
        if (!manifestUrl.isEmpty() && !LauncherConfig.safeUrl(manifestUrl)) {
            throw new IllegalArgumentException(
                    "Сервер " + id + ": манифест только по https");
        }
        if (!filesBaseUrl.isEmpty() && !LauncherConfig.safeUrl(filesBaseUrl)) {
            throw new IllegalArgumentException(
                    "Сервер " + id + ": файлы только по https");
        }
    }

    /**
     * Defaults fill absent keys: port 25565, Java 8, the name "Сервер". The id default is null,
     * which the constructor rejects. Only "soon", in any letter case, gives SOON; any other state
     * is OPEN. Numbers are read as long and cast to int.
     */
    static ServerEntry fromJson(Map<String, Object> o) {
        return new ServerEntry(
                Json.str(o, "id", null),
                Json.str(o, "name", "Сервер"),
                Json.str(o, "tagline", ""),
                Json.str(o, "version", ""),
                Json.str(o, "host", ""),
                (int) Json.num(o, "port", 25565L),
                Json.str(o, "manifest", ""),
                Json.str(o, "filesBaseUrl", ""),
                (int) Json.num(o, "java", 8L),
                "soon".equalsIgnoreCase(Json.str(o, "state", "open"))
                        ? State.SOON : State.OPEN,
                Json.str(o, "localGameDir", ""),
                Json.str(o, "localLaunchJson", ""),
                info(o));
    }

    /** Разбор необязательных полей витрины. Невалидные элементы просто пропускаются. */
    private static Info info(Map<String, Object> o) {
        List<Fact> facts = new ArrayList<Fact>();
        // A fact is kept only when both label and value are non-empty; items that are not objects
        // are skipped.
        for (Object x : Json.list(o, "facts")) {
            if (!(x instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> f = (Map<String, Object>) x;
            String label = Json.str(f, "label", "");
            String value = Json.str(f, "value", "");
            if (!label.isEmpty() && !value.isEmpty()) facts.add(new Fact(label, value));
        }

        List<Feature> features = new ArrayList<Feature>();
        // A feature needs a title; kind, tag and text may be empty.
        for (Object x : Json.list(o, "features")) {
            if (!(x instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> f = (Map<String, Object>) x;
            String title = Json.str(f, "title", "");
            if (title.isEmpty()) continue;
            features.add(new Feature(
                    Json.str(f, "kind", ""),
                    Json.str(f, "tag", ""),
                    title,
                    Json.str(f, "text", "")));
        }

        List<ModGroup> groups = new ArrayList<ModGroup>();
        for (Object x : Json.list(o, "modGroups")) {
            if (!(x instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> g = (Map<String, Object>) x;
            // Groups with no mods are dropped, so they never add zero to modCount.
            List<String> members = Json.strList(g, "mods");
            if (members.isEmpty()) continue;
            groups.add(new ModGroup(
                    Json.str(g, "kind", ""),
                    Json.str(g, "title", ""),
                    members));
        }

        List<Link> links = new ArrayList<Link>();
        for (Object x : Json.list(o, "links")) {
            if (!(x instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> l = (Map<String, Object>) x;
            String title = Json.str(l, "title", "");
            String url = Json.str(l, "url", "");
            // A link needs a title and a URL that passes safeUrl, the same check used for the
            // manifest URL.
            if (title.isEmpty() || !LauncherConfig.safeUrl(url)) continue;
            links.add(new Link(title, url));
        }

        // modTotal defaults to 0, which leaves the mod count to be computed from the lists.
        return new Info(
                Json.str(o, "description", ""),
                Json.str(o, "mode", ""),
                Json.str(o, "wipe", ""),
                Json.strList(o, "mods"),
                Json.str(o, "banner", ""),
                facts,
                features,
                groups,
                links,
                (int) Json.num(o, "modTotal", 0L));
    }

    /** Можно ли запустить: открыт и есть либо манифест, либо launch.json. */
    public boolean playable() {
        // An open entry with only a local launch.json is still playable, for example.
        return state == State.OPEN && (!manifestUrl.isEmpty() || !localLaunchJson.isEmpty());
    }

    /** Адрес для отображения; стандартный порт не показывается. */
    public String address() {
        if (host.isEmpty()) return "";
        // The default port 25565 is hidden, so port 25566 gives "host:25566" and port 25565 gives
        // just the host.
        return host + (port == 25565 ? "" : ":" + port);
    }

    /** База для файлов сборки; если не задана — вырезается из URL манифеста. */
    public String filesBase() {
        if (!filesBaseUrl.isEmpty()) return filesBaseUrl;
        // The manifest URL is cut after its last "/", so "a/b/manifest.json" gives "a/b/". A URL
        // with no slash gives an empty base.
        int cut = manifestUrl.lastIndexOf('/');
        return cut < 0 ? "" : manifestUrl.substring(0, cut + 1);
    }
}
