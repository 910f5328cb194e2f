/*
 * Reads JSON text into LinkedHashMap, ArrayList, Double, String, Boolean and null by recursive
 * descent from value(), with pos as the shared cursor, and writes such trees back; parse rejects
 * anything left after the first value.
 */
package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the API server replacement (see ApiServer): a minimal JSON reader and writer, so the
 * server runs on the bare JDK. Objects become LinkedHashMap, arrays ArrayList, numbers Double.
 */
final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed input. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.skipSpace();
		if (p.pos != text.length()) {
			throw p.error("trailing characters");
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text) {
		Object value = parse(text);
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("JSON object expected");
		}
		return (Map<String, Object>) value;
	}

	private Object value() {
		skipSpace();
		if (pos >= text.length()) {
			throw error("unexpected end");
		}
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			skipSpace();
			if (peek('}')) {
				return map;
			}
			do {
				skipSpace();
				String key = string();
				skipSpace();
				expect(':');
				map.put(key, value());
				skipSpace();
			} while (peek(','));
			expect('}');
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			pos++;
			skipSpace();
			if (peek(']')) {
				return list;
			}
			do {
				list.add(value());
				skipSpace();
			} while (peek(','));
			expect(']');
			return list;
		}
		if (c == '"') {
			return string();
		}
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		int start = pos;
		// Looser than the JSON grammar: Double.valueOf also takes forms such as "+1", ".5" or
		// "1.", which JSON rejects.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		try {
			return Double.valueOf(text.substring(start, pos));
		} catch (NumberFormatException e) {
			throw error("bad value");
		}
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				if (pos >= text.length()) {
					break;
				}
				char e = text.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (pos + 4 > text.length()) {
						throw error("bad escape");
					}
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				// Unlike JSON, which allows only a fixed set of escapes, any other escaped
				// character is kept as itself, so \x reads as x.
				default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
		throw error("unterminated string");
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean peek(char c) {
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw error("'" + c + "' expected");
		}
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON: " + message + " at " + pos);
	}

	/** Writes maps, lists, strings, numbers (whole numbers without a fraction), booleans and null. */
	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				writeString(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) value) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				sb.append((long) d);
			} else {
				sb.append(d);
			}
		} else if (value instanceof Boolean) {
			sb.append(value);
		} else {
			writeString(sb, value.toString());
		}
	}

	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
