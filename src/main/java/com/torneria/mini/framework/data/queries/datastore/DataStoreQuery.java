package com.torneria.mini.framework.data.queries.datastore;

import java.util.List;

/**
 * A query against a data store: the query string, the filter strings that narrow it,
 * and the fields each matching record returns (null for all mapped fields, the track mode).
 *
 */
public class DataStoreQuery {

	private String queryString = null;
	private List<String> filterStringList = null;
	private String[] fieldList = null;

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public List<String> getFilterStringList() {
		return filterStringList;
	}

	public void setFilterStringList(List<String> filterStringList) {
		this.filterStringList = filterStringList;
	}

	public String[] getFieldList() {
		return fieldList;
	}

	public void setFieldList(String[] fieldList) {
		this.fieldList = fieldList;
	}
}
