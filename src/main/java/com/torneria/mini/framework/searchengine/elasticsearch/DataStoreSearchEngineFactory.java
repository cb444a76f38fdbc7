package com.torneria.mini.framework.searchengine.elasticsearch;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data store search engine factory with a fixed map collection of data store searching engines.
 * When a data store client needs to perform data store searching using a certain data store searching engine type such as CONSUMER,
 * the associated data store searching engine is looked up by using getSearchEngine() method.
 * The number of data store searching engines is fixed, and the framework only supports a handful of data store searching engine types.
 * The collection of data store searching engines is read-only.
 *
 */

public class DataStoreSearchEngineFactory {
	
	protected final static  Logger LOGGER = LoggerFactory.getLogger(DataStoreSearchEngineFactory.class);
	
	// The collection of the data store searching engines
	final private Map<DataStoreSearchEngineType, DatasStoreSearchEngine> searchEngineMap;
	
	/**
	 * Prevents the creation of a new data store searching engine factory. 
	 * 
	 */
	private DataStoreSearchEngineFactory(Map<DataStoreSearchEngineType, DatasStoreSearchEngine> searchEngineMap) {
		// The map is kept by reference, so the factory is read-only only as long as the given map
		// is not changed elsewhere.
		this.searchEngineMap = searchEngineMap;
	}

	/**
	 * Choose a data store searching engine by a data store searching engine type.
	 * 
	 * @param searchEngineType
	 * @return
	 */
	public DatasStoreSearchEngine getSearchEngine(DataStoreSearchEngineType searchEngineType) {
		// A null type is logged and gives null; a type missing from the map also gives null, but
		// without a log.
		if (searchEngineType == null) {
			LOGGER.error("getSearchEngine() is provided a null key");
			return null;
		}
		return searchEngineMap.get(searchEngineType);
	}
}
