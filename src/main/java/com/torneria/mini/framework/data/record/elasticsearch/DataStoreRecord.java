package com.torneria.mini.framework.data.record.elasticsearch;

/**
 * A data store record: a request to search with, or a record found by a search.
 *
 */
public interface DataStoreRecord {

	/**
	 * Returns the value of the named field, or null when the record does not hold it.
	 * 
	 * @param fieldName
	 * @return
	 */
	public String getField(String fieldName);

	/**
	 * Returns the offset to start from when the record is a request.
	 * 
	 * @return
	 */
	public int getStart();

	/**
	 * Returns the data count when the record is a request.
	 * 
	 * @return
	 */
	public int getLimit();
}
