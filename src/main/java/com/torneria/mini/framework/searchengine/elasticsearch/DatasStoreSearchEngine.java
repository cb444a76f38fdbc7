package com.torneria.mini.framework.searchengine.elasticsearch;

import com.torneria.mini.framework.data.queries.datastore.DataStoreQuery;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecord;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponse;
import com.torneria.mini.framework.querybuilder.StoreQueryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data store searching engine uses a data store client and a data store query builder.
 * The client will search the data store server while the query builder will build the query object.
 *
 */
public class DatasStoreSearchEngine {
	
	public static final String APPEND_LIST = "append_list";
	private static final Logger LOGGER = LoggerFactory.getLogger(DatasStoreSearchEngine.class);
	private DataStoreElasticsearchServer server = null;
	private StoreQueryBuilder queryBuilder = null;
	
	/**
	 * Create a data store searching engine
	 * 
	 * @param queryBuilder
	 * @param server
	 * 				an Elasticsearch server client connected to a data store
	 */
	public DatasStoreSearchEngine(StoreQueryBuilder queryBuilder, DataStoreElasticsearchServer server) {
		this.server = server;
		this.queryBuilder = queryBuilder;		
	}

	/**
	 * Build a query object using this data store searching engine's query builder which is initiated in the constructor.
	 * Calling the query object against the server to retrieve data.
	 * 
	 * @param req
	 * @return
	 */
	public DataStoreSearchResponse doSearch(DataStoreRecord req) {

		// Construct the query object
		if (queryBuilder == null) {
			// Both checks return null instead of throwing, so callers of doSearch must handle a
			// null response.
			LOGGER.error("The query builder does not exist.");
			return null;
		}
		if (server == null) {
			LOGGER.error("The data store server does not exist.");
			return null;
		}
		// The server's key is passed to the builder. The request's start and limit become the
		// search offset and page size.
		DataStoreQuery query = queryBuilder.buildQuery(req, server.getDataStoreKey());
		return server.search(query, req.getStart(), req.getLimit());
	}

	/**
	 * This method tracks all the data records in a data store.
	 * 
	 * @return
	 */
	public DataStoreSearchResponse doSearch() {
		// track all
		if (server == null) {
			LOGGER.error("The data store server does not exist.");
			return null;
		}
		// Returns every record of the index in one response.
		return server.search();
	}

	
	/**
	 * Requires a non-null server; unlike doSearch, this method does not check for it.
	 */
	public String getDataStoreKey() {
		return server.getDataStoreKey();
	}

	/**
	 * Returns the data store query builder of this data store searching engine.
	 * 
	 * @return
	 */
	public StoreQueryBuilder getQueryBuilder() {
		return queryBuilder;
	}

	/**
	 * Updates the data store query builder of this data store searching engine with a given data store query builder.
	 * 
	 * @param queryBuilder
	 */
	public void setQueryBuilder(StoreQueryBuilder queryBuilder) {
		// Setting null here makes doSearch(req) log an error and return null.
		this.queryBuilder = queryBuilder;
	}

	/**
	 * Returns Elasticsearch server that this data store searching engine connected to.
	 * 
	 * @return
	 */
	public DataStoreElasticsearchServer getServer() {
		return server;
	}

	/**
	 * Updates Elasticsearch server of this data store searching engine with a given Elasticsearch server.
	 * 
	 * @param server
	 */
	public void setServer(DataStoreElasticsearchServer server) {
		// Setting null here makes both doSearch methods log an error and return null.
		this.server = server;
	}

	/**
	 * Returns mapping fields to support track mode (return all available fields in a data store).
	 * 
	 * @return
	 */
	public String[] getDataStoreMappings() {
		// Requires a non-null server.
		return server.getDataStoreMappings();
	}
	
}
