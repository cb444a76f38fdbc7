/*
 * Runs DatasStoreSearchEngine against the shared test node. A lambda builder records the data
 * store key it is handed and builds a lastname query. The request's start and limit page the
 * results. A search without a request returns every record, and a missing builder or server gives
 * null.
 */
package com.torneria.mini.framework.searchengine.elasticsearch;

import static com.torneria.mini.framework.searchengine.elasticsearch.MiniElasticsearchServerTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecordImpl;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatasStoreSearchEngineTest {

	private static MiniElasticsearchServer server;

	@BeforeClass
	public static void connect() throws Exception {
		server = MiniElasticsearchServerTest.connectServer();
	}

	@AfterClass
	public static void disconnect() {
		server.shutdown();
	}

	@Test
	public void searchesWithTheBuiltQueryAndTheRequestsPage() {
		final List<String> keys = new ArrayList<String>();
		// The engine calls the builder once per search and passes the server's key field,
		// recordid, as the data store key.
		DatasStoreSearchEngine engine = new DatasStoreSearchEngine((record, dataStoreKey) -> {
			keys.add(dataStoreKey);
			return query("lastname1:" + record.getField("lastname1"), "firstname1");
		}, server);
		DataStoreRecordImpl request = new DataStoreRecordImpl();
		request.setField("lastname1", "Smith");
		request.setStart(1);
		request.setLimit(1);

		DataStoreSearchResponse response = engine.doSearch(request);
		assertEquals("[recordid]", keys.toString());
		// The total counts all three Smith matches, not only the page of one.
		assertEquals(3L, response.getTotalRecords());
		// The expected page comes from an unpaged search of the same query, so start 1 with limit
		// 1 must give that order's second key, whatever the index order is.
		List<String> allKeys = new ArrayList<String>(server.search(query("lastname1:Smith", "firstname1"), 0, 3).getResponseRecordsList().keySet());
		assertEquals(allKeys.subList(1, 2), new ArrayList<String>(response.getResponseRecordsList().keySet()));
	}

	@Test
	public void searchesEveryRecordWithoutARequest() {
		// Four keys, one per consumer record; doSearch without a request needs no builder.
		assertEquals(4, new DatasStoreSearchEngine(null, server).doSearch().getResponseRecordsList().size());
	}

	@Test
	public void missingQueryBuilderOrServerGivesNull() {
		DataStoreRecordImpl request = new DataStoreRecordImpl();
		assertNull(new DatasStoreSearchEngine(null, server).doSearch(request));
		// A builder without a server also gives null instead of throwing.
		assertNull(new DatasStoreSearchEngine((record, dataStoreKey) -> query("*:*"), null).doSearch(request));
		assertNull(new DatasStoreSearchEngine(null, null).doSearch());
	}
}
