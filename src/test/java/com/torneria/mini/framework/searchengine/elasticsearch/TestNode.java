package com.torneria.mini.framework.searchengine.elasticsearch;

import com.torneria.mini.framework.example.SearchExample;
import com.torneria.mini.framework.stubs.Java8RuntimeStandIn;

import java.net.ServerSocket;

import org.elasticsearch.node.Node;

/**
 * One real Elasticsearch 1.7.6 node for the whole test run, started and loaded as the example does,
 * on a free port, with the records of keyed.bulk beside the example's: their ids differ from their
 * recordid.
 */
final class TestNode {

	static final String CLUSTER = SearchExample.CLUSTER;
	static final String[] HOSTS = {SearchExample.HOST};
	private static int port;
	private static Node node;

	private TestNode() {
	}

	static synchronized int start() throws Exception {
		if (node == null) {
			Java8RuntimeStandIn.install();
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			node = SearchExample.startNode(port);
			Runtime.getRuntime().addShutdownHook(new Thread(node::close));
			SearchExample.load(node.client(), "example/consumers.bulk");
			SearchExample.load(node.client(), "src/test/resources/keyed.bulk");
		}
		return port;
	}
}
