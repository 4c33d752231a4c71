/*
 * Tests how OdilDocumentStoreProvider finds stores in the registry, by collection, by database and
 * collection, or by storelet id, and what it reports for unknown ones. Also checked: registry
 * shutdown disposes the stores, createFrom builds a store on its own, and a factory can have its
 * own database or a collection pattern. The last tests cover the initializer hook and its context,
 * and show that the registry's server and port settings decide where storelets connect. Most tests
 * build the provider through the MongoStandIn rule, which points the mongodb.host and mongodb.port
 * properties at a new in-memory server.
 */
package de.zalratia.platform.hn.pl.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.InitializationContext;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletFactoryImpl;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.StoreletInitializer;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Machine;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.MachineList;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class StoreLookupTest {

	@Rule
	public MongoStandIn mongo = new MongoStandIn();

	/**
	 * Returns a new factory on every call: store id "machine", database "docs", collection
	 * "machines", with the id field as identity.
	 */
	private static MongoStoreletFactoryImpl<Machine, MachineList> machineFactory() {
		return new MongoStoreletFactoryImpl<>("machine", "docs", "machines", Machine.class, MachineList.class,
				Machine.getDescriptor().findFieldByName("id"));
	}

	private static Machine named(String name) {
		return Machine.newBuilder().setName(name).build();
	}

	@Test
	public void storesAreFoundByCollectionDatabaseAndIdAndDisposedOnShutdown() throws Exception {
		OdilDocumentStoreProvider provider = mongo.provider(machineFactory());

		// The one-argument lookup uses database "docs", as the error message in
		// unknownCollectionOrIdIsAnException shows.
		OdilDocumentStoreApi store = provider.getStoreFor("machines");
		// All three lookups must return the very same store instance.
		assertSame(store, provider.getStoreFor("docs", "machines"));
		assertSame(store, provider.getStoreById("machine"));
		Machine stored = (Machine) store.createWriter().addDocumentToCollection(named("tractor"));
		assertEquals(stored, store.createReader().findDocumentById(String.valueOf(stored.getId())));

		// After shutdown the store throws IllegalStateException on use; the rule's after() shuts
		// the registry down once more.
		mongo.getRegistry().shutdown();
		assertThrows(IllegalStateException.class, () -> store.createReader().findAllDocuments());
	}

	@Test
	public void createFromMakesAnInitializedStore() throws Exception {
		// Runs without a provider but still reaches the rule's server through the mongodb
		// properties; dispose in finally releases the store even when an assertion fails.
		OdilDocumentStoreApi store = OdilDocumentStore.createFrom(machineFactory());
		try {
			store.createWriter().addDocumentToCollection(named("plough"));
			assertEquals(1, ((MachineList) store.createReader().findAllDocuments()).getMachinesCount());
		} finally {
			store.dispose();
		}
	}

	@Test
	public void unknownCollectionOrIdIsAnException() throws Exception {
		OdilDocumentStoreProvider provider = mongo.provider(machineFactory());

		assertEquals("No support for collection 'cows' in database 'docs'",
				assertThrows(Exception.class, () -> provider.getStoreFor("cows")).getMessage());
		// The collection is known only in database "docs", so asking for it in "other" fails as
		// well.
		assertEquals("No support for collection 'machines' in database 'other'",
				assertThrows(Exception.class, () -> provider.getStoreFor("other", "machines")).getMessage());
		assertEquals("Could not find a storelet with ID 'cow' in the registry",
				assertThrows(Exception.class, () -> provider.getStoreById("cow")).getMessage());
	}

	@Test
	public void factoryWithItsOwnDatabaseCreatesStoreletsThere() throws Exception {
		// Four arguments give database "farm" and collection "machines", with no store id and no
		// id field.
		MongoStoreletFactoryImpl<Machine, MachineList> farm = new MongoStoreletFactoryImpl<>("farm", "machines",
				Machine.class, MachineList.class);
		mongo.provider(farm);

		// createStorelet with a collection name puts the storelet into the factory's own database.
		assertEquals("farm", farm.createStorelet("machines").getDatabaseName());
	}

	@Test
	public void patternFactoryServesEachMatchingCollectionAsItsOwnStore() throws Exception {
		// The collection argument is the pattern "log_.*", so every matching collection name is
		// served.
		MongoStoreletFactoryImpl<Machine, MachineList> logs = new MongoStoreletFactoryImpl<>("docs", "log_.*",
				Machine.class, MachineList.class);
		OdilDocumentStoreProvider provider = mongo.provider(logs);

		// Each matching name gets its own store over its own collection, so the write to log_a is
		// not seen in log_b.
		OdilDocumentStoreApi a = provider.getStoreFor("log_a");
		OdilDocumentStoreApi b = provider.getStoreFor("log_b");
		a.createWriter().addDocumentToCollection(named("tractor"));

		assertNotSame(a, b);
		assertEquals(1, ((MachineList) a.createReader().findAllDocuments()).getMachinesCount());
		assertEquals(0, ((MachineList) b.createReader().findAllDocuments()).getMachinesCount());
		// createStorelet without a collection name is refused for a pattern factory.
		assertEquals("Convenience storelet creation not allowed for collection pattern log_.*",
				assertThrows(Exception.class, () -> logs.createStorelet()).getMessage());
	}

	@Test
	public void initializerRunsAfterInitializeWithStoreletAndProvider() throws Exception {
		List<InitializationContext> seen = new ArrayList<>();
		MongoStoreletFactoryImpl<Machine, MachineList> factory = new MongoStoreletFactoryImpl<Machine, MachineList>(
				"machine", "docs", "machines", Machine.class, MachineList.class) {
			@Override
			public StoreletInitializer getStorletInitalizer() {
				// Runs after initialize, so the message descriptor is already set when the
				// assertion runs.
				return ctxt -> {
					// the descriptors are set by initialize()
					assertNotNull(ctxt.getStorelet().getMessageDescriptor());
					seen.add(ctxt);
				};
			}
		};
		OdilDocumentStoreProvider provider = mongo.provider(factory);

		OdilDocumentStore store = (OdilDocumentStore) provider.getStoreById("machine");

		// The initializer ran exactly once by the time the lookup returned.
		assertEquals(1, seen.size());
		assertSame(store.getMongoStorelet(), seen.get(0).getStorelet());
		// The context hands over the registry itself as the storelet provider.
		assertSame(mongo.getRegistry(), seen.get(0).getStoreletProvider());
	}

	@Test
	public void registryServerAndPortDecideWhereStoreletsConnect() throws Exception {
		// A second in-memory server on its own port.
		MongoServer other = new MongoServer(new MemoryBackend());
		InetSocketAddress address = other.bind();
		try (MongoClient client = new MongoClient(address.getHostString(), address.getPort())) {
			OdilDocumentStoreProvider provider = mongo.provider(machineFactory());
			// Changed after the provider is built but before the store is first used, and the
			// write then lands on the second server.
			mongo.getRegistry().setDatabaseServer(address.getHostString());
			mongo.getRegistry().setDatabasePort(String.valueOf(address.getPort()));

			provider.getStoreFor("machines").createWriter().addDocumentToCollection(named("tractor"));

			// Counts on the second server, proving the storelet connected there.
			assertEquals(1, client.getDatabase("docs").getCollection("machines").countDocuments());
		} finally {
			// Shutting down in finally frees the port even when an assertion fails;
			// try-with-resources has already closed the client.
			other.shutdownNow();
		}
	}
}
