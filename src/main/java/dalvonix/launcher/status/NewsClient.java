/*
 * Fetches a news feed over HTTP, parses its JSON and turns each usable entry into an immutable
 * Item, replacing embedded <t:seconds:style> markers with Russian-formatted dates or relative
 * phrases. fetch accepts a top-level array or an object holding a "news" or "items" array. It
 * skips non-object entries and entries whose title is empty after marker replacement, and stops
 * once limit items are collected. Missing fields fall back: the date comes from a numeric
 * published_at, the text from a whitespace-collapsed and shortened body, and the link from the
 * feed's own site root plus /news.
 */
package dalvonix.launcher.status;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;

/** Читает ленту новостей и приводит метки времени <t:unix:F> к локальному времени. */
public final class NewsClient {
    private NewsClient() {}

    public static final class Item {
        public final String title;
        public final String date;
        public final String text;
        public final String url;
        public final String tag;

        public Item(String title, String date, String text, String url, String tag) {
            this.title = title;
            this.date = date;
            this.text = text;
            this.url = url;
            this.tag = tag;
        }
    }

    /** Метки вида <t:1771397640:F>, <t:…:R> и т. д. */
    private static final Pattern TIMESTAMP = Pattern.compile("<t:(-?\\d{1,12})(?::([FfDdTtR]))?>");
    /**
     * Fixed Russian locale, so month and weekday names are always Russian whatever the JVM default
     * is.
     */
    private static final Locale RU = new Locale("ru", "RU");

    /**
     * Uses the current clock and the JVM default zone; the three-argument overload lets callers
     * pin both, which keeps the output reproducible.
     */
    static String stamps(String text) {
        return stamps(text, System.currentTimeMillis(), TimeZone.getDefault());
    }

    /**
     * Every match is handled with appendReplacement and appendTail, so text between markers is
     * copied unchanged and a marker whose style letter is not in the pattern is left as written.
     */
    static String stamps(String text, long nowMillis, TimeZone zone) {
        Matcher matcher = TIMESTAMP.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Markers carry seconds and Date wants milliseconds; twelve digits times 1000 still
            // fits in a long.
            long moment = Long.parseLong(matcher.group(1)) * 1000L;
            // A marker with no style is treated as "f" and falls through to the last, default
            // pattern.
            String style = matcher.group(2) == null ? "f" : matcher.group(2);
            String replacement;
            // Passes the signed difference, so a positive value means the moment lies in the
            // future.
            if (style.equals("R")) {
                replacement = relative(moment - nowMillis);
            } else {
                String pattern = style.equals("F")
                        ? "EEEE, d MMMM yyyy, HH:mm"
                        : style.equals("D") ? "d MMMM yyyy"
                        : style.equals("d") ? "dd.MM.yyyy"
                        : style.equals("T") ? "HH:mm:ss"
                        : style.equals("t") ? "HH:mm"
                        : "d MMMM yyyy, HH:mm";
                // Built per match and bound to the given zone, so one instant renders differently
                // for different zones.
                SimpleDateFormat format = new SimpleDateFormat(pattern, RU);
                format.setTimeZone(zone);
                replacement = format.format(new Date(moment));
            }
            // quoteReplacement stops a "$" or "\" in the formatted value from being read as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Under an hour it rounds to minutes with a floor of 1, so 20 seconds reads as one minute.
     * Under a day it rounds to hours, for example 5400 s, which is 1.5 h, rounds to 2 and gives "2
     * часа назад". Anything longer rounds to days.
     */
    private static String relative(long millis) {
        long seconds = Math.abs(millis) / 1000L;
        String unit;
        long amount;
        if (seconds < 3600) { amount = Math.max(1, Math.round(seconds / 60.0)); unit = plural(amount, "минуту", "минуты", "минут"); }
        else if (seconds < 86400) { amount = Math.round(seconds / 3600.0); unit = plural(amount, "час", "часа", "часов"); }
        else { amount = Math.round(seconds / 86400.0); unit = plural(amount, "день", "дня", "дней"); }
        // A difference of exactly zero counts as future ("через").
        return millis >= 0 ? "через " + amount + " " + unit : amount + " " + unit + " назад";
    }

    /**
     * Picks the Russian plural form: 11–19 take the "many" form; otherwise a last digit of 1 takes
     * "one" and 2–4 takes "few". So 21 → one, 12 → many, 3 → few.
     */
    private static String plural(long n, String one, String few, String many) {
        long tens = Math.abs(n) % 100;
        long ones = Math.abs(n) % 10;
        if (tens >= 11 && tens <= 19) return many;
        if (ones == 1) return one;
        if (ones >= 2 && ones <= 4) return few;
        return many;
    }

    /** Локализует время в тексте, сжимает пробелы и обрезает до 300 символов. */
    static String plain(String body) {
        // Markers are replaced before whitespace is collapsed, so spacing inside the replacements
        // is normalised too.
        String text = stamps(body).replaceAll("\\s+", " ").trim();
        // Longer text becomes its first 297 characters plus one ellipsis character, 298 in all.
        if (text.length() > 300) text = text.substring(0, 297) + "…";
        return text;
    }

    /** Адрес ленты → корень сайта → /news. */
    static String siteNews(String source) {
        // Keeps only the protocol and the authority (host, port, user info), dropping the path and
        // query; any parse failure yields "".
        try {
            URL url = new URL(source);
            return url.getProtocol() + "://" + url.getAuthority() + "/news";
        } catch (Exception ignored) {
            return "";
        }
    }

    public static List<Item> fetch(String url, int limit) throws Exception {
        Http.Response response = Http.get(url);
        // Any status other than 200, redirects included, aborts the whole fetch with the code in
        // the message.
        if (response.code != 200) {
            throw new Exception("HTTP " + response.code);
        }
        Object root = Json.parse(response.body);
        List<?> source;
        if (root instanceof List<?>) {
            source = (List<?>) root;
        } else if (root instanceof Map<?, ?>) {
            Map<?, ?> data = (Map<?, ?>) root;
            // A "news" key takes precedence over "items" whenever it is present.
            source = data.containsKey("news") ? Json.list(data, "news") : Json.list(data, "items");
        } else {
            // Any other JSON root yields an empty source and so no items.
            source = new ArrayList<>();
        }
        List<Item> items = new ArrayList<>();
        for (Object element : source) {
            if (!(element instanceof Map<?, ?>)) {
                continue;
            }
            Map<?, ?> data = (Map<?, ?>) element;
            // The title is marker-replaced before the emptiness check, so the check runs on the
            // rendered title.
            String title = stamps(Json.str(data, "title", ""));
            if (title.isEmpty()) {
                continue;
            }
            String date = Json.str(data, "date", "");
            Object epoch = data.get("published_at");
            if (date.isEmpty() && epoch instanceof Number) {
                // Only used when no date string is given; published_at is read as milliseconds and
                // formatted in the default zone.
                date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(((Number) epoch).longValue()));
            }
            String text = stamps(Json.str(data, "text", ""));
            if (text.isEmpty()) {
                text = plain(Json.str(data, "body", ""));
            }
            String link = Json.str(data, "url", "");
            // The site fallback depends only on the published_at key being present, whatever its
            // value type.
            if (link.isEmpty() && data.containsKey("published_at")) {
                link = siteNews(url);
            }
            items.add(new Item(title, date, text, link, Json.str(data, "tag", "")));
            // The limit is checked after adding, so one qualifying entry is still returned when
            // the limit is zero or negative.
            if (items.size() >= limit) {
                break;
            }
        }
        return items;
    }
}
