/*
 * Starts an in-memory MongoDB server, points a MongoStoreletRegistry at it with one factory for
 * Machine documents, and works the store through a provider. It stores three machines, runs a
 * filtered and sorted query, groups them, deletes one by id and lists the rest. Each result is
 * printed as one line of text. The registry gets its server, port and factory before initialize,
 * and the finally block shuts the registry down before the server.
 */
package de.zalratia.platform.hn.pl.example;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.zalratia.platform.hn.pl.example.ExampleDocuments.Machine;
import de.zalratia.platform.hn.pl.example.ExampleDocuments.MachineList;
import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.api.ProtobufReader;
import de.zalratia.platform.hn.pl.persistence.api.ProtobufWriter;
import de.zalratia.platform.hn.pl.persistence.api.QueryOptions;
import de.zalratia.platform.hn.pl.persistence.impl.OdilDocumentStoreProvider;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletFactoryImpl;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletRegistry;
import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;

import java.net.InetSocketAddress;
import java.time.Instant;

/**
 * Stores, queries, groups and deletes machines in the MongoDB stand-in (mongo-java-server, in
 * memory, on a free loopback port).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();

		MongoStoreletRegistry registry = new MongoStoreletRegistry();
		// bind picks the port at run time, so host and port are read from the bound address. The
		// port is passed as a string.
		registry.setDatabaseServer(address.getHostString());
		registry.setDatabasePort(String.valueOf(address.getPort()));
		registry.addStoreletFactory(new MongoStoreletFactoryImpl<>("machine", "docs", "machines", Machine.class,
				MachineList.class, Machine.getDescriptor().findFieldByName("id")));
		// Called once server, port and factory are set; only afterwards is the provider wired to
		// the registry.
		registry.initialize();
		OdilDocumentStoreProvider provider = new OdilDocumentStoreProvider();
		provider.setStoreletRegistry(registry);
		try {
			OdilDocumentStoreApi store = provider.getStoreById("machine");

			ProtobufWriter writer = store.createWriter();
			// The first result is kept because its id, filled in by the writer, is needed for the
			// delete further down.
			Message first = writer.addDocumentToCollection(machine("Tractor 1", "tractor", 1200.5, "2026-03-01T08:00:00Z"));
			print("stored", first);
			print("stored", writer.addDocumentToCollection(machine("Tractor 2", "tractor", 310, "2026-06-15T12:30:00Z")));
			print("stored", writer.addDocumentToCollection(machine("Harvester", "combine", 845.25, "2026-09-20T16:45:00Z")));

			ProtobufReader reader = store.createReader();
			// Only the two tractors match. Sorted by hours descending, Tractor 1 (1200.5) comes
			// before Tractor 2 (310).
			print("kind==tractor, by hours descending", reader.findDocumentsByQuery("kind==tractor",
					new QueryOptions().sortDescending("hours")));
			print("grouped by kind", reader.groupBy("kind"));

			// The id is read through the store's id field descriptor rather than Machine.getId. It
			// is then turned into the string that deleteDocumentById takes.
			String id = String.valueOf(first.getField(store.getIdAttrDesciptor()));
			System.out.println("deleted " + id + ": " + store.deleteDocumentById(id));
			print("left", reader.findAllDocuments());
		} finally {
			// The registry is shut down before the server it connects to.
			registry.shutdown();
			server.shutdownNow();
		}
	}

	private static Machine machine(String name, String kind, double hours, String serviced) {
		// Instant.parse needs an ISO-8601 instant with a zone, as in 2026-03-01T08:00:00Z, and
		// throws DateTimeParseException otherwise.
		return Machine.newBuilder().setName(name).setKind(kind).setHours(hours)
				.setServiced(ProtobufUtils.createTimestamp(Instant.parse(serviced))).build();
	}

	private static void print(String what, Message message) {
		// shortDebugString writes the whole message on one line, so each result takes exactly one
		// printed line.
		System.out.println(what + ": " + TextFormat.printer().shortDebugString(message));
	}
}
