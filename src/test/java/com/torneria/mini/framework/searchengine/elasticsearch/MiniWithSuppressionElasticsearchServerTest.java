/*
 * Checks MiniWithSuppressionElasticsearchServer. The consumers server covers type consumer;
 * withHistory covers consumer and history. Both pass "suppression" and "suppressed" ahead of the
 * key field recordid. The tests expect listed keys to be dropped before totals and paging are
 * worked out, and a key's track-mode hits to merge into one record. The suppression type's fields
 * are expected to join the mappings.
 */
package com.torneria.mini.framework.searchengine.elasticsearch;

import static com.torneria.mini.framework.searchengine.elasticsearch.MiniElasticsearchServerTest.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecord;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MiniWithSuppressionElasticsearchServerTest {

	private static MiniWithSuppressionElasticsearchServer consumers;
	private static MiniWithSuppressionElasticsearchServer withHistory;

	@BeforeClass
	public static void connect() throws Exception {
		consumers = connectServer("consumer");
		withHistory = connectServer("consumer", "history");
	}

	@AfterClass
	public static void disconnect() {
		consumers.shutdown();
		withHistory.shutdown();
	}

	private static MiniWithSuppressionElasticsearchServer connectServer(String... types) throws Exception {
		return new MiniWithSuppressionElasticsearchServer(TestNode.HOSTS, TestNode.start(), TestNode.CLUSTER,
				new String[] {"consumers"}, types, "suppression", "suppressed", "recordid");
	}

	@Test
	public void suppressedIdsAreDropped() {
		DataStoreSearchResponse response = consumers.search(query("lastname1:Smith", "firstname1"), 0, 10);
		// The plain server returns c1, c2 and c4 for this query, so c2 is the one suppressed; the
		// total of 2 is counted after suppression, not 3.
		assertEquals(new HashSet<String>(Arrays.asList("c1", "c4")), response.getResponseRecordsList().keySet());
		assertEquals(2L, response.getTotalRecords());
		assertEquals("Adam", response.getResponseRecordsList().get("c4").get(0).getField("firstname1"));
	}

	@Test
	public void suppressionMatchesTheKeyFieldOfAFieldList() throws Exception {
		// The visits index from keyed.bulk uses "blocked" for both suppression arguments.
		MiniWithSuppressionElasticsearchServer visits = new MiniWithSuppressionElasticsearchServer(TestNode.HOSTS,
				TestNode.start(), TestNode.CLUSTER, new String[] {"visits"}, new String[] {"visit"}, "blocked",
				"blocked", "recordid");
		try {
			// Only r1 survives, though the field list asks for city alone, so suppression still
			// reads each hit's recordid even when that field is not requested.
			assertEquals(Collections.singleton("r1"),
					visits.search(query("city:Albany", "city"), 0, 10).getResponseRecordsList().keySet());
		} finally {
			visits.shutdown();
		}
	}

	@Test
	public void trackModeMergesHitsOfOneKey() {
		// Across two types, c1's hits are merged into one record that holds both firstname1 and
		// addresstype.
		List<DataStoreRecord> c1 = withHistory.search(query("recordid:c1"), 0, 10).getResponseRecordsList().get("c1");
		assertEquals(1, c1.size());
		assertEquals("John", c1.get(0).getField("firstname1"));
		assertEquals("previous", c1.get(0).getField("addresstype"));
	}

	@Test
	public void keysBeyondSizeAreCut() {
		// NY OR TX matches more than one key, but size 1 keeps one key, and the total counts only
		// the keys kept, giving 1.
		DataStoreSearchResponse response = consumers.search(query("state:NY OR state:TX"), 0, 1);
		assertEquals(1, response.getResponseRecordsList().size());
		assertEquals(1L, response.getTotalRecords());

		// Unlike the plain server, which reports 3 here, a start past every kept key gives a total
		// of 0.
		response = consumers.search(query("lastname1:Smith", "firstname1"), 10, 10);
		assertEquals(0L, response.getTotalRecords());
		assertTrue(response.getResponseRecordsList().isEmpty());
	}

	@Test
	public void serverWithoutTypesReturnsAllRecords() throws Exception {
		MiniWithSuppressionElasticsearchServer untyped = new MiniWithSuppressionElasticsearchServer(TestNode.HOSTS,
				TestNode.start(), TestNode.CLUSTER, new String[] {"consumers"}, new String[0], null, null, "recordid");
		try {
			assertEquals(new HashSet<String>(Arrays.asList("c1", "c2", "c3", "c4")),
					untyped.search().getResponseRecordsList().keySet());
		} finally {
			untyped.shutdown();
		}
	}

	@Test
	public void mappingsTakeInTheSuppressionType() {
		// "reason" is absent from the plain server's mappings, so it must come from the
		// suppression type merged into the list.
		assertArrayEquals(new String[] {"address.city", "address.zip", "firstname1", "lastname1", "reason", "recordid", "state"},
				consumers.getDataStoreMappings());
	}
}
