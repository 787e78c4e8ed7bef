// Part of the stand-in backend (StubServer): a tiny JSON reader (Map, List, String, Double, Boolean, null) and writer.
package com.galvevo.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String s) {
        return new Json(s).value();
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            for (Object x : (Collection<?>) o) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                write(x, b);
            }
            b.append(']');
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            // Numbers, booleans and null are written with StringBuilder.append, so null prints as
            // null and a Double 7.0 prints as 7.0.
            b.append(o);
        }
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object value() {
        ws();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (s.charAt(i) == '}') { i++; return m; }
            while (true) {
                ws();
                String k = (String) value();
                ws();
                i++; // ':'
                m.put(k, value());
                ws();
                if (s.charAt(i++) == '}') return m;
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (s.charAt(i) == ']') { i++; return l; }
            while (true) {
                l.add(value());
                ws();
                if (s.charAt(i++) == ']') return l;
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char x = s.charAt(i);
                if (x == '\\') {
                    x = s.charAt(++i);
                    if (x == 'u') { x = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                    else if (x == 'n') x = '\n';
                    else if (x == 't') x = '\t';
                    else if (x == 'r') x = '\r';
                    else if (x == 'b') x = '\b';
                    else if (x == 'f') x = '\f';
                }
                b.append(x);
            }
            i++;
            return b.toString();
        }
        int st = i;
        while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String w = s.substring(st, i);
        // Every number is read as a Double, so 7 comes back as 7.0 and is written back as 7.0, not
        // 7. A caller that needs an int must convert it.
        return w.equals("null") ? null : w.equals("true") || w.equals("false") ? (Object) Boolean.valueOf(w) : (Object) Double.valueOf(w);
    }
}
