/*
 * Exercises the document store over MongoDB through four stores set up per test: machines, tools
 * and labels with their own id fields, and parts without one. Writers are checked for id
 * generation, replacement and permission refusals. Readers are checked for finding by id, FIQL
 * queries with typed arguments, selection and sorting, and the store for grouping and deletion.
 * Most query expectations rely on query sorting by name ascending over the three-machine fleet
 * that addFleet writes.
 */
package de.zalratia.platform.hn.pl.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;

import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.api.ProtobufReader;
import de.zalratia.platform.hn.pl.persistence.api.ProtobufWriter;
import de.zalratia.platform.hn.pl.persistence.api.QueryOptions;
import de.zalratia.platform.hn.pl.persistence.api.WriterOptions;
import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission.Access;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletFactoryImpl;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Label;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.LabelList;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Machine;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.MachineList;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Part;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.PartList;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Status;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Tool;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.ToolList;
import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;
import de.zalratia.platform.hn.pl.query.FiqlQueryBuilder;
import de.zalratia.platform.hn.pl.query.InvalidQueryException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * J2 to J5: writing, reading and querying, grouping and deleting documents; J10: queries built
 * with FiqlQueryBuilder select the right documents.
 */
public class DocumentStoreTest {

	@Rule
	public MongoStandIn mongo = new MongoStandIn();

	private OdilDocumentStoreProvider provider;
	private OdilDocumentStoreApi machines;

	@Before
	public void setUp() throws Exception {
		// The part factory names no id field, so part documents are found by MongoDB's own _id, as
		// withoutUserDefinedIdMongoIdIsUsed shows.
		provider = mongo.provider(
				new MongoStoreletFactoryImpl<>("machine", "docs", "machines", Machine.class, MachineList.class,
						Machine.getDescriptor().findFieldByName("id")),
				new MongoStoreletFactoryImpl<>("tool", "docs", "tools", Tool.class, ToolList.class,
						Tool.getDescriptor().findFieldByName("id")),
				new MongoStoreletFactoryImpl<>("label", "docs", "labels", Label.class, LabelList.class,
						Label.getDescriptor().findFieldByName("id")),
				new MongoStoreletFactoryImpl<>("part", "docs", "parts", Part.class, PartList.class));
		machines = provider.getStoreFor("machines");
	}

	private static Machine.Builder machine(String name) {
		return Machine.newBuilder().setName(name);
	}

	private List<String> names(Object container) {
		return ((MachineList) container).getMachinesList().stream().map(Machine::getName).collect(Collectors.toList());
	}

	/**
	 * Sorting by name turns the result into a fixed ordered list, and a null query returns every
	 * document.
	 */
	private List<String> query(String fiql) throws Exception {
		return names(machines.createReader().findDocumentsByQuery(fiql, new QueryOptions().sortAscending("name")));
	}

	/**
	 * The fleet: a has power 90, hours 1.5, ACTIVE, active, built 2019, main part engine, tag red,
	 * weight 1.25 and a serial; b has 120, 2.5, RETIRED, built 2021, main part pump with sizes m
	 * and l, tags red and big, and weight 3.5; c has only 150, 4, ACTIVE and active.
	 */
	private void addFleet() throws Exception {
		ProtobufWriter writer = machines.createWriter();
		writer.addDocumentToCollection(machine("a").setPower(90).setHours(1.5).setStatus(Status.ACTIVE).setActive(true)
				.setBuilt(ProtobufUtils.createTimestamp(Instant.parse("2019-06-01T00:00:00Z")))
				.setMainPart(Part.newBuilder().setName("engine")).addTags("red").setWeight(1.25f)
				.setSerial(ByteString.copyFromUtf8("A-1")).build());
		writer.addDocumentToCollection(machine("b").setPower(120).setHours(2.5).setStatus(Status.RETIRED)
				.setBuilt(ProtobufUtils.createTimestamp(Instant.parse("2021-06-01T00:00:00Z")))
				.setMainPart(Part.newBuilder().setName("pump").addSizes("m").addSizes("l")).addTags("red").addTags("big").setWeight(3.5f).build());
		writer.addDocumentToCollection(machine("c").setPower(150).setHours(4).setStatus(Status.ACTIVE).setActive(true)
				.build());
	}

