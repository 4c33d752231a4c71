/*
 * Checks the FIQL text that FiqlQueryBuilder prints for Vehicle fields: strings are quoted and
 * escaped, numbers stay bare, AND joins with ';', OR with ',', and nested groups get parentheses.
 * It also checks that values or fields not matching the field's type or message type are refused
 * with IllegalArgumentException.
 */
package de.zalratia.platform.hn.pl.query;

import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.and;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.eq;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.ge;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.gt;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.in;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.infix;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.le;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.lt;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.mustExist;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.mustNotExist;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.neq;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.not;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.op;
import static de.zalratia.platform.hn.pl.query.FiqlQueryBuilder.or;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;

import de.zalratia.platform.hn.pl.test.Beans.Owner;
import de.zalratia.platform.hn.pl.test.Beans.Vehicle;

import java.util.Arrays;

import org.junit.Test;

public class FiqlQueryBuilderTest {

	private static final FieldDescriptor NAME = Vehicle.getDescriptor().findFieldByName("name");
	private static final FieldDescriptor POWER = Vehicle.getDescriptor().findFieldByName("power");
	private static final FieldDescriptor OWNER = Vehicle.getDescriptor().findFieldByName("owner");

	@Test
	public void queriesPrintAsFiql() {
		// The apostrophe in O'Brien is escaped with a backslash inside the quotes, and the OR
		// group nested in the AND is put in parentheses.
		assertEquals("name=='O\\'Brien';(power=gt=1,power=lt=0)",
				and(eq(NAME, "O'Brien"), or(gt(POWER, 1), lt(POWER, 0))).toQueryString());
	}

	@Test
	public void eachOperatorPrintsItsForm() {
		assertEquals("power!=1", neq(POWER, 1).toQueryString());
		assertEquals("power=le=1", le(POWER, 1).toQueryString());
		assertEquals("power=ge=1", ge(POWER, 1).toQueryString());
		assertEquals("name=in=('a','b')", in(NAME, Arrays.asList("a", "b")).toQueryString());
		assertEquals("power=not=(1,2)", not(POWER, Arrays.asList(1, 2)).toQueryString());
		assertEquals("owner=exists=(true)", mustExist(OWNER).toQueryString());
		assertEquals("owner=exists=(false)", mustNotExist(OWNER).toQueryString());
		// op takes the operator text as given and wraps its argument list in parentheses, while
		// infix puts the operator between field and single value with no parentheses.
		assertEquals("power=gt=(5)", op("=gt=", POWER, Arrays.asList(5)).toQueryString());
		assertEquals("power>5", infix(">", POWER, 5).toQueryString());
		// A ByteString value prints as quoted text, not as raw bytes; DocumentStoreTest shows such
		// a query matching the stored serial.
		assertEquals("serial=='QS0x'", eq(Vehicle.getDescriptor().findFieldByName("serial"),
				ByteString.copyFromUtf8("A-1")).toQueryString());
	}

	@Test
	public void subDocumentsAndNestingPrintWithPathsAndBraces() {
		// A sub-message value expands into one comparison per field, joined by ';' with dotted
		// paths; the unset age field becomes an exists=(false) test instead of being left out.
		assertEquals("owner.name=='anna';owner.age=exists=(false)",
				eq(OWNER, Owner.newBuilder().setName("anna").build()).toQueryString());
		// The instance or with two arguments groups them in parentheses after the receiver, while
		// and with one argument appends it without parentheses.
		assertEquals("name=='a',(power=gt=1,power=lt=0)", eq(NAME, "a").or(gt(POWER, 1), lt(POWER, 0)).toQueryString());
		assertEquals("name=='a';power=gt=1", eq(NAME, "a").and(gt(POWER, 1)).toQueryString());
	}

	@Test
	public void argumentsAndFieldsOfTheWrongTypeAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> neq(NAME, Owner.getDefaultInstance()));
		assertThrows(IllegalArgumentException.class, () -> neq(OWNER, "anna"));
		// Combining a Vehicle field with an Owner field in one and is refused.
		assertThrows(IllegalArgumentException.class,
				() -> and(eq(NAME, "a"), eq(Owner.getDescriptor().findFieldByName("name"), "anna")));
	}
}
