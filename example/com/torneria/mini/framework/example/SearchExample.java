package com.torneria.mini.framework.example;

import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecord;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreRecordImpl;
import com.torneria.mini.framework.data.record.elasticsearch.DataStoreSearchResponse;
import com.torneria.mini.framework.searchengine.elasticsearch.DataStoreSearchEngineFactory;
import com.torneria.mini.framework.searchengine.elasticsearch.DataStoreSearchEngineType;
import com.torneria.mini.framework.stubs.Java8RuntimeStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Searches consumer records through the library, as a caller wires it.
 * It starts a real Elasticsearch 1.7.6 node on 127.0.0.1 (the host's part), loads the records of
 * a bulk file, makes the engines from search-engines.xml and prints what the CONSUMER engine finds
 * for the request given as field=value arguments.
 * 
 * Usage: SearchExample BULK_FILE FIELD=VALUE...
 *
 */
public final class SearchExample {

	/** The node's cluster and port: the bean file's defaults. */
	public static final String CLUSTER = "mini-framework-example";
	public static final int PORT = 9300;
	public static final String HOST = "127.0.0.1";
	public static final String BEAN_FILE = "example/search-engines.xml";
	private static final int LIMIT = 10;

	private SearchExample() {
	}

	public static void main(String[] args) throws Exception {
		Java8RuntimeStandIn.install();
		Node node = startNode(PORT);
		try {
			load(node.client(), args[0]);
			DataStoreRecordImpl request = new DataStoreRecordImpl();
			for (int i = 1; i < args.length; i++) {
				String[] fieldValue = args[i].split("=", 2);
				request.setField(fieldValue[0], fieldValue[1]);
			}
			request.setLimit(LIMIT);
			try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(BEAN_FILE)) {
				DataStoreSearchResponse response = context.getBean(DataStoreSearchEngineFactory.class)
						.getSearchEngine(DataStoreSearchEngineType.CONSUMER).doSearch(request);
				System.out.println("total: " + response.getTotalRecords() + ", data source: " + response.getDataSource());
				for (Map.Entry<String, List<DataStoreRecord>> entry : response.getResponseRecordsList().entrySet()) {
					System.out.println(entry.getKey() + " " + entry.getValue());
				}
			}
		} finally {
			node.close();
		}
	}

	/**
	 * Starts a one-node cluster on 127.0.0.1 at the given transport port, with HTTP off.
	 */
	public static Node startNode(int port) throws Exception {
		return NodeBuilder.nodeBuilder().clusterName(CLUSTER).settings(ImmutableSettings.settingsBuilder()
				.put("network.host", HOST).put("transport.tcp.port", port).put("http.enabled", false)
				.put("discovery.zen.ping.multicast.enabled", false)
				.put("path.home", Files.createTempDirectory("es-home").toString())
				.put("index.number_of_shards", 1).put("index.number_of_replicas", 0)).node();
	}

	/**
	 * Indexes the records of a file in Elasticsearch's bulk format and makes them searchable.
	 */
	public static void load(Client client, String bulkFile) throws Exception {
		byte[] bulk = Files.readAllBytes(Paths.get(bulkFile));
		client.prepareBulk().add(bulk, 0, bulk.length).setRefresh(true).execute().actionGet();
		client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
	}
}
