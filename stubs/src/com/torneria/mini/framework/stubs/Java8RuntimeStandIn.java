package com.torneria.mini.framework.stubs;

import java.lang.management.ManagementFactory;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.FixedValue;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Stand-in for the Java 8 runtime that Elasticsearch 1.x expects.
 * Elasticsearch 1.x's JvmInfo calls RuntimeMXBean.getBootClassPath() in its static initialiser,
 * and from Java 9 on that call throws UnsupportedOperationException, so neither a node nor a
 * TransportClient can start. This class makes the call answer an empty string, as a Java 8
 * runtime with nothing to report would. The tests and the example call it before any client or
 * node is made; the library's own code does not.
 *
 */
public final class Java8RuntimeStandIn {

	private static boolean installed = false;

	private Java8RuntimeStandIn() {
	}

	/**
	 * Redefines the runtime bean's getBootClassPath() to answer "", once per JVM.
	 */
	public static synchronized void install() {
		if (installed) {
			return;
		}
		ByteBuddyAgent.install();
		Class<?> runtimeBean = ManagementFactory.getRuntimeMXBean().getClass();
		new ByteBuddy().redefine(runtimeBean)
				.method(ElementMatchers.named("getBootClassPath"))
				.intercept(FixedValue.value(""))
				.make()
				.load(runtimeBean.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
		installed = true;
	}
}
