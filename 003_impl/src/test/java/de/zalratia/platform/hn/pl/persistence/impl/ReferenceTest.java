/*
 * Tests Tool fields of the "fleet" store that refer to documents of the "tool" store. With
 * persisting enabled, tools are written to the tool store and the fleet document keeps only {id}
 * stubs. On a read with expansion and READ on the tool store, the stubs become full tools again.
 * Without persisting, a tool with an id is reduced to that id and one without an id is refused.
 * The tests also check that a failed tool write fails the fleet write and that an id with no tool
 * behind it still reads back as it was written. setUp registers both factories in one registry so
 * the fleet initializer can find the tool storelet.
 */
package de.zalratia.platform.hn.pl.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.api.ReaderOptions;
import de.zalratia.platform.hn.pl.persistence.api.WriterOptions;
import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission;
import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission.Access;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletFactoryImpl;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.StoreletInitializer;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Fleet;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.FleetList;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Tool;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.ToolList;
import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * J7: references from the fleet store to the tool store, persisted on write and expanded on read.
 */
public class ReferenceTest {

	@Rule
	public MongoStandIn mongo = new MongoStandIn();

	private OdilDocumentStoreApi fleets;
	private OdilDocumentStoreApi tools;

	@Before
	public void setUp() throws Exception {
		// The anonymous subclass overrides the initializer; when the registry initializes
		// storelets, the fleet storelet gets an id reference to the storelet registered as "tool",
		// looked up through the context's provider, so both factories must sit in the same
		// registry.
		MongoStoreletFactoryImpl<Fleet, FleetList> fleetFactory = new MongoStoreletFactoryImpl<Fleet, FleetList>("fleet",
				"docs", "fleets", Fleet.class, FleetList.class, Fleet.getDescriptor().findFieldByName("id")) {
			@Override
			public StoreletInitializer getStorletInitalizer() {
				return ctxt -> ctxt.getStorelet().addIdReference(ctxt.getStoreletProvider().getStoreletById("tool"));
			}
		};
		OdilDocumentStoreProvider provider = mongo.provider(fleetFactory, new MongoStoreletFactoryImpl<>("tool", "docs",
				"tools", Tool.class, ToolList.class, Tool.getDescriptor().findFieldByName("id")));
		fleets = provider.getStoreById("fleet");
		tools = provider.getStoreById("tool");
	}

	private static Tool tool(String name) {
		return Tool.newBuilder().setName(name).build();
	}

	/**
	 * Stores a fleet named "north" with the first tool as main tool and the rest as spare tools in
	 * order; the returned document carries the id used by read.
	 */
	private Fleet storeFleet(WriterOptions options, Tool main, Tool... spares) throws Exception {
		return (Fleet) fleets.createWriter(options).addDocumentToCollection(
				Fleet.newBuilder().setName("north").setMainTool(main).addAllSpareTools(Arrays.asList(spares)).build());
	}

	private Fleet read(Fleet fleet, ReaderOptions options) throws Exception {
		return (Fleet) fleets.createReader(options).findDocumentById(String.valueOf(fleet.getId()));
	}

	private List<Tool> storedTools() throws Exception {
		return ((ToolList) tools.createReader().findAllDocuments()).getToolsList();
	}

	@Test
	public void referredObjectsArePersistedOnWriteAndExpandedOnRead() throws Exception {
		// Grants CREATE on both stores; the three tools have no ids, so the tool store creates
		// each one.
		Fleet fleet = storeFleet(new WriterOptions().doPersistReferences(true).addPermission("fleet", Access.CREATE)
				.addPermission("tool", Access.CREATE), tool("saw"), tool("drill"), tool("axe"));

		List<Tool> stored = storedTools();
		Document raw = mongo.client().getDatabase("docs").getCollection("fleets").find().first();
		Fleet expanded = read(fleet, new ReaderOptions().doExpandReferences(true)
				.addPermission(new StoreAccessPermission("tool", Access.READ)));

		assertEquals(3, stored.size());
		// Every persisted tool received a nonzero id.
		stored.forEach(t -> assertNotEquals(0, t.getId()));
		// The raw fleet document holds only {id: n} per tool, with the spare tools in a list in
		// their original order.
		assertEquals(new Document("id", expanded.getMainTool().getId()), raw.get("mainTool"));
		assertEquals(Arrays.asList(new Document("id", expanded.getSpareTools(0).getId()),
				new Document("id", expanded.getSpareTools(1).getId())), raw.get("spareTools"));
		// Expansion restores the names and keeps the order of the spare tools.
		assertEquals("saw", expanded.getMainTool().getName());
		assertEquals(Arrays.asList("drill", "axe"), Arrays.asList(expanded.getSpareTools(0).getName(),
				expanded.getSpareTools(1).getName()));
		// The expanded tools equal the stored tools in every field.
		assertTrue(stored.contains(expanded.getMainTool()));
		assertTrue(stored.containsAll(expanded.getSpareToolsList()));
	}

