/*
 * Loads the example's bean file against the shared test node and checks that both factories look
 * engines up by type. A configured type searches the Smith request, and an unconfigured type or
 * null gives null.
 */
package com.torneria.mini.framework.searchengine.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecordImpl;
import com.torneria.mini.framework.example.SearchExample;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class SearchEngineFactoriesTest {

	private static FileSystemXmlApplicationContext context;

	@BeforeClass
	public static void loadBeans() throws Exception {
		// The port is set before the context loads, so the bean file points at the node's free
		// port instead of its default 9300.
		System.setProperty("es.port", Integer.toString(TestNode.start()));
		context = new FileSystemXmlApplicationContext(SearchExample.BEAN_FILE);
	}

	@AfterClass
	public static void closeBeans() {
		context.close();
	}

	private static Set<String> smiths(DatasStoreSearchEngine engine) {
		DataStoreRecordImpl request = new DataStoreRecordImpl();
		request.setField("lastname1", "Smith");
		// Limit 10 lets every Smith fit, and start stays 0.
		request.setLimit(10);
		return engine.doSearch(request).getResponseRecordsList().keySet();
	}

	@Test
	public void dataStoreFactoryLooksEnginesUpByType() {
		DataStoreSearchEngineFactory factory = context.getBean(DataStoreSearchEngineFactory.class);
		// c2 is absent, as the suppressing server's tests expect, so this engine suppresses.
		assertEquals(new HashSet<String>(Arrays.asList("c1", "c4")), smiths(factory.getSearchEngine(DataStoreSearchEngineType.CONSUMER)));
		assertNull(factory.getSearchEngine(DataStoreSearchEngineType.BUSINESS));
		assertNull(factory.getSearchEngine(null));
	}

	@Test
	public void infoconnectFactoryLooksEnginesUpByType() {
		InfoconnectElasticSearchEngineFactory factory = context.getBean(InfoconnectElasticSearchEngineFactory.class);
		// c2 is present here, as with the plain server, so this engine does not suppress.
		assertEquals(new HashSet<String>(Arrays.asList("c1", "c2", "c4")), smiths(factory.getSearchEngine(InfoconnectElasticSearchEngineType.CONSUMER_US)));
		assertNull(factory.getSearchEngine(InfoconnectElasticSearchEngineType.LOOKUP));
		assertNull(factory.getSearchEngine(null));
	}
}