	// J2

	@Test
	public void writerGeneratesIdsAndReplacesDocumentsWithId() throws Exception {
		ProtobufWriter writer = machines.createWriter();
		Machine stored = (Machine) writer.addDocumentToCollection(machine("tractor").build());
		// The returned document carries its generated id, so writing a changed copy replaces it:
		// afterwards the store holds one machine, named harvester.
		writer.addDocumentToCollection(stored.toBuilder().setName("harvester").build());

		MachineList all = (MachineList) machines.createReader().findAllDocuments();
		assertNotEquals(0, stored.getId());
		assertEquals(Arrays.asList(stored.toBuilder().setName("harvester").build()), all.getMachinesList());
	}

	@Test
	public void writerTakesSerializedDocumentsAndContainers() throws Exception {
		ProtobufWriter writer = machines.createWriter();
		// Serialized bytes are accepted too, both for one document and for a whole container,
		// whose added documents come back as a list.
		Machine one = (Machine) writer.addDocumentToCollection(machine("a").build().toByteArray());
		List<?> more = writer.addAllDocumentsToCollection(MachineList.newBuilder().addMachines(machine("b"))
				.addMachines(machine("c")).build().toByteArray());

		assertEquals("a", one.getName());
		assertEquals(2, more.size());
		assertEquals(Arrays.asList("a", "b", "c"), query(null));
	}

	@Test
	public void idsAreGeneratedForInt32AndStringFields() throws Exception {
		OdilDocumentStoreApi tools = provider.getStoreFor("tools");
		OdilDocumentStoreApi labels = provider.getStoreFor("labels");

		// Tool has an int32 id and Label a string id; both are generated when unset, and both are
		// found again by the id as text.
		Tool tool = (Tool) tools.createWriter().addDocumentToCollection(Tool.newBuilder().setName("saw").build());
		Label label = (Label) labels.createWriter().addDocumentToCollection(Label.newBuilder().setText("x").build());

		assertNotEquals(0, tool.getId());
		assertFalse(label.getId().isEmpty());
		assertEquals(tool, tools.createReader().findDocumentById(String.valueOf(tool.getId())));
		assertEquals(label, labels.createReader().findDocumentById(label.getId()));
	}

	@Test
	public void withoutUserDefinedIdMongoIdIsUsed() throws Exception {
		OdilDocumentStoreApi parts = provider.getStoreFor("parts");
		Part part = Part.newBuilder().setName("engine").setCount(2).build();
		parts.createWriter().addDocumentToCollection(part);

		// The raw collection is read directly to get the _id, whose hex string then works as the
		// document id.
		Document stored = mongo.client().getDatabase("docs").getCollection("parts").find().first();

		assertEquals(part, parts.createReader().findDocumentById(stored.getObjectId("_id").toHexString()));
	}

