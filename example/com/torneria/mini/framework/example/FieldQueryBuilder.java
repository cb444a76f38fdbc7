package com.torneria.mini.framework.example;

import com.torneria.mini.framework.data.queries.datastore.DataStoreQuery;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecord;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecordFieldType;
import com.torneria.mini.framework.querybuilder.StoreQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The example caller's query builder: the query ANDs field:"value" for each store field that the
 * request holds, each value searched as a quoted phrase, so a query word such as OR is a value.
 * It sets no field list, so the servers answer in track mode (all fields).
 *
 */
public class FieldQueryBuilder implements StoreQueryBuilder {

	@Override
	public DataStoreQuery buildQuery(DataStoreRecord record, String dataStoreKey) {
		List<String> terms = new ArrayList<String>();
		for (DataStoreRecordFieldType fieldType : DataStoreRecordFieldType.values()) {
			String value = record.getField(fieldType.getFieldName());
			if (value != null) {
				terms.add(fieldType.getFieldName() + ":\"" + value + "\"");
			}
		}
		DataStoreQuery query = new DataStoreQuery();
		query.setQueryString(StringUtils.join(terms, " AND "));
		return query;
	}
}
