package com.torneria.mini.framework.searchengine;

import java.util.List;
import java.util.Map;

/**
 * The SearchEngine is an interface of search engine.
 * It is a very simple interface that executes a search request.
 * The search engine seeking the data in a data source and converts the data into the search results.
 *
 */
public interface SearchEngine<T, V, S> {
	
	/**
	 * This method searches for a subset of the data source as the request specifies.
	 * The subset is returned as a list. Each item in the list is a searching result.
	 * Each result could be ranked by the sorting order specified by the request.
	 * 
	 * @param request
	 * @param searchParams
	 * @return List<V>
	 */
	public List<V> doSearch(T request, Map<String, String> searchParams);

	/**
	 * Supplies the runtime class for S, which the generic parameter alone does not carry at
	 * runtime.
	 */
	public void setSearchClassType(Class<S> searchClassType);

}
