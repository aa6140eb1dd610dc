/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.control.findersync;

import com.liferay.nativity.control.NativityMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON form of messages on the extension socket: {"command":"...","value":...}, one a line.
 * Values are null, booleans, numbers (Long or Double), strings, lists and maps.
 */
final class Json {

    private Json() {
    }

    static String encode(final NativityMessage message) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("command", message.getCommand());
        map.put("value", message.getValue());
        final StringBuilder out = new StringBuilder();
        write(out, map);
        return out.toString();
    }

    static NativityMessage decode(final String line) {
        final Parser parser = new Parser(line);
        final Object parsed = parser.value();
        parser.end();
        if(!(parsed instanceof Map)) {
            throw new IllegalArgumentException("Message is not an object: " + line);
        }
        final Map<?, ?> map = (Map<?, ?>) parsed;
        final Object command = map.get("command");
        if(!(command instanceof String)) {
            throw new IllegalArgumentException("Message without command: " + line);
        }
        return new NativityMessage((String) command, map.get("value"));
    }

    private static void write(final StringBuilder out, final Object value) {
        if(null == value) {
            out.append("null");
        }
        else if(value instanceof Boolean || value instanceof Number) {
            out.append(value);
        }
        else if(value instanceof Map) {
            out.append('{');
            boolean first = true;
            for(Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if(!first) {
                    out.append(',');
                }
                first = false;
                string(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        }
        else if(value instanceof Collection || value instanceof Object[]) {
            final Collection<?> items = value instanceof Collection ? (Collection<?>) value : List.of((Object[]) value);
            out.append('[');
            boolean first = true;
            for(Object item : items) {
                if(!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        }
        else {
            string(out, value.toString());
        }
    }

    private static void string(final StringBuilder out, final String s) {
        out.append('"');
        for(int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch(c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if(c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    }
                    else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(final String s) {
            this.s = s;
        }

        void end() {
            skip();
            if(pos != s.length()) {
                throw error("Trailing characters");
            }
        }

        Object value() {
            skip();
            if(pos >= s.length()) {
                throw error("Unexpected end");
            }
            final char c = s.charAt(pos);
            switch(c) {
                case '{':
                    return object();
                case '[':
                    return array();
                case '"':
                    return string();
                case 't':
                    return literal("true", Boolean.TRUE);
                case 'f':
                    return literal("false", Boolean.FALSE);
                case 'n':
                    return literal("null", null);
                default:
                    return number();
            }
        }

        private Map<String, Object> object() {
            final Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skip();
            if(peek() == '}') {
                pos++;
                return map;
            }
            while(true) {
                skip();
                if(peek() != '"') {
                    throw error("Expected key");
                }
                final String key = string();
                skip();
                expect(':');
                map.put(key, value());
                skip();
                if(peek() == ',') {
                    pos++;
                    continue;
                }
                expect('}');
                return map;
            }
        }

        private List<Object> array() {
            final List<Object> list = new ArrayList<>();
            pos++;
            skip();
            if(peek() == ']') {
                pos++;
                return list;
            }
            while(true) {
                list.add(value());
                skip();
                if(peek() == ',') {
                    pos++;
                    continue;
                }
                expect(']');
                return list;
            }
        }

        private String string() {
            expect('"');
            final StringBuilder out = new StringBuilder();
            while(true) {
                if(pos >= s.length()) {
                    throw error("Unterminated string");
                }
                final char c = s.charAt(pos++);
                if(c == '"') {
                    return out.toString();
                }
                if(c != '\\') {
                    out.append(c);
                    continue;
                }
                if(pos >= s.length()) {
                    throw error("Unterminated escape");
                }
                final char e = s.charAt(pos++);
                switch(e) {
                    case 'b':
                        out.append('\b');
                        break;
                    case 'f':
                        out.append('\f');
                        break;
                    case 'n':
                        out.append('\n');
                        break;
                    case 'r':
                        out.append('\r');
                        break;
                    case 't':
                        out.append('\t');
                        break;
                    case 'u':
                        if(pos + 4 > s.length()) {
                            throw error("Bad unicode escape");
                        }
                        out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default:
                        out.append(e);
                }
            }
        }

        private Object number() {
            final int start = pos;
            while(pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            final String token = s.substring(start, pos);
            if(token.isEmpty()) {
                throw error("Unexpected character");
            }
            try {
                if(token.contains(".") || token.contains("e") || token.contains("E")) {
                    return Double.valueOf(token);
                }
                return Long.valueOf(token);
            }
            catch(NumberFormatException e) {
                throw error("Bad number " + token);
            }
        }

        private Object literal(final String word, final Object value) {
            if(!s.startsWith(word, pos)) {
                throw error("Unexpected token");
            }
            pos += word.length();
            return value;
        }

        private char peek() {
            if(pos >= s.length()) {
                throw error("Unexpected end");
            }
            return s.charAt(pos);
        }

        private void expect(final char c) {
            if(peek() != c) {
                throw error("Expected '" + c + "'");
            }
            pos++;
        }

        private void skip() {
            while(pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException error(final String message) {
            return new IllegalArgumentException(message + " at " + pos + " in " + s);
        }
    }
}
