/*
 * A recursive-descent JSON reader with helpers to read the result back as typed values. parse
 * builds a new reader over the text, and value() looks at the first non-space character to hand
 * off to object(), array(), string(), number() or word(). Each of these moves the shared cursor
 * pos past what it reads, and object() and array() call value() again with the depth raised by
 * one. After the top value, parse allows only whitespace. The as* helpers turn parsed values into
 * typed ones, falling back to a default, and quote writes a string back as a JSON literal.
 */
package net.lorletix.control.core.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and string quoter for the update manifest and the AI answers, so the plug-in
 * needs no JSON library of its own.
 */
public final class Json {

    //Manifests and AI answers come from the network, so nesting is capped.
    private static final int MAX_DEPTH = 64;

    private final String text;
    /**
     * The only state that changes while reading; each parse call makes a new reader, so no cursor
     * is shared between calls.
     */
    private int pos;

    private Json(final String text) {
        this.text = text;
    }

    /**
     * Objects become insertion-ordered maps (manifest order matters), arrays lists, integers Long,
     * other numbers Double. Bad input, trailing text included, throws IllegalArgumentException.
     */
    public static Object parse(final String text) {
        final Json reader = new Json(text);
        // Depth starts at 0 and each object member or array element adds one, so a value at depth
        // 65 throws.
        final Object value = reader.value(0);
        reader.skipSpace();
        // For example "1 2" reads 1, skips the space and stops at "2", which is left over and
        // throws.
        if (reader.pos < text.length()) throw reader.error("unexpected text after the value");
        return value;
    }

    //A JSON string literal, quotes included; null is written as an empty string.
    public static String quote(final String value) {
        final String s = value == null ? "" : value;
        final StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // U+2028 and U+2029 are escaped as well: some readers treat them as line ends.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        return out.append('"').toString();
    }

    //Never null: anything that is not an object reads as an empty one, so callers can chain get().
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asObject(final Object value) {
        // Maps from parse always have String keys, because object() only accepts quoted keys.
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asArray(final Object value) {
        return value instanceof List<?> list ? (List<Object>) list : List.of();
    }

    //Numbers and booleans read as their text, so "version": 1.2 still gives "1.2".
    public static String asString(final Object value, final String def) {
        if (value instanceof String s) return s;
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        return def;
    }

    public static long asLong(final Object value, final long def) {
        return value instanceof Number n ? n.longValue() : def;
    }

    public static boolean asBool(final Object value, final boolean def) {
        // Only a real Boolean counts; the string "true" gives def.
        return value instanceof Boolean b ? b : def;
    }

    //A list gives its scalar elements as text.
    public static List<String> asStringList(final Object value) {
        final List<String> out = new ArrayList<>();
        for (final Object item : asArray(value)) {
            // Nulls, arrays and objects give null here and are dropped, so [1,"a",null,[2]] gives
            // ["1","a"].
            final String s = asString(item, null);
            if (s != null) out.add(s);
        }
        return out;
    }

    // ----------------------------------------------------------------- reader

    private Object value(final int depth) {
        if (depth > MAX_DEPTH) throw error("nested too deeply");
        skipSpace();
        if (pos >= text.length()) throw error("unexpected end");
        final char c = text.charAt(pos);
        return switch (c) {
            case '{' -> object(depth);
            case '[' -> array(depth);
            case '"' -> string();
            case 't' -> word("true", Boolean.TRUE);
            case 'f' -> word("false", Boolean.FALSE);
            case 'n' -> word("null", null);
            default -> {
                // A number may start only with '-' or a digit, so "+1" and ".5" throw here.
                if (c == '-' || (c >= '0' && c <= '9')) yield number();
                throw error("unexpected character '" + c + "'");
            }
        };
    }

    private Map<String, Object> object(final int depth) {
        final Map<String, Object> map = new LinkedHashMap<>();
        // The caller has already checked for '{', so this skips it without testing again.
        pos++;
        skipSpace();
        if (peek('}')) return map;
        while (true) {
            skipSpace();
            if (pos >= text.length() || text.charAt(pos) != '"') throw error("expected a key");
            final String key = string();
            skipSpace();
            expect(':');
            // A repeated key replaces the earlier value but keeps the earlier key's place in the
            // order.
            map.put(key, value(depth + 1));
            skipSpace();
            if (peek('}')) return map;
            // After a comma the loop needs another key, so a trailing comma, as in {"a":1,},
            // throws "expected a key".
            expect(',');
        }
    }

    private List<Object> array(final int depth) {
        final List<Object> list = new ArrayList<>();
        pos++;
        skipSpace();
        if (peek(']')) return list;
        while (true) {
            // A trailing comma, as in [1,], makes value() meet ']' and throw.
            list.add(value(depth + 1));
            skipSpace();
            if (peek(']')) return list;
            expect(',');
        }
    }

    private String string() {
        pos++;
        final StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            final char c = text.charAt(pos++);
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // A backslash as the last character leaves the loop and ends in "unterminated string".
            if (pos >= text.length()) break;
            final char e = text.charAt(pos++);
            switch (e) {
                case '"', '\\', '/' -> out.append(e);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (pos + 4 > text.length()) throw error("short \\u escape");
                    try {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (final NumberFormatException bad) {
                        throw error("bad \\u escape");
                    }
                    pos += 4;
                }
                default -> throw error("bad escape \\" + e);
            }
        }
        throw error("unterminated string");
    }

    private Object number() {
        final int start = pos;
        if (text.charAt(pos) == '-') pos++;
        boolean decimal = false;
        // The scan accepts any mix of digits and . e E + - and leaves the checking to the parsers
        // below: "1-2" is read whole, then fails as a double and throws "bad number 1-2".
        while (pos < text.length()) {
            final char c = text.charAt(pos);
            if (c >= '0' && c <= '9') {
                pos++;
            } else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                decimal = true;
                pos++;
            } else {
                break;
            }
        }
        final String digits = text.substring(start, pos);
        try {
            // An integer outside long's range, such as 9223372036854775808, fails here and comes
            // back as a Double; "12e3" skips this step and gives 12000.0.
            if (!decimal) return Long.parseLong(digits);
        } catch (final NumberFormatException tooLong) {
            //falls through to a double
        }
        try {
            return Double.parseDouble(digits);
        } catch (final NumberFormatException bad) {
            throw error("bad number " + digits);
        }
    }

    private Object word(final String word, final Object value) {
        // Only the prefix is checked, so in "trueX" the "X" is left for the caller, which throws
        // on it.
        if (!text.startsWith(word, pos)) throw error("unexpected word");
        pos += word.length();
        return value;
    }

    /**
     * Consumes the character only when it matches, so a failed peek leaves pos where it was.
     */
    private boolean peek(final char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(final char c) {
        if (!peek(c)) throw error("expected '" + c + "'");
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    /**
     * The position reported is the cursor when the error is built, which is past any characters
     * already consumed.
     */
    private IllegalArgumentException error(final String what) {
        return new IllegalArgumentException("Invalid JSON at " + pos + ": " + what);
    }
}
