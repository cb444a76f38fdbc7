package com.torneria.mini.framework.searchengine.elasticsearch;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Infoconnect data store searching engine factory with a fixed map collection of Infoconnect data store searching engines.
 * When an Infoconnect client needs to perform data store searching using a certain Infoconnect data store searching engine type such as LOOKUP,
 * the associated engine is looked up by using getSearchEngine() method.
 * The number of Infoconnect searching engines is fixed, and the framework only supports a handful of data store searching engine types.
 * The collection of the Infoconnect data store searching engines is read-only.
 *
 */

public class InfoconnectElasticSearchEngineFactory {
	
	protected final static  Logger LOGGER = LoggerFactory.getLogger(InfoconnectElasticSearchEngineFactory.class);

	// The collection of the Infoconnect data store engines
	final private Map<InfoconnectElasticSearchEngineType, DatasStoreSearchEngine> searchEngineMap;
	
	/**
	 * Prevents the creation of a new Infoconnect data store engine factory.
	 * 
	 */
	private InfoconnectElasticSearchEngineFactory(Map<InfoconnectElasticSearchEngineType, DatasStoreSearchEngine> searchEngineMap) {
		// The map is kept by reference, so the factory is read-only only as long as the given map
		// is not changed elsewhere.
		this.searchEngineMap = searchEngineMap;
	}

	/**
	 * Choose an Infoconnect data store engine by an Infoconnect engine type.
	 * 
	 * @param searchEngineType
	 * @return
	 */
	public DatasStoreSearchEngine getSearchEngine(InfoconnectElasticSearchEngineType searchEngineType) {
		// A null type is logged and gives null; a type missing from the map also gives null, but
		// without a log.
		if (searchEngineType == null) {
			LOGGER.error("getSearchEngine() is provided a null key");
			return null;
		}
		return searchEngineMap.get(searchEngineType);
	}

}
