/*
 * Runs FIQL queries and sort attributes over an in-memory stream of Vehicle beans through
 * ProtoBeanQueryProcessor, checking which beans remain and in what order. Results are reduced to
 * name/power labels, and beans that a filter keeps stay in their input order.
 */
package de.zalratia.platform.hn.pl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cz.jirutka.rsql.parser.RSQLParserException;

import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;
import de.zalratia.platform.hn.pl.test.Beans.Owner;
import de.zalratia.platform.hn.pl.test.Beans.Vehicle;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ProtoBeanQueryProcessorTest {

	private final ProtoBeanQueryProcessor<Vehicle> processor = new ProtoBeanQueryProcessor<>(Vehicle.class,
			DefaultBeanBasedOps.defaults());

	private static Vehicle vehicle(String name, int power, String owner, String bought) {
		Vehicle.Builder v = Vehicle.newBuilder().setName(name).setPower(power).setOwner(Owner.newBuilder().setName(owner));
		// A null date leaves bought unset, which the sorting test relies on.
		if (bought != null) {
			v.setBought(ProtobufUtils.createTimestamp(Instant.parse(bought)));
		}
		return v.build();
	}

	private static final List<Vehicle> VEHICLES = Arrays.asList(
			vehicle("tractor", 90, "anna", "2021-01-01T00:00:00Z"),
			vehicle("trailer", 0, "ben", "2019-01-01T00:00:00Z"),
			vehicle("combine", 300, "anna", null),
			vehicle("tractor", 120, "carl", "2020-01-01T00:00:00Z"));

	private List<String> process(String query, String asc, String desc) {
		return processor.processBeans(VEHICLES.stream(), query, asc, desc)
				.map(v -> v.getName() + "/" + v.getPower()).collect(Collectors.toList());
	}

	@Test
	public void beansAreFilteredAndSorted() {
		assertEquals(Arrays.asList("tractor/120", "tractor/90"), process("name==tractor", null, "power"));
	}

	@Test
	public void operatorsCombineAndFollowPaths() {
		assertEquals(Arrays.asList("trailer/0", "combine/300"), process("name!=tractor", null, null));
		assertEquals(Arrays.asList("tractor/90", "trailer/0", "tractor/120"), process("name=like=tra*", null, null));
		assertEquals(Arrays.asList("tractor/90", "combine/300"), process("owner.name==anna", null, null));
		assertEquals(Arrays.asList("tractor/90"), process("owner.name==anna;name==tractor", null, null));
		assertEquals(Arrays.asList("trailer/0", "combine/300"), process("power==0,power==300", null, null));
	}

	@Test
	public void sortingUsesScalarsAndTimestampsAndBreaksTies() {
		// Ascending by bought puts the combine, which has no bought value, first, then 2019, 2020
		// and 2021; descending reverses that and puts the combine last.
		assertEquals(Arrays.asList("combine/300", "trailer/0", "tractor/120", "tractor/90"), process(null, "bought", null));
		assertEquals(Arrays.asList("tractor/90", "tractor/120", "trailer/0", "combine/300"), process(null, null, "bought"));
		// Ascending name ties the two tractors, and the descending power breaks the tie: 120
		// before 90.
		assertEquals(Arrays.asList("combine/300", "tractor/120", "tractor/90", "trailer/0"), process(null, "name", "power"));
		// A comma list sorts by owner.name and then by power: anna 90, anna 300, ben 0, carl 120.
		assertEquals(Arrays.asList("tractor/90", "combine/300", "trailer/0", "tractor/120"),
				process(null, "owner.name,power", null));
	}

	@Test
	public void unknownFieldsAndOperatorsAreRefused() {
		assertThrows(InvalidQueryException.class, () -> process("colour==red", null, null));
		assertThrows(InvalidQueryException.class, () -> process("owner.colour==red", null, null));
		// name is a string, so a path below it is invalid.
		assertThrows(InvalidQueryException.class, () -> process("name.first==red", null, null));
		assertThrows(InvalidQueryException.class, () -> process(null, "colour", null));
		// A sub-message field such as owner cannot be a sort key.
		assertThrows(InvalidQueryException.class, () -> process(null, "owner", null));
		// An operator the processor does not accept already fails in the RSQL parser, with
		// RSQLParserException instead of InvalidQueryException.
		assertThrows(RSQLParserException.class, () -> process("power=gt=5", null, null));
	}
}
