/*
 * Reads and writes JSON by recursive descent. parse makes one instance holding the text and a
 * cursor i, which value, object, array, string, number and word move forward; each consumes
 * exactly its own token and leaves i just past it, and every error reports the cursor position.
 * Objects come back as insertion-ordered LinkedHashMap, arrays as ArrayList, whole numbers as Long
 * and other numbers as Double. The static str, num, bool, list and strList helpers read typed
 * fields with fallbacks, and write and writeCompact turn the same Map and List shapes back into
 * text.
 */
package dalvonix.launcher.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Небольшой разбор и запись JSON: объекты — Map с порядком ключей, массивы — List. */
public final class Json {
    /**
     * The text and the read cursor; an instance serves a single parse call, so the cursor never
     * needs a reset.
     */
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Bad text throws a RuntimeException (IllegalArgumentException). */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("JSON: пустой текст");
        Json p = new Json(text);
        Object value = p.value();
        // After the top value only whitespace may remain: "1 2" fails with extra text at position
        // 2.
        p.space();
        if (p.i != text.length()) throw p.error("лишний текст");
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object value = parse(text);
        if (!(value instanceof Map)) throw new IllegalArgumentException("JSON: ожидался объект");
        // The cast holds because object() only ever builds Map<String, Object>.
        return (Map<String, Object>) value;
    }

    public static String str(Map<?, ?> m, String key, String def) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : def;
    }

    public static long num(Map<?, ?> m, String key, long def) {
        Object v = m.get(key);
        // Any Number counts, and longValue truncates fractions: 2.9 gives 2, while the string "5"
        // gives the default.
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public static boolean bool(Map<?, ?> m, String key, boolean def) {
        Object v = m.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /** Never null: an absent key or a value that is not an array gives an empty list. */
    public static List<?> list(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<?>) v : Collections.emptyList();
    }

    /** The string items of an array; other items are skipped. */
    public static List<String> strList(Map<?, ?> m, String key) {
        List<String> out = new ArrayList<>();
        for (Object o : list(m, key)) {
            if (o instanceof String) out.add((String) o);
        }
        return out;
    }

    /** Pretty form with two-space indents, for files. */
    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, "  ", "\n");
        // The final newline ends the file text; nested calls never add one.
        return out.append('\n').toString();
    }

    /** One line, for request bodies. */
    public static String writeCompact(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value, null, "");
        return out.toString();
    }

    private static void write(StringBuilder out, Object v, String indent, String pad) {
        // pad is the line break plus the indent the enclosing level has reached, and inner adds
        // one more step. Tracing {"a":[1]}: the object uses inner "\n  " and the list "\n    ",
        // the closing ] gets "\n  " and } gets "\n", giving {\n  "a": [\n    1\n  ]\n}. In compact
        // mode inner and the closing pad are both empty.
        String inner = indent == null ? "" : pad + indent;
        String sep = indent == null ? ":" : ": ";
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // Empty containers print as {} or [] on one line, so no indent appears between the
            // brackets.
            if (m.isEmpty()) { out.append("{}"); return; }
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.append(first ? "" : ",").append(inner);
                first = false;
                // Keys go through String.valueOf, so a non-string map key is written as its text.
                quote(out, String.valueOf(e.getKey()));
                out.append(sep);
                write(out, e.getValue(), indent, inner);
            }
            out.append(indent == null ? "" : pad).append('}');
        } else if (v instanceof List) {
            List<?> l = (List<?>) v;
            if (l.isEmpty()) { out.append("[]"); return; }
            out.append('[');
            for (int k = 0; k < l.size(); k++) {
                out.append(k > 0 ? "," : "").append(inner);
                write(out, l.get(k), indent, inner);
            }
            out.append(indent == null ? "" : pad).append(']');
        } else if (v instanceof String) {
            quote(out, (String) v);
        } else if (v instanceof Enum) {
            // Enums are written by constant name as JSON strings.
            quote(out, ((Enum<?>) v).name());
        } else {
            // Numbers, booleans and null print as they are.
            out.append(v);
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    private Object value() {
        space();
        // Empty or whitespace-only text ends here, so parse("") fails rather than returning null.
        if (i >= s.length()) throw error("неожиданный конец");
        char c = s.charAt(i);
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            case 't': return word("true", Boolean.TRUE);
            case 'f': return word("false", Boolean.FALSE);
            // The literal becomes a Java null, so a parsed map may hold a key mapped to null.
            case 'n': return word("null", null);
            default:
                // A number may only start with a minus or a digit; a leading plus or dot is
                // rejected.
                if (c == '-' || c >= '0' && c <= '9') return number();
                throw error("неожиданный символ '" + c + "'");
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        space();
        // Checked before the loop so {} is accepted, while a trailing comma as in {"a":1,} fails
        // at the key check.
        if (peek('}')) return m;
        while (true) {
            space();
            if (i >= s.length() || s.charAt(i) != '"') throw error("ожидался ключ");
            String key = string();
            space();
            expect(':');
            // A repeated key overwrites the earlier value; the last value wins but the key keeps
            // its first position.
            m.put(key, value());
            space();
            if (peek('}')) return m;
            // Anything but a comma or a closing brace, such as a missing comma, fails here.
            expect(',');
        }
    }

    private List<Object> array() {
        List<Object> l = new ArrayList<>();
        i++;
        space();
        // [] is accepted here, while [1,] fails in value() on the ].
        if (peek(']')) return l;
        while (true) {
            l.add(value());
            space();
            if (peek(']')) return l;
            expect(',');
        }
    }

    private String string() {
        // Skips the opening quote; the loop ends just past the closing one.
        i++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw error("незакрытая строка");
            char c = s.charAt(i++);
            if (c == '"') return out.toString();
            // Raw control characters, a literal newline included, are rejected; they must arrive
            // escaped.
            if (c < 0x20) throw error("управляющий символ в строке");
            if (c != '\\') { out.append(c); continue; }
            if (i >= s.length()) throw error("незакрытая строка");
            char e = s.charAt(i++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw error("неполный \\u");
                    try {
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("неверный \\u");
                    }
                    i += 4;
                    break;
                default: throw error("неверная escape-последовательность");
            }
        }
    }

    private Object number() {
        int start = i;
        if (s.charAt(i) == '-') i++;
        int digits = i;
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        // At least one integer digit is required, so "-" or "-x" fails.
        if (i == digits) throw error("неверное число");
        boolean whole = true;
        if (i < s.length() && s.charAt(i) == '.') {
            whole = false;
            i++;
            int frac = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            // A dot needs digits after it, so "1." fails.
            if (i == frac) throw error("неверное число");
        }
        if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            whole = false;
            i++;
            if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
            int exp = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            if (i == exp) throw error("неверное число");
        }
        String text = s.substring(start, i);
        // Only text without fraction or exponent is tried as a long: "42" becomes Long 42, while
        // "1e2" becomes Double 100.0.
        if (whole) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException tooLarge) {
                // Integers beyond the long range fall back to Double, so 99999999999999999999
                // reads as 1.0E20, losing precision.
                return Double.parseDouble(text);
            }
        }
        return Double.parseDouble(text);
    }

    private Object word(String w, Object value) {
        // Only the first letter chose this method, so the whole word is checked: "tru" or "nul"
        // fails here.
        if (!s.startsWith(w, i)) throw error("неизвестное слово");
        i += w.length();
        return value;
    }

    private boolean peek(char c) {
        // The character is consumed only on a match, so callers can test for a closing bracket and
        // fall through to expect.
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!peek(c)) throw error("ожидался '" + c + "'");
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    /**
     * Returned rather than thrown so call sites can write throw error(...) as a statement that
     * ends the branch; the message carries the cursor where reading stopped.
     */
    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " (позиция " + i + ")");
    }
}