	@Test
	public void writerPermissionsDecideInsertAndReplace() throws Exception {
		Machine stored = (Machine) machines.createWriter().addDocumentToCollection(machine("a").build());
		// createWriter() without options writes a freely; the other writers carry only the listed
		// permissions.
		ProtobufWriter createOnly = machines.createWriter(new WriterOptions().addPermission("machine", Access.CREATE));
		ProtobufWriter updateOnly = machines.createWriter(new WriterOptions().addPermission("machine", Access.UPDATE));
		ProtobufWriter otherStore = machines.createWriter(new WriterOptions().addPermission("tool", Access.values()));

		createOnly.addDocumentToCollection(machine("b").build());
		updateOnly.addDocumentToCollection(stored.toBuilder().setName("a2").build());
		// A document whose id is already stored is a replace, so CREATE alone is not enough.
		assertEquals("Not allowed to update documents", assertThrows(Exception.class,
				() -> createOnly.addDocumentToCollection(stored)).getMessage());
		assertEquals("Not allowed to create documents", assertThrows(Exception.class,
				() -> updateOnly.addDocumentToCollection(machine("c").build())).getMessage());
		// Id 42 names no stored machine, so writing it is a create, which UPDATE alone refuses.
		assertEquals("Not allowed to create documents", assertThrows(Exception.class,
				() -> updateOnly.addDocumentToCollection(machine("d").setId(42).build())).getMessage());
		// Permissions only for the tool store allow neither kind of write on machines.
		assertEquals("Not allowed to create/update documents", assertThrows(Exception.class,
				() -> otherStore.addDocumentToCollection(machine("e").build())).getMessage());
		// A Tool is not the machine store's type and is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> machines.createWriter().addDocumentToCollection(Tool.newBuilder().setName("saw").build()));
		// Only the allowed writes landed: a, replaced by a2, and b.
		assertEquals(Arrays.asList("a2", "b"), query(null));
	}

	// J3

	@Test
	public void readerFindsByIdAndQuery() throws Exception {
		Machine stored = (Machine) machines.createWriter().addDocumentToCollection(machine("tractor").setPower(90).build());
		machines.createWriter().addDocumentToCollection(machine("plough").build());
		ProtobufReader reader = machines.createReader();

		assertEquals(stored, reader.findDocumentById(String.valueOf(stored.getId())));
		// An unknown id gives null rather than an exception.
		assertNull(reader.findDocumentById("12345"));
		assertEquals(2, ((MachineList) reader.findAllDocuments()).getMachinesCount());
		assertEquals(Arrays.asList(stored), ((MachineList) reader.findDocumentsByQuery("name==tractor")).getMachinesList());
	}

	@Test
	public void queryArgumentsAreConvertedToTheFieldType() throws Exception {
		addFleet();

		// Arguments are converted to the field type: power=gt=100 matches b with 120 and c with
		// 150.
		assertEquals(Arrays.asList("b", "c"), query("power=gt=100"));
		assertEquals(Arrays.asList("a", "b"), query("power<=120"));
		assertEquals(Arrays.asList("b"), query("hours==2.5"));
		// weight is a float and still compares with 3: only b's 3.5 is at least 3.
		assertEquals(Arrays.asList("b"), query("weight=ge=3"));
		// b never set active, so only a and c match true.
		assertEquals(Arrays.asList("a", "c"), query("active==true"));
		assertEquals(Arrays.asList("a", "c"), query("status==ACTIVE"));
		// built takes an ISO instant or epoch milliseconds; c has no built value and matches
		// neither comparison.
		assertEquals(Arrays.asList("a"), query("built=lt=2020-01-01T00:00:00Z"));
		assertEquals(Arrays.asList("b"), query("built>" + Instant.parse("2020-01-01T00:00:00Z").toEpochMilli()));
		// Bytes are queried as their Base64 text.
		assertEquals(Arrays.asList("a"), query("serial==" + Base64.getEncoder().encodeToString("A-1".getBytes())));
		// Expects ids generated in increasing order of writes, so only c, written after b, has a
		// greater id.
		assertEquals(Arrays.asList("c"), query("id=gt=" + ((MachineList) machines.createReader()
				.findDocumentsByQuery("name==b")).getMachines(0).getId()));
	}

	@Test
	public void queryOperatorsCombineAndFollowPaths() throws Exception {
		addFleet();

		assertEquals(Arrays.asList("a", "c"), query("name!=b"));
		// Values in the list that match nothing, such as x, are ignored.
		assertEquals(Arrays.asList("a", "c"), query("name=in=(a,c,x)"));
		assertEquals(Arrays.asList("b"), query("name=not=(a,c)"));
		assertEquals(Arrays.asList("a", "b"), query("main_part=exists=true"));
		assertEquals(Arrays.asList("c"), query("main_part=exists=false"));
		// Dotted paths reach into the sub-message, and a comparison on the repeated tags field
		// matches when any element does.
		assertEquals(Arrays.asList("b"), query("main_part.name==pump"));
		assertEquals(Arrays.asList("a", "b"), query("tags==red"));
		assertEquals(Arrays.asList("c"), query("status==ACTIVE;power=ge=100"));
		assertEquals(Arrays.asList("a", "b"), query("name==a,tags==big"));
		// ACTIVE gives a and c; of those, a passes power<100 and c passes name==c.
		assertEquals(Arrays.asList("a", "c"), query("status==ACTIVE;(power<100,name==c)"));
	}

