package com.torneria.mini.framework.querybuilder;

import com.torneria.mini.framework.data.queries.datastore.DataStoreQuery;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecord;

/**
 * Builds a data store query from a request record.
 * The library's caller hands an implementation to the data store searching engine.
 *
 */
public interface StoreQueryBuilder {

	/**
	 * Build the query that searches the data store for the given request.
	 * 
	 * @param record
	 * 			  the request record
	 * @param dataStoreKey
	 * 			  the unique data store key of the searched index
	 * @return
	 */
	public DataStoreQuery buildQuery(DataStoreRecord record, String dataStoreKey);
}
