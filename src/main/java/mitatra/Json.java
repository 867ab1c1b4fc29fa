/*
 * Converts between JSON text and plain Java values. parse walks the text with a Reader that keeps
 * one position and builds LinkedHashMaps, ArrayLists, Strings, Longs, Doubles, Booleans and nulls.
 * write and pretty walk such values recursively into a StringBuilder. obj and arr build values;
 * map, list, str, num and bool read them back leniently, giving null or a default when the shape
 * does not match instead of throwing. Only parse throws, with an IllegalArgumentException that
 * names the position where reading stopped.
 */
package mitatra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer over Map / List / String / Number / Boolean / null. Objects are
 * mutable LinkedHashMaps; entries whose value is null are left out when written, so callers can
 * write {@code x ? true : null} to drop a field.
 */
public final class Json {

    private Json() {}

    /** A mutable object from alternating keys and values. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Pairs are taken two at a time, so with an odd count the last key has no value and is
        // dropped. Keys become text by String.valueOf, so obj(1, "x") has the key "1". A repeated
        // key keeps its last value.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    /** A mutable list of the items. */
    public static List<Object> arr(Object... items) {
        // Copied into an ArrayList because Arrays.asList is fixed-size, so callers can still add
        // to the result.
        return new ArrayList<>(Arrays.asList(items));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object o) {
        // Only that the value is a Map is tested, not that its keys are strings; anything else,
        // null included, gives null.
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    public static String str(Map<String, Object> m, String key) {
        return str(m, key, null);
    }

    /** The value as text: strings as they are, numbers and booleans as their text. */
    public static String str(Map<String, Object> m, String key, String def) {
        // A null map reads as a missing key. Lists and maps come back as compact JSON text, so a
        // value [1,2] gives "[1,2]".
        Object v = m == null ? null : m.get(key);
        if (v == null) return def;
        return v instanceof String s ? s : v instanceof Number || v instanceof Boolean ? v.toString() : write(v);
    }

    public static int num(Map<String, Object> m, String key, int def) {
        Object v = m == null ? null : m.get(key);
        // intValue narrows, so 2.9 reads as 2. A string is trimmed and parsed as a decimal int, so
        // " 7 " gives 7 and "7.5" gives def.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static boolean bool(Map<String, Object> m, String key, boolean def) {
        Object v = m == null ? null : m.get(key);
        // Only the words true and false count, in any case; "yes" or the number 1 fall back to
        // def.
        if (v instanceof Boolean b) return b;
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")))
            return Boolean.parseBoolean(s);
        return def;
    }

    // ---- writing ----

    public static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        // A null indent selects the compact form: newline() then writes nothing, and a key is
        // followed by a colon with no space.
        write(sb, o, null, "");
        return sb.toString();
    }