	@Test
	public void withoutReadOnTheReferredStoreIdsStay() throws Exception {
		// In this test the "+" entry lets both the fleet write and the tool write go through,
		// since the tool is found in the tool store afterwards.
		Fleet fleet = storeFleet(new WriterOptions().doPersistReferences(true).addPermission("+", Access.CREATE),
				tool("saw"));
		int toolId = storedTools().get(0).getId();

		// READ is granted only on the fleet store, so the tool cannot be read for expansion.
		Fleet notExpanded = read(fleet, new ReaderOptions().doExpandReferences(true)
				.addPermission(new StoreAccessPermission("fleet", Access.READ)));

		// The main tool stays a stub carrying nothing but its id.
		assertEquals(Tool.newBuilder().setId(toolId).build(), notExpanded.getMainTool());
	}

	@Test
	public void withoutPersistingReferredObjectsAreReplacedByTheirIdOrRefused() throws Exception {
		// Every access level, but references are not persisted.
		WriterOptions options = new WriterOptions().addPermission("+", Access.values());
		Fleet fleet = storeFleet(options, tool("saw").toBuilder().setId(7).build());

		// Without expansion the tool reads back as an id-only stub, its name dropped, and nothing
		// was written to the tool store.
		assertEquals(Tool.newBuilder().setId(7).build(), read(fleet, ReaderOptions.NONE).getMainTool());
		assertEquals(0, storedTools().size());
		// A tool without an id cannot be reduced to a reference when persisting is off, so the
		// whole write throws with this message.
		assertEquals("Cannot write reference of type backend.test.Tool because it did not contain an ID and creating one is not allowed",
				assertThrows(Exception.class, () -> storeFleet(options, tool("saw"))).getMessage());
	}

	@Test
	public void aFailedWriteToTheReferredStoreFailsTheWrite() throws Exception {
		// CREATE on the fleet store but only UPDATE on the tool store.
		WriterOptions options = new WriterOptions().doPersistReferences(true).addPermission("fleet", Access.CREATE)
				.addPermission("tool", Access.UPDATE);

		// Persisting the tool with id 9 needs CREATE on the tool store, which is not granted, so
		// the fleet write throws.
		assertEquals("Not allowed to create documents",
				assertThrows(Exception.class, () -> storeFleet(options, tool("saw").toBuilder().setId(9).build())).getMessage());
		// The failed write leaves no fleet document behind.
		assertEquals(0, ((FleetList) fleets.createReader().findAllDocuments()).getFleetsCount());
	}

	@Test
	public void aWholeStoredObjectWhoseIdDoesNotResolveIsReadAsStored() throws Exception {
		// The builder is reused below, so the main tool keeps the name and timestamp and changes
		// only its id.
		Tool.Builder bought = tool("saw").toBuilder().setBought(ProtobufUtils.createTimestamp(Instant.ofEpochSecond(1700000000)));
		Tool known = (Tool) tools.createWriter().addDocumentToCollection(bought.build());
		// The main tool's id is one above the only stored tool's, so no tool exists under it,
		// while the spare tool is the stored one.
		Fleet fleet = storeFleet(WriterOptions.NONE, bought.setId(known.getId() + 1).build(), known);

		// The expanded read must equal exactly what the writer returned, both for the id that
		// resolves and for the one that does not.
		assertEquals(fleet, read(fleet, new ReaderOptions().doExpandReferences(true)
				.addPermission(new StoreAccessPermission("tool", Access.READ))));
	}
}
