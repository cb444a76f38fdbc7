package com.torneria.mini.framework.searchengine.elasticsearch;

import com.torneria.mini.framework.data.queries.datastore.DataStoreQuery;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponse;

/**
 * A client connects to the data store which is an Elasticsearch cluster server.
 * 
 *
 */
public interface DataStoreElasticsearchServer {
	
	/**
	 * Return a unique data store key in the index. 
	 * 
	 * @return
	 */
	public String getDataStoreKey();
	
	/**
	 * Disconnect the client 
	 * also stop the client node.
	 */
	public void shutdown();
	
	/**
	 * Query the data store with a query string and then return the matching data records.
	 * 
	 * @param query
	 * 			  will search the data index
	 * @param start
	 * 			  Offset to start from
	 * @param count
	 * 			  Data count
	 * @return
	 */
	public DataStoreSearchResponse search(DataStoreQuery query, int start, int count);
	
	/**
	 * Return all the data records in the index which is specified by this client.
	 * 
	 * @return
	 */
	public DataStoreSearchResponse search();
	
	/**
	 * Returns the IP list used by this client to connect with data store.
	 * 
	 * @return
	 */
	public String[] getIpList();
	
	/**
	 * Returns the cluster name to which this client is connected.
	 * 
	 * @return
	 */
	public String getServerClusterName();

	/**
	 * Returns the index list to which this client is connecting.
	 * 
	 * @return
	 */
	public String[] getIndexList();
	
	/**
	 * Returns the index type list to which this client is connecting.
	 * 
	 * @return
	 */
	public String[] getIndexTypeList();
	
	/**
	 * Returns the data store mapping fields.
	 * It is used for track mode (show all fields)
	 *  
	 * @return
	 */
	public String[] getDataStoreMappings();
	
	/**
	 * Returns the data store port number
	 *  
	 * @return
	 */
	public int getPort();

}
