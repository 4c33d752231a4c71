/*
 * Checks that ProtobufLoggerUtils logs protobuf message arguments as a shortened text, with the
 * message type in parentheses, long string values cut off and nested and repeated fields laid out,
 * while other arguments pass through unchanged.
 */
package de.zalratia.platform.hn.pl.persistence.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.zalratia.platform.hn.pl.test.Beans.Owner;
import de.zalratia.platform.hn.pl.test.Beans.Vehicle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;

public class ProtobufLoggerUtilsTest {

	private static final String LONG_NAME = new String(new char[300]).replace('\0', 'x');

	private static final Vehicle VEHICLE = Vehicle.newBuilder().setName(LONG_NAME)
			.setOwner(Owner.newBuilder().setName("anna"))
			.addPreviousOwners(Owner.newBuilder().setName("ben")).addPreviousOwners(Owner.newBuilder().setAge(70)).build();

	/**
	 * Worked cut: "name: \"" is 7 characters, plus 300 x's gives 307, of which the first 265 are
	 * kept before the hidden-rest marker; the short owner and previous_owners entries stay whole,
	 * with the repeated ones numbered from 1.
	 */
	private static final String LIMITED = "(de.zalratia.platform.hn.pl.test.Beans$Vehicle) "
			+ ("name: \"" + LONG_NAME).substring(0, 265) + "[... rest hidden ... > 265 bytes]\n"
			+ "owner: {\n  name: \"anna\"\n}\n"
			+ "previous_owners[\n [1] name: \"ben\"\n [2] age: 70\n]\n";

	@Test
	public void messageArgumentsAreLoggedAsTheirLimitedText() {
		List<Object[]> logged = new ArrayList<>();

		// The lambda records only the argument array, which must hold LIMITED in place of the
		// Vehicle and 5 unchanged.
		ProtobufLoggerUtils.logLimited((msg, args) -> logged.add(args), "vehicle={} count={}", VEHICLE, 5);

		assertArrayEquals(new Object[] { LIMITED, 5 }, logged.get(0));
	}

	@Test
	public void deprecatedLevelMethodsLimitTheirArguments() {
		List<String> logged = new ArrayList<>();
		// The proxy answers every is... level check with true so logging goes ahead, and records
		// the method name with the first element of the Object[] passed as second argument.
		Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
				(proxy, method, args) -> {
					if (method.getName().startsWith("is")) {
						return true;
					}
					logged.add(method.getName() + " " + ((Object[]) args[1])[0]);
					return null;
				});

		ProtobufLoggerUtils.limited_debug(logger, "vehicle={}", VEHICLE);
		ProtobufLoggerUtils.limited_info(logger, "vehicle={}", VEHICLE);

		assertEquals(List.of("debug " + LIMITED, "info " + LIMITED), logged);
	}
}
