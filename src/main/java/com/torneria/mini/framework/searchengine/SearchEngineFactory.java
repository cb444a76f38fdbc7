package com.torneria.mini.framework.searchengine;

/**
 * Returns a search engine by its type name.
 *
 */
@Deprecated
public interface SearchEngineFactory<T, V, S> {
	
	/**
	 * Returns the engine registered under the given type name.
	 */
	public SearchEngine<T, V, S> getSearchEngine(String searchEngineTypeName);

}
