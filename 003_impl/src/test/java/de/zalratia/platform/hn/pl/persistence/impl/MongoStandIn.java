package de.zalratia.platform.hn.pl.persistence.impl;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletFactory;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletRegistry;

import java.net.InetSocketAddress;

import org.junit.rules.ExternalResource;

/**
 * Starts the MongoDB stand-in (mongo-java-server, in memory) on a free loopback port and points
 * the mongodb.host and mongodb.port settings at it.
 */
public class MongoStandIn extends ExternalResource {

	private MongoServer server;
	private MongoStoreletRegistry registry;
	private MongoClient client;

	@Override
	protected void before() {
		server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();
		System.setProperty("mongodb.host", address.getHostString());
		System.setProperty("mongodb.port", String.valueOf(address.getPort()));
	}

	@Override
	protected void after() {
		if (registry != null) {
			registry.shutdown();
		}
		if (client != null) {
			client.close();
		}
		server.shutdownNow();
		System.clearProperty("mongodb.host");
		System.clearProperty("mongodb.port");
	}

	/**
	 * A provider over a registry holding the given factories, wired as a caller wires them.
	 */
	public OdilDocumentStoreProvider provider(MongoStoreletFactory<?, ?>... factories) throws Exception {
		registry = new MongoStoreletRegistry();
		registry.setStoreletFactories((Object[]) factories);
		registry.initialize();
		OdilDocumentStoreProvider provider = new OdilDocumentStoreProvider();
		provider.setStoreletRegistry(registry);
		return provider;
	}

	/**
	 * A driver client of the stand-in, to look at what is stored.
	 */
	public MongoClient client() {
		if (client == null) {
			client = new MongoClient(System.getProperty("mongodb.host"), Integer.parseInt(System.getProperty("mongodb.port")));
		}
		return client;
	}

	public MongoStoreletRegistry getRegistry() {
		return registry;
	}
}
