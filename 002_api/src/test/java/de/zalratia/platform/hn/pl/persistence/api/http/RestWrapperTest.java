/*
 * Exercises RestWrapper on a machine store whose documents refer to an implement store, backed by
 * an in-memory MongoServer, with access decided by PermissionChecker from OAuth roles. It checks
 * the HttpResponse texts and generated ids of writes, reads by id and by query, and reference
 * expansion. It also checks the ForbiddenException raised when a role is missing.
 */
package de.zalratia.platform.hn.pl.persistence.api.http;

import static de.zalratia.platform.hn.pl.persistence.api.permission.PermissionCheckerTest.withRoles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.api.permission.PermissionChecker;
import de.zalratia.platform.hn.pl.persistence.api.test.MachineDocuments.Implement;
import de.zalratia.platform.hn.pl.persistence.api.test.MachineDocuments.ImplementList;
import de.zalratia.platform.hn.pl.persistence.api.test.MachineDocuments.Machine;
import de.zalratia.platform.hn.pl.persistence.api.test.MachineDocuments.MachineList;
import de.zalratia.platform.hn.pl.persistence.impl.OdilDocumentStoreProvider;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletFactoryImpl;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletRegistry;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.StoreletInitializer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import odil_types.web.Httpresponse.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J8: the REST wrapper over a machine store (referring to an implement store) in the MongoDB
 * stand-in, with permissions from the roles of an OAuth context.
 */
public class RestWrapperTest {

	private MongoServer server;
	private MongoStoreletRegistry registry;
	private OdilDocumentStoreApi machines;

	@Before
	public void setUp() throws Exception {
		// The address the server is bound to is handed to the registry as host and port text, so
		// the stores talk to this in-memory server.
		server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();
		registry = new MongoStoreletRegistry();
		registry.setDatabaseServer(address.getHostString());
		registry.setDatabasePort(String.valueOf(address.getPort()));
		// The machine factory overrides the initializer to add an id reference to the implement
		// storelet; the implement factory is registered in the same call.
		registry.setStoreletFactories(new MongoStoreletFactoryImpl<Machine, MachineList>("machine", "docs", "machines",
				Machine.class, MachineList.class, Machine.getDescriptor().findFieldByName("id")) {
			@Override
			public StoreletInitializer getStorletInitalizer() {
				return ctxt -> ctxt.getStorelet().addIdReference(ctxt.getStoreletProvider().getStoreletById("implement"));
			}
		}, new MongoStoreletFactoryImpl<>("implement", "docs", "implements", Implement.class, ImplementList.class,
				Implement.getDescriptor().findFieldByName("id")));
		registry.initialize();
		OdilDocumentStoreProvider provider = new OdilDocumentStoreProvider();
		provider.setStoreletRegistry(registry);
		machines = provider.getStoreById("machine");
	}

	@After
	public void tearDown() {
		// The registry is shut down before the server it is connected to.
		registry.shutdown();
		server.shutdownNow();
	}

	private RestWrapper wrapper(String... roles) {
		// Each wrapper's permissions come from the given roles, checked against the machine store.
		return new RestWrapper("machine", new PermissionChecker(withRoles(roles), "machine"), machines);
	}

	private static Machine named(String name) {
		return Machine.newBuilder().setName(name).build();
	}

	@Test
	public void documentsAreAddedFoundQueriedAndDeleted() throws Exception {
		RestWrapper rest = wrapper("machine:create", "machine:read", "machine:delete");

		HttpResponse added = rest.addDocs(Arrays.asList(named("a"), named("b")));
		// Two documents without ids get two generated ids, reported as strings; the first belongs
		// to a, as the read by id below shows.
		String id = added.getGeneratedIds(0);

		assertEquals(Arrays.asList("id"), added.getIdAttributeNamesList());
		assertEquals("2 machines created/updated", added.getMessageText());
		assertEquals(2, added.getGeneratedIdsCount());
		assertEquals(named("a").toBuilder().setId(Long.parseLong(id)).build(), rest.getDocById(id));
		// With these arguments b comes back before a, so the names are sorted descending; the
		// final argument is the one the reference test sets to "all" to expand references.
		assertEquals(MachineList.newBuilder().addMachines(named("b")).addMachines(named("a")).build(),
				rest.getDocsByQuery("name=in=(a,b)", "name", "", "", "name", "none"));
		assertEquals("machine with ID '" + id + "' successfully deleted", rest.deleteDocById(id).getMessageText());
		// Deleting an id that is already gone answers with a not-deleted message instead of an
		// error, while reading it afterwards throws NotFoundException.
		assertEquals("machine with ID '" + id + "' not deleted", rest.deleteDocById(id).getMessageText());
		assertThrows(NotFoundException.class, () -> rest.getDocById(id));
	}

	@Test
	public void rawContainerIsAddedAndOneDocumentNeedsNoPluralS() throws Exception {
		// The role "machine" has no access part and allows every access on that store; a single
		// document is reported as "machine", with no plural s.
		HttpResponse added = wrapper("machine").addRawDocs(MachineList.newBuilder().addMachines(named("a")).build().toByteArray());

		assertEquals("1 machine created/updated", added.getMessageText());
	}

	@Test
	public void referencesArePersistedAndExpandedForAll() throws Exception {
		Machine machine = named("a").toBuilder().setImplement(Implement.newBuilder().setName("plough")).build();
		// Passing true, with create rights on both stores, writes the embedded implement to the
		// implement store as well.
		wrapper("machine:create", "implement:create").addDocs(Arrays.asList(machine), true);
		RestWrapper reader = wrapper("machine:read", "implement:read");

		// With "all" the implement is read back in full from its store, while the plain query
		// returns it as stored in the machine, carrying only the implement's id.
		Machine expanded = ((MachineList) reader.getDocsByQuery("name==a", "", "", "", "", "all")).getMachines(0);
		Machine stored = ((MachineList) reader.getDocsByQuery("name==a")).getMachines(0);

		assertEquals("plough", expanded.getImplement().getName());
		assertEquals(Implement.newBuilder().setId(expanded.getImplement().getId()).build(), stored.getImplement());
	}

	@Test
	public void missingPermissionsRefuseReadsDeletesAndReplaces() throws Exception {
		RestWrapper createOnly = wrapper("machine:create");
		HttpResponse added = createOnly.addDocs(Arrays.asList(named("a")));
		Machine stored = named("a").toBuilder().setId(Long.parseLong(added.getGeneratedIds(0))).build();

		// The ForbiddenException's cause carries the text naming the store and the missing
		// permission, including its trailing space.
		assertEquals("Permission for store 'machine': permission 'READ' is missing ", assertThrows(ForbiddenException.class,
				() -> createOnly.getDocById(added.getGeneratedIds(0))).getCause().getMessage());
		assertThrows(ForbiddenException.class, () -> createOnly.getDocsByQuery("name==a"));
		assertThrows(ForbiddenException.class, () -> createOnly.deleteDocById(added.getGeneratedIds(0)));
		// The stored machine carries an id, so writing it is a replace and needs UPDATE, which a
		// create-only role lacks.
		assertEquals("Not allowed to update documents", assertThrows(Exception.class,
				() -> createOnly.addDocs(Arrays.asList(stored))).getMessage());
		// ALLOW_ALL reads the document back and finds it unchanged by the refused replace.
		assertEquals(stored, new RestWrapper("machine", PermissionChecker.ALLOW_ALL, machines).getDocById(added.getGeneratedIds(0)));
	}
}