    /** Indented by two spaces a level. */
    public static String pretty(Object o) {
        StringBuilder sb = new StringBuilder();
        // Example: pretty(obj("a", 1)) gives an opening brace, a line break, two spaces, "a": 1, a
        // line break and the closing brace.
        write(sb, o, "  ", "");
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o, String indent, String at) {
        // inner is the indent of this value's members, one level deeper than at, which is the
        // indent of its closing bracket.
        String inner = indent == null ? null : at + indent;
        if (o instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Null-valued entries are skipped before the comma logic, so dropping a field
                // never leaves a stray comma: obj("a", 1, "b", null) writes {"a":1}.
                if (e.getValue() == null) continue;
                if (!first) sb.append(',');
                first = false;
                newline(sb, inner);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(indent == null ? ":" : ": ");
                write(sb, e.getValue(), indent, inner);
            }
            // An empty map gets no line break, so it prints as {} in both forms.
            if (!first) newline(sb, indent == null ? null : at);
            sb.append('}');
        } else if (o instanceof List<?> l) {
            // Unlike map entries, null list items are kept and written as null, so item positions
            // stay the same.
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                newline(sb, inner);
                write(sb, l.get(i), indent, inner);
            }
            if (!l.isEmpty()) newline(sb, indent == null ? null : at);
            sb.append(']');
        } else if (o instanceof String s) {
            quote(sb, s);
        } else if (o instanceof Double d && (d.isNaN() || d.isInfinite())
                || o instanceof Float f && (f.isNaN() || f.isInfinite())) {
            // JSON has no literal for NaN or infinity, so these are written as null.
            sb.append("null");
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            // Also covers null itself, which StringBuilder appends as the word null.
            sb.append(o);
        } else {
            // Any other object, such as a LocalDate or an enum, is written as its toString in
            // quotes.
            quote(sb, o.toString());
        }
    }

    private static void newline(StringBuilder sb, String indent) {
        if (indent != null) sb.append('\n').append(indent);
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    // ---- reading ----

    /** The value of the text; IllegalArgumentException when it is not one JSON value. */
    public static Object parse(String text) {
        // Whitespace around the value is allowed, but anything else after it is an error: for "1
        // 2" the number ends at 1, skip moves to 2, and parse fails at position 2.
        Reader r = new Reader(text);
        r.skip();
        Object v = r.value();
        r.skip();
        if (r.pos < text.length()) throw r.error("unexpected text after the value");
        return v;
    }

    private static final class Reader {
        final String s;
        int pos;

        Reader(String s) { this.s = s; }

        IllegalArgumentException error(String what) {
            // pos is where reading stopped, so each message points at or just past the offending
            // character.
            return new IllegalArgumentException(what + " at position " + pos);
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        char peek() {
            // Every read goes through peek, so text that ends early, such as an unclosed string or
            // array, is reported as unexpected end of input rather than an index error.
            if (pos >= s.length()) throw error("unexpected end of input");
            return s.charAt(pos);
        }

        void expect(char c) {
            if (peek() != c) throw error("expected '" + c + "'");
            pos++;
        }

        Object value() {
            char c = peek();
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return word("true", Boolean.TRUE);
                case 'f': return word("false", Boolean.FALSE);
                case 'n': return word("null", null);
                default:
                    // A number may only start with a minus or a digit; a leading plus or dot is
                    // refused here.
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected character '" + c + "'");
            }
        }

        Object word(String w, Object v) {
            // Only the start of the word is matched, so "trueish" reads as true and then fails in
            // parse as text after the value.
            if (!s.startsWith(w, pos)) throw error("expected " + w);
            pos += w.length();
            return v;
        }

        Map<String, Object> object() {
            expect('{');
            Map<String, Object> m = new LinkedHashMap<>();
            skip();
            // The empty case is handled before the loop, so a trailing comma such as {"a":1,}
            // fails with expected a key.
            if (peek() == '}') { pos++; return m; }
            while (true) {
                skip();
                if (peek() != '"') throw error("expected a key");
                String k = string();
                skip();
                expect(':');
                skip();
                // A repeated key overwrites the earlier value and keeps the first one's place in
                // the order.
                m.put(k, value());
                skip();
                if (peek() == ',') { pos++; continue; }
                expect('}');
                return m;
            }
        }

        List<Object> array() {
            expect('[');
            List<Object> l = new ArrayList<>();
            skip();
            // As in object, [1,] is refused: after the comma value() meets the bracket and reports
            // an unexpected character.
            if (peek() == ']') { pos++; return l; }
            while (true) {
                skip();
                l.add(value());
                skip();
                if (peek() == ',') { pos++; continue; }
                expect(']');
                return l;
            }
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                // pos moves past the character before it is judged, so an error here reports the
                // position just after it.
                pos++;
                if (c == '"') return sb.toString();
                // Raw control characters, line breaks included, must be escaped inside a string.
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') { sb.append(c); continue; }
                char e = peek();
                pos++;
                switch (e) {
                    case '"', '\\', '/' -> sb.append(e);
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        // Exactly four hex digits are taken. A surrogate pair arrives as two
                        // escapes, each appended as one char.
                        if (pos + 4 > s.length()) throw error("bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                    }
                    default -> throw error("bad escape '\\" + e + "'");
                }
            }
        }

        Number number() {
            int start = pos;
            // charAt needs no bounds check here because value() calls number only after peek saw a
            // minus or a digit.
            if (s.charAt(pos) == '-') pos++;
            // The scan is greedy over digits and . e E + -, and any of the non-digits marks the
            // number as not whole: "12" becomes Long 12, while "1.5e3" becomes Double 1500.0.
            boolean whole = true;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') pos++;
                else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') { whole = false; pos++; }
                else break;
            }
            String t = s.substring(start, pos);
            try {
                // A malformed run such as "1-2", or a whole number beyond the long range, makes
                // the parse throw; that is caught below.
                return whole ? (Number) Long.parseLong(t) : (Number) Double.parseDouble(t);
            } catch (NumberFormatException e) {
                // pos is set back so that the error points at the number's first character.
                pos = start;
                throw error("bad number '" + t + "'");
            }
        }
    }
}
