/*
 * Turns nested maps, collections and scalars into JSON text with no outside library, recursing
 * into map values and collection items; createObject builds insertion-ordered maps so the output
 * stays in a fixed order.
 */
package com.rentavo.its.bridge.http;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Deterministic dependency-free serialisation of scalars, maps, and collections. */
public final class Json {
	/**
	 * Checks run in order: null, then Boolean or Number via toString, then Map, then Collection.
	 * Any other object is quoted as its toString text. Map keys are quoted from toString and
	 * follow the map's own iteration order.
	 */
	public static String serialize(Object value) {
		if (value == null) return "null";
		if (value instanceof Boolean || value instanceof Number) return value.toString();
		if (value instanceof Map<?, ?> source) {
			List<String> pairs = new ArrayList<>();
			source.forEach((key, item) -> pairs.add(serialize(key.toString()) + ":" + serialize(item)));
			return "{" + String.join(",", pairs) + "}";
		}
		if (value instanceof Collection<?> source) {
			List<String> items = new ArrayList<>();
			for (Object item : source) items.add(serialize(item));
			return "[" + String.join(",", items) + "]";
		}
		String text = value.toString();
		StringBuilder output = new StringBuilder("\"");
		for (char ch : text.toCharArray()) {
			if (ch == '"' || ch == '\\') output.append('\\').append(ch);
			else if (ch < 32 || ch == 0x2028 || ch == 0x2029) output.append(String.format("\\u%04x", (int) ch));
			else output.append(ch);
		}
		return output.append('"').toString();
	}

	/** Keeps JSON key order stable and nulls intact when built from alternating pairs. */
	public static Map<String, Object> createObject(Object... keyValuePairs) {
		// Even indexes are keys cast to String, and each following index is the value, which may
		// be null. A repeated key keeps its first position but takes the last value. An odd count
		// reads past the end and throws.
		Map<String, Object> result = new LinkedHashMap<>();
		for (int index = 0; index < keyValuePairs.length; index += 2)
			result.put((String) keyValuePairs[index], keyValuePairs[index + 1]);
		return result;
	}
}
