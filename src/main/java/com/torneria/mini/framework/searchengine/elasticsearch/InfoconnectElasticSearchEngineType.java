package com.torneria.mini.framework.searchengine.elasticsearch;

/**
 * Infoconnect data store engine types which list all Infoconnect data store engines available in a framework.
 *
 */
public enum InfoconnectElasticSearchEngineType {
	
	/**
	 * Keys of the engine map; a type with no registered engine makes getSearchEngine return null.
	 */
	CONSUMER_US, CONSUMER_US_ADDRESS_HISTORY, LOOKUP

}
