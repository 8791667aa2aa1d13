/*
 * Checks that MemoryInformationAdapter, given a JMX URL through the sky.gx.memory.jmx.url system
 * property, reports heap usage while a JMX connector server answers, null while it is down, and a
 * value again once a new server starts on the same URL. The test builds that server itself from an
 * RMI registry on a free loopback port and a connector over this JVM's platform MBean server.
 */
package com.zalvevio.api.base.logging;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

class MemoryInformationAdapterTest {

	@Test
	void heapUsageIsReadAgainOnceTheGxServerIsBack() throws Exception {
		// RMI stubs carry this hostname, so clients call back over loopback instead of a resolved
		// host address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the registry can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Registry registry = LocateRegistry.createRegistry(port);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
		System.setProperty("sky.gx.memory.jmx.url", url.toString());
		MemoryInformationAdapter adapter = new MemoryInformationAdapter();
		// The property is cleared right after construction, so the adapter has to take the URL
		// when it is created, and the setting does not leak into other tests.
		System.clearProperty("sky.gx.memory.jmx.url");
		try {
			JMXConnectorServer server = start(url);
			assertNotNull(adapter.retrieveGxServerMemoryUsage());
			server.stop();
			// The same adapter instance is expected to return null, not throw, while the server is
			// stopped.
			assertNull(adapter.retrieveGxServerMemoryUsage());

			server = start(url);
			assertNotNull(adapter.retrieveGxServerMemoryUsage());
			server.stop();
		} finally {
			adapter.close();
			// A forced unexport releases the registry's port even if calls are still in progress.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	private static JMXConnectorServer start(JMXServiceURL url) throws Exception {
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, null, ManagementFactory.getPlatformMBeanServer());
		server.start();
		return server;
	}
}
