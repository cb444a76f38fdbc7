package com.torneria.mini.framework.data.record.elasticsearch;

import java.util.List;
import java.util.Map;

/**
 * The response of a data store search.
 *
 */
public interface DataStoreSearchResponse {

	/**
	 * Returns the number of matching records.
	 * 
	 * @return
	 */
	public long getTotalRecords();

	/**
	 * Returns the index type the records come from.
	 * 
	 * @return
	 */
	public String getDataSource();

	/**
	 * Returns the found records, listed under their data store key.
	 * 
	 * @return
	 */
	public Map<String, List<DataStoreRecord>> getResponseRecordsList();
}
