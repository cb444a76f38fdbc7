package com.torneria.mini.framework.searchengine.elasticsearch;

/**
 * This Enum class provides data store searching engine types which list all data store searching engines
 * available in a framework.
 *
 */
public enum DataStoreSearchEngineType {
	
	/**
	 * Keys of the engine map; a type with no registered engine makes getSearchEngine return null.
	 */
	CONSUMER, BUSINESS, EMAIL

}
