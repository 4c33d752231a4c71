/*
 * Checks that a machine written without an id can be read back under the id the writer gives it.
 * The MongoStandIn rule supplies the provider. The message returned by the writer carries the new
 * id. The reader then looks the document up by that id in string form.
 */
package de.zalratia.platform.hn.pl.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletFactoryImpl;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Machine;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.MachineList;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Part;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Status;
import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;

import java.time.Instant;

import org.junit.Rule;
import org.junit.Test;

public class StoreRoundTripTest {

	@Rule
	public MongoStandIn mongo = new MongoStandIn();

	@Test
	public void documentWithoutIdReadsBackByGeneratedId() throws Exception {
		// The factory's last argument names the id field of Machine. The store is then fetched
		// under "machines", the factory's third argument, not under "machine".
		OdilDocumentStoreApi store = mongo.provider(new MongoStoreletFactoryImpl<>("machine", "docs", "machines",
				Machine.class, MachineList.class, Machine.getDescriptor().findFieldByName("id"))).getStoreFor("machines");
		Machine machine = Machine.newBuilder().setName("tractor").setHours(12.5).setStatus(Status.ACTIVE)
				.setBuilt(ProtobufUtils.createTimestamp(Instant.parse("2020-05-01T10:15:30.123Z")))
				.setMainPart(Part.newBuilder().setName("engine").setCount(2)).addTags("red").addTags("big").build();

		// Only the returned message holds the generated id, so the test uses it rather than the
		// input. The cast holds because the factory was built for Machine.
		Machine stored = (Machine) store.createWriter().addDocumentToCollection(machine);

		// 0 is the protobuf default of an unset numeric field, so 0 would mean no id was assigned.
		assertNotEquals(0, stored.getId());
		// Comparing whole messages shows that every other field survives the round trip unchanged:
		// the millisecond timestamp, the nested part and both tags in their order.
		assertEquals(machine.toBuilder().setId(stored.getId()).build(),
				store.createReader().findDocumentById(String.valueOf(stored.getId())));
	}
}
