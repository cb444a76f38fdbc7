package com.torneria.mini.framework.data.record.elasticsearch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data store record holding its field values by name, in the order they were set.
 *
 */
public class DataStoreRecordImpl implements DataStoreRecord {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private int start = 0;
	private int limit = 0;

	@Override
	public String getField(String fieldName) {
		return fields.get(fieldName);
	}

	/**
	 * Sets the value of the named field; a field set again keeps its place.
	 * 
	 * @param fieldName
	 * @param value
	 */
	public void setField(String fieldName, String value) {
		fields.put(fieldName, value);
	}

	@Override
	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public String toString() {
		return fields.toString();
	}
}