	@Test
	public void builtQueriesSelectTheRightDocuments() throws Exception {
		addFleet();
		// O'Brien, with power 60 and no main part, checks the quoting of the apostrophe.
		machines.createWriter().addDocumentToCollection(machine("O'Brien").setPower(60).build());
		FieldDescriptor name = Machine.getDescriptor().findFieldByName("name");
		FieldDescriptor power = Machine.getDescriptor().findFieldByName("power");
		FieldDescriptor mainPart = Machine.getDescriptor().findFieldByName("main_part");

		assertEquals(Arrays.asList("O'Brien"), query(FiqlQueryBuilder.eq(name, "O'Brien").toQueryString()));
		// Worked: name is not b, and power is either above 60 and at most 90 or at least 150; a
		// with 90 and c with 150 pass, while O'Brien's 60 is not above 60.
		assertEquals(Arrays.asList("a", "c"), query(FiqlQueryBuilder.and(FiqlQueryBuilder.neq(name, "b"),
				FiqlQueryBuilder.or(FiqlQueryBuilder.le(power, 90).and(FiqlQueryBuilder.gt(power, 60)),
						FiqlQueryBuilder.ge(power, 150))).toQueryString()));
		// In a or b, not a, power under 121: only b with 120 remains.
		assertEquals(Arrays.asList("b"), query(FiqlQueryBuilder.and(FiqlQueryBuilder.in(name, Arrays.asList("a", "b")),
				FiqlQueryBuilder.not(name, Arrays.asList("a")), FiqlQueryBuilder.lt(power, 121)).toQueryString()));
		assertEquals(Arrays.asList("a"), query(FiqlQueryBuilder.eq(mainPart, Part.newBuilder().setName("engine").build())
				.toQueryString()));
		// The pump part with both sizes m and l selects b, whose main part has that name and those
		// sizes.
		assertEquals(Arrays.asList("b"), query(FiqlQueryBuilder.eq(mainPart, Part.newBuilder().setName("pump").addSizes("m").addSizes("l").build(),
				Part.getDescriptor().findFieldByName("count")).toQueryString()));
		assertEquals(Arrays.asList("a", "b"), query(FiqlQueryBuilder.mustExist(mainPart).toQueryString()));
		// O'Brien sorts before c because the upper-case O comes before the lower-case c in the
		// name order.
		assertEquals(Arrays.asList("O'Brien", "c"), query(FiqlQueryBuilder.mustNotExist(mainPart).toQueryString()));
		assertEquals(Arrays.asList("a", "c"), query(FiqlQueryBuilder.eq(Machine.getDescriptor().findFieldByName("status"),
				Status.ACTIVE).toQueryString()));
		assertEquals(Arrays.asList("a"), query(FiqlQueryBuilder.eq(Machine.getDescriptor().findFieldByName("serial"),
				ByteString.copyFromUtf8("A-1")).toQueryString()));
		// The name is C, a colon and one backslash, checking that the builder's escaping of the
		// backslash survives parsing.
		machines.createWriter().addDocumentToCollection(machine("C:\\").build());
		assertEquals(Arrays.asList("C:\\"), query(FiqlQueryBuilder.eq(name, "C:\\").toQueryString()));
	}

