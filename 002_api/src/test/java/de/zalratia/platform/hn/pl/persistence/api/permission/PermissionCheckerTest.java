/*
 * Checks PermissionChecker against OAuth roles carried in a CXF message context. It covers which
 * accesses the checker asserts or reports for one store, and the 403 ForbiddenException and cause
 * text when an access is missing. It also checks that ALLOW_ALL and a checker without a context
 * allow everything.
 */
package de.zalratia.platform.hn.pl.persistence.api.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission.Access;

import java.util.Arrays;

import javax.ws.rs.ForbiddenException;

import org.apache.cxf.jaxrs.ext.MessageContext;
import org.apache.cxf.jaxrs.ext.MessageContextImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.rs.security.oauth2.common.OAuthContext;
import org.apache.cxf.rs.security.oauth2.common.UserSubject;
import org.junit.Test;

public class PermissionCheckerTest {

	/**
	 * A MessageContext whose OAuth context carries the given roles, as CXF's OAuth filter leaves it.
	 */
	public static MessageContext withRoles(String... roles) {
		Message message = new MessageImpl();
		// The roles ride on the UserSubject of an OAuthContext stored as the message's
		// OAuthContext content; the grant type is client_credentials and the other two arguments
		// are null.
		message.setContent(OAuthContext.class,
				new OAuthContext(new UserSubject("user", Arrays.asList(roles)), null, null, "client_credentials"));
		return new MessageContextImpl(message);
	}

	@Test
	public void rolesAllowOrRefuseWithAForbiddenNamingStoreAndPermission() {
		// implement:delete belongs to another store, so DELETE on machine stays refused.
		PermissionChecker checker = new PermissionChecker(withRoles("machine:read", "implement:delete"), "machine");

		checker.assertRead();
		ForbiddenException refused = assertThrows(ForbiddenException.class, checker::assertDelete);

		assertEquals(403, refused.getResponse().getStatus());
		assertEquals("Permission for store 'machine': permission 'DELETE' is missing ", refused.getCause().getMessage());
		// With READ present, only the missing DELETE is named.
		assertEquals("Permission for store 'machine': permission 'DELETE' is missing ", assertThrows(ForbiddenException.class,
				() -> checker.assertAccess(Access.READ, Access.DELETE)).getCause().getMessage());
		assertTrue(checker.canRead());
		assertFalse(checker.canDelete());
		// isPermittedTo with no accesses asks for nothing and passes; with READ and UPDATE, the
		// missing UPDATE makes it fail.
		assertTrue(checker.checkIf(PermissionChecker.isPermittedTo()));
		assertFalse(checker.checkIf(PermissionChecker.isPermittedTo(Access.READ, Access.UPDATE)));
	}

	@Test
	public void allowAllAndACheckerWithoutMessageContextAllowEverything() {
		PermissionChecker withoutContext = new PermissionChecker(null, "machine");

		PermissionChecker.ALLOW_ALL.assertDelete();
		withoutContext.assertAccess(Access.values());
		assertTrue(PermissionChecker.ALLOW_ALL.canCreate());
		assertTrue(withoutContext.canSelf());
		// A checker built with a null context uses the shared Permissions.ANY instance itself.
		assertSame(Permissions.ANY, withoutContext.getRolePermissions());
	}
}
