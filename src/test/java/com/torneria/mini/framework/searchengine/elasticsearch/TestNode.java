package com.torneria.mini.framework.searchengine.elasticsearch;

import com.torneria.mini.framework.stubs.Java8RuntimeStandIn;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.elasticsearch.common.io.Streams;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * One real Elasticsearch 1.7.6 node on 127.0.0.1 for the whole test run, loaded with consumers.bulk.
 */
final class TestNode {

	static final String CLUSTER = "mini-framework-test";
	static final String[] HOSTS = {"127.0.0.1"};
	static int port;
	private static Node node;

	private TestNode() {
	}

	static synchronized int start() throws Exception {
		if (node == null) {
			Java8RuntimeStandIn.install();
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			node = NodeBuilder.nodeBuilder().clusterName(CLUSTER).settings(ImmutableSettings.settingsBuilder()
					.put("network.host", HOSTS[0]).put("transport.tcp.port", port).put("http.enabled", false)
					.put("discovery.zen.ping.multicast.enabled", false)
					.put("path.home", Files.createTempDirectory("es-home").toString())
					.put("index.number_of_shards", 1).put("index.number_of_replicas", 0)).node();
			Runtime.getRuntime().addShutdownHook(new Thread(node::close));
			byte[] bulk;
			try (InputStream in = TestNode.class.getResourceAsStream("/consumers.bulk")) {
				bulk = Streams.copyToByteArray(in);
			}
			node.client().prepareBulk().add(bulk, 0, bulk.length).setRefresh(true).execute().actionGet();
			node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
		}
		return port;
	}
}
