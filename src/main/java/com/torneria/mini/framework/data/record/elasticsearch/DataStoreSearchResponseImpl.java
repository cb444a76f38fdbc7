package com.torneria.mini.framework.data.record.elasticsearch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data store search response whose records are kept by data store key in insertion order.
 *
 */
public class DataStoreSearchResponseImpl implements DataStoreSearchResponse {

	private long totalRecords = 0L;
	private String dataSource = null;
	private Map<String, List<DataStoreRecord>> responseRecordsList = new LinkedHashMap<String, List<DataStoreRecord>>();

	@Override
	public long getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(long totalRecords) {
		this.totalRecords = totalRecords;
	}

	@Override
	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Adds a record to the list under its data store key.
	 * 
	 * @param key
	 * @param record
	 */
	public void addSearchResultRecord(String key, DataStoreRecord record) {
		List<DataStoreRecord> recList = responseRecordsList.get(key);
		if (recList == null) {
			recList = new ArrayList<DataStoreRecord>();
			responseRecordsList.put(key, recList);
		}
		recList.add(record);
	}

	/**
	 * Returns the live map of records, so records put into it belong to this response.
	 */
	@Override
	public Map<String, List<DataStoreRecord>> getResponseRecordsList() {
		return responseRecordsList;
	}

	public void setResponseRecordsList(Map<String, List<DataStoreRecord>> responseRecordsList) {
		this.responseRecordsList = responseRecordsList;
	}
}
