/*
 * Checks MiniElasticsearchServer on the shared node over index consumers, type consumer and key
 * field recordid. It covers the sorted mappings, paged and filtered searches with a field list,
 * and track mode. It also covers whole-index searches, a server with no types, and the empty
 * answers for a blank query or a shut-down client. The helpers connectServer and query are reused
 * by the other test classes.
 */
package com.torneria.mini.framework.searchengine.elasticsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneria.mini.framework.data.queries.datastore.DataStoreQuery;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecord;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MiniElasticsearchServerTest {

	private static MiniElasticsearchServer server;

	@BeforeClass
	public static void connect() throws Exception {
		server = connectServer();
	}

	@AfterClass
	public static void disconnect() {
		server.shutdown();
	}

	static MiniElasticsearchServer connectServer() throws Exception {
		// Each call makes a new server bound to the one node TestNode has started and loaded; the
		// last argument names the field whose value keys the response records.
		return new MiniElasticsearchServer(TestNode.HOSTS, TestNode.start(), TestNode.CLUSTER,
				new String[] {"consumers"}, new String[] {"consumer"}, "recordid");
	}

	static DataStoreQuery query(String queryString, String... fields) {
		DataStoreQuery query = new DataStoreQuery();
		query.setQueryString(queryString);
		// An empty field list becomes null, which selects track mode and returns every mapped
		// field.
		query.setFieldList(fields.length == 0 ? null : fields);
		return query;
	}

	/**
	 * The helper asserts exactly one record under the key, so two hits sharing a key would fail
	 * here.
	 */
	private static DataStoreRecord record(DataStoreSearchResponse response, String key) {
		assertEquals(1, response.getResponseRecordsList().get(key).size());
		return response.getResponseRecordsList().get(key).get(0);
	}

	@Test
	public void readsSortedLeafMappingsWithNestedPaths() {
		// Leaf fields of nested objects appear as dotted paths such as address.city, and the array
		// is in alphabetical order.
		assertArrayEquals(new String[] {"address.city", "address.zip", "firstname1", "lastname1", "recordid", "state"},
				server.getDataStoreMappings());
	}

	@Test
	public void searchesAPageWithAFieldList() {
		// The three Smiths come back keyed by their recordid values c1, c2 and c4, and a nested
		// field can be asked for by its dotted path.
		DataStoreSearchResponse response = server.search(query("lastname1:Smith", "firstname1", "address.city"), 0, 10);
		assertEquals(3L, response.getTotalRecords());
		assertEquals("consumer", response.getDataSource());
		assertEquals(new HashSet<String>(Arrays.asList("c1", "c2", "c4")), response.getResponseRecordsList().keySet());
		assertEquals("John", record(response, "c1").getField("firstname1"));
		assertEquals("Albany", record(response, "c1").getField("address.city"));

		// Limit 1 cuts the records to one key, but the total still reports all 3 matches.
		response = server.search(query("lastname1:Smith", "firstname1"), 0, 1);
		assertEquals(3L, response.getTotalRecords());
		assertEquals(1, response.getResponseRecordsList().size());

		// Starting at 10, past the 3 hits, gives no records, yet the total stays 3.
		response = server.search(query("lastname1:Smith", "firstname1"), 10, 10);
		assertEquals(3L, response.getTotalRecords());
		assertTrue(response.getResponseRecordsList().isEmpty());

		DataStoreQuery filtered = query("lastname1:Smith", "firstname1");
		// The filter narrows the Smiths to state NY, and the total counts only the filtered match,
		// c1.
		filtered.setFilterStringList(Collections.singletonList("state:NY"));
		response = server.search(filtered, 0, 10);
		assertEquals(1L, response.getTotalRecords());
		assertEquals(Collections.singleton("c1"), response.getResponseRecordsList().keySet());
	}

	@Test
	public void trackModeReturnsAllMappedFieldsAndMetadata() {
		DataStoreRecord c3 = record(server.search(query("firstname1:Mary"), 0, 10), "c3");
		for (String field : server.getDataStoreMappings()) {
			assertTrue(field, c3.getField(field) != null);
		}
		assertEquals("Buffalo", c3.getField("address.city"));
		// Track mode adds the hit's metadata _id, _index, _type and _score as fields next to the
		// mapped ones; _score must parse as a float.
		assertEquals("c3", c3.getField("_id"));
		assertEquals("consumers", c3.getField("_index"));
		assertEquals("consumer", c3.getField("_type"));
		Float.parseFloat(c3.getField("_score"));
	}

	@Test
	public void searchReturnsEveryRecord() {
		DataStoreSearchResponse response = server.search();
		assertEquals(4L, response.getTotalRecords());
		assertEquals(new HashSet<String>(Arrays.asList("c1", "c2", "c3", "c4")), response.getResponseRecordsList().keySet());
		assertEquals("Jones", record(response, "c3").getField("lastname1"));
	}

	@Test
	public void serverWithoutTypesSearchesTheKeyOfEveryType() throws Exception {
		MiniElasticsearchServer untyped = new MiniElasticsearchServer(TestNode.HOSTS, TestNode.start(), TestNode.CLUSTER,
				new String[] {"consumers"}, new String[0], "recordid");
		try {
			assertEquals("c3", record(untyped.search(query("firstname1:Mary"), 0, 10), "c3").getField("recordid"));
			// With no types, the search covers the whole consumers index, and two of its records
			// carry recordid c1, so both are listed under that key.
			assertEquals(2, untyped.search().getResponseRecordsList().get("c1").size());
		} finally {
			untyped.shutdown();
		}
	}

	@Test
	public void blankQueryOrShutDownClientGivesEmptyResponse() throws Exception {
		// A blank query string yields a zero total and no records rather than an exception.
		DataStoreSearchResponse response = server.search(query("", "firstname1"), 0, 10);
		assertEquals(0L, response.getTotalRecords());
		assertTrue(response.getResponseRecordsList().isEmpty());

		MiniElasticsearchServer closed = connectServer();
		closed.shutdown();
		// A second shutdown is expected not to throw.
		closed.shutdown();
		// Searching through a shut-down client gives an empty response instead of throwing, for
		// both the paged search and the whole-index search.
		response = closed.search(query("lastname1:Smith", "firstname1"), 0, 10);
		assertEquals(0L, response.getTotalRecords());
		assertTrue(response.getResponseRecordsList().isEmpty());
		assertTrue(closed.search().getResponseRecordsList().isEmpty());
	}
}