	@Test
	public void queryOptionsSelectExcludeAndSort() throws Exception {
		addFleet();
		ProtobufReader reader = machines.createReader();

		// Only name and power are selected, so the first result lacks even the id; descending
		// power puts c first.
		MachineList selected = (MachineList) reader.findAllDocuments(new QueryOptions().selectAttributes("name", "power")
				.sortDescending("power"));
		MachineList excluded = (MachineList) reader.findDocumentsByQuery("name==a",
				new QueryOptions().deselectAttributes("main_part", "tags", "built", "serial"));

		assertEquals(Machine.newBuilder().setName("c").setPower(150).build(), selected.getMachines(0));
		assertEquals(Arrays.asList("c", "b", "a"), names(selected));
		// Deselecting the listed fields leaves the scalars; the id is cleared before comparing
		// because it is generated.
		assertEquals(Machine.newBuilder().setName("a").setPower(90).setHours(1.5).setStatus(Status.ACTIVE)
				.setActive(true).setWeight(1.25f).build(), excluded.getMachines(0).toBuilder().clearId().build());
		// The ACTIVE machines come before the RETIRED one, and within ACTIVE, descending hours put
		// c (4) before a (1.5).
		assertEquals(Arrays.asList("c", "a", "b"), names(reader.findAllDocuments(
				new QueryOptions().sortAscending("status").sortDescending("hours"))));
	}

	@Test
	public void unknownFieldsAreInvalidQueries() throws Exception {
		ProtobufReader reader = machines.createReader();

		// Unknown fields are refused in filters, in paths below a sub-message, in sort keys and in
		// selected attributes.
		assertThrows(InvalidQueryException.class, () -> reader.findDocumentsByQuery("colour==red"));
		assertThrows(InvalidQueryException.class, () -> reader.findDocumentsByQuery("main_part.colour==red"));
		assertThrows(InvalidQueryException.class, () -> reader.findAllDocuments(new QueryOptions().sortAscending("colour")));
		assertThrows(InvalidQueryException.class, () -> reader.findAllDocuments(new QueryOptions().selectAttributes("colour")));
	}

	// J4

	@Test
	public void groupByGivesOneMessagePerDistinctValue() throws Exception {
		addFleet();

		// The two distinct statuses give two messages that carry only the status value.
		MachineList groups = (MachineList) machines.createReader().groupBy("status");

		assertEquals(2, groups.getMachinesCount());
		assertTrue(groups.getMachinesList().contains(Machine.newBuilder().setStatus(Status.ACTIVE).build()));
		assertTrue(groups.getMachinesList().contains(Machine.newBuilder().setStatus(Status.RETIRED).build()));
		// An unknown field fails with a message naming the field and the full type name.
		assertEquals("Unknown field name 'colour' in type backend.test.Machine",
				assertThrows(Exception.class, () -> machines.createReader().groupBy("colour")).getMessage());
	}

	// J5

	@Test
	public void deleteByIdAnswersWhetherOneDocumentWent() throws Exception {
		Machine stored = (Machine) machines.createWriter().addDocumentToCollection(machine("a").build());

		// The first delete removes the document and answers true; the second finds nothing and
		// answers false.
		assertTrue(machines.deleteDocumentById(String.valueOf(stored.getId())));
		assertFalse(machines.deleteDocumentById(String.valueOf(stored.getId())));
		assertEquals(0, ((MachineList) machines.createReader().findAllDocuments()).getMachinesCount());
	}

	@Test
	public void deleteAllEmptiesOrDropsTheCollection() throws Exception {
		addFleet();

		// false empties the collection but keeps it, and true drops it, as the list of collection
		// names shows.
		machines.deleteAllDouments(false);
		assertEquals(0, ((MachineList) machines.createReader().findAllDocuments()).getMachinesCount());
		assertTrue(collectionNames().contains("machines"));

		machines.deleteAllDouments(true);
		assertFalse(collectionNames().contains("machines"));
	}

	private List<String> collectionNames() {
		// Lists the collection names of the docs database through the raw client.
		return mongo.client().getDatabase("docs").listCollectionNames().into(new ArrayList<>());
	}
}
