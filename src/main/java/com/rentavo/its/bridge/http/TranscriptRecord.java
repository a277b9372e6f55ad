/*
 * Immutable map of scalar fields that StateDeltaEncoder stores as its comparison base. Records are
 * built from pairs, copied from maps, or derived with with(), which returns a changed copy.
 */
package com.rentavo.its.bridge.http;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

/** Immutable transcript record whose fields are limited to scalar values. */
public final class TranscriptRecord extends AbstractMap<String,Object> {
	/**
	 * Always a map made or copied by this class and wrapped read-only, so it cannot change after
	 * construction.
	 */
	private final Map<String,Object> fields;

	/**
	 * Only String, Boolean, Long, Integer or null values pass; a Double or a nested map throws
	 * IllegalArgumentException.
	 */
	private TranscriptRecord(Map<String,Object> values) {
		for (Object value : values.values())
			if (value != null && !(value instanceof String) && !(value instanceof Boolean)
					&& !(value instanceof Long) && !(value instanceof Integer))
				throw new IllegalArgumentException("Transcript fields must be immutable scalar values");
		fields = Collections.unmodifiableMap(values);
	}

	public static TranscriptRecord create(Object... keyValuePairs) {
		return new TranscriptRecord(Json.createObject(keyValuePairs));
	}

	public static TranscriptRecord freeze(Map<String,Object> values) {
		// An existing record is returned as is, since it cannot change.
		if (values instanceof TranscriptRecord record) return record;
		return new TranscriptRecord(new LinkedHashMap<>(values));
	}

	public TranscriptRecord with(String key, Object value) {
		// The containsKey test makes setting an absent key to null still add it rather than return
		// this.
		if (fields.containsKey(key) && Objects.equals(fields.get(key), value)) return this;
		Map<String,Object> updated = new LinkedHashMap<>(fields);
		updated.put(key, value);
		return new TranscriptRecord(updated);
	}

	@Override public Object get(Object key){return fields.get(key);}
	@Override public void forEach(BiConsumer<? super String,? super Object> action){fields.forEach(action);}
	/**
	 * AbstractMap builds equals and hashCode from this entry set, so a record equals any map with
	 * the same entries, which the encoder's overlap test relies on.
	 */
	@Override public Set<Entry<String,Object>> entrySet(){return fields.entrySet();}
}
