/*
 * Decides whether the current request may create, read, update, delete or use SELF access in one
 * store, and gives the answer either as a boolean or as a thrown forbidden
 * WebApplicationException. Roles come from the request's OAuth context; without a message context
 * every check passes and the role permissions are ANY. isPermittedTo builds one Hamcrest matcher
 * per access that calls back into hasPermission, so a subclass that overrides hasPermission or
 * getRolePermissions changes every assert and can method.
 */
package de.zalratia.platform.hn.pl.persistence.api.permission;

import java.util.function.Predicate;

import javax.ws.rs.WebApplicationException;

import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission.Access;

import org.apache.cxf.jaxrs.ext.MessageContext;
import org.apache.cxf.jaxrs.utils.ExceptionUtils;
import org.apache.cxf.rs.security.oauth2.utils.OAuthContextUtils;
import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.DiagnosingMatcher;
import org.hamcrest.Matcher;
import org.hamcrest.StringDescription;

public class PermissionChecker {
    
    /**
     * Shared instance with no message context that grants every access and reports
     * Permissions.ANY.
     */
    public final static PermissionChecker ALLOW_ALL = new PermissionChecker(null,"none") {
        @Override
        protected boolean hasPermission(MessageContext mc, Access permission) {
            return true;
        }
        @Override
        public Permissions getRolePermissions() {
            return Permissions.ANY;
        }
    };
    
    private final MessageContext messageContext;
    private final String serviceId;
    
    public PermissionChecker(MessageContext messageContext, String serviceId) {
        this.serviceId = serviceId;
        this.messageContext = messageContext;
    }

    public MessageContext getMessageContext() { return messageContext; }
    
    public String getServiceId() { return serviceId; }
    /**
     * Lower-cased role string for an access, e.g. service id "Orders" with Access.READ gives
     * "orders:read".
     */
    protected String createRolePermissionFromAccess( Access access ) {
        String role = getServiceId() +":"+ access.name();
        return role.toLowerCase();
    }
    
    /**
     * A null context means there is no request to check, so access is granted; otherwise the role
     * permissions decide for this service id.
     */
    protected boolean hasPermission(MessageContext mc, Access permission) {
        if (mc==null) return true;
        
        return getRolePermissions().allowsAccess(getServiceId(), permission);
    }
    
    public Permissions getRolePermissions() {
        MessageContext mc = getMessageContext();
        if (mc==null) return Permissions.ANY;
        // Roles are resolved again from the OAuth context on every call; nothing is cached.
        return Permissions.createFromRolePermissions(OAuthContextUtils.resolveUserRoles(mc));
    }
    
    public static CombinableMatcher<PermissionChecker> isPermittedTo(Access... accesses) {
        // Null or no accesses means no requirement, answered by a matcher that always matches.
        if ((accesses==null) || (accesses.length==0)) return new IsOkMatcher<PermissionChecker>();
       
        CombinableMatcher<PermissionChecker> matcher = null;
        for( final Access access : accesses ) {
            // Each access gets its own matcher, which calls hasPermission on the checker being
            // matched, not on the one building the matcher.
            Matcher<PermissionChecker> accessMatcher = new BaseMatcher<PermissionChecker>() {
                public void describeTo(Description description) {
                    description.appendText("permission '" + access + "'");
                }
                @Override
                public boolean matches(Object item) {
                    PermissionChecker pc = (PermissionChecker)item;
                    return pc.hasPermission(pc.getMessageContext(), access);
                }
                
                @Override
                public void describeMismatch(Object item, Description description) {
                    description.appendText("is missing ");
                }
            };
            if (matcher == null) {
                // The first access is wrapped with a matches override that writes "permission 'X'
                // is missing " into the mismatch description, X being the access's string form;
                // later accesses are joined with and(), so every access must be granted.
                matcher = new CombinableMatcher<PermissionChecker>(accessMatcher)  {
                    @Override
                    protected boolean matches(Object item, Description mismatch) {
                        boolean ok = accessMatcher.matches(item);
                        if (!ok) accessMatcher.describeMismatch(item, mismatch.appendDescriptionOf(accessMatcher).appendText(" "));
                        return ok;
                    }
                };
            } else {
                matcher = matcher.and( accessMatcher );
            }
        }
        return matcher;
    }
    
    public boolean checkIf( Predicate<PermissionChecker> permissionCheck ) {
        return permissionCheck.test(this);
    }
    
    public void assertThat( Predicate<PermissionChecker> testPredicate ) {
        // Fails with a forbidden exception that carries no cause or text.
        if (!testPredicate.test(this))
            throw ExceptionUtils.toForbiddenException(null, null);
    }
    
    public boolean checkIf( Matcher<PermissionChecker> permissionCheck ) {
        return permissionCheck.matches(this);
    }
    
    /**
     * isPermittedTo returns a CombinableMatcher, which is a DiagnosingMatcher, so the assert
     * methods below resolve to this overload rather than the Predicate one. The mismatch is
     * prefixed with the store, e.g. "Permission for store 'orders': permission 'READ' is missing
     * ", and attached as the cause of the forbidden exception.
     */
    public void assertThat( DiagnosingMatcher<PermissionChecker> testPredicate ) {
        if (!testPredicate.matches(this)) {
            Description errorDescr = new StringDescription().appendText("Permission for store '"+getServiceId()+"': ");
            testPredicate.describeMismatch(this, errorDescr );
            throw ExceptionUtils.toForbiddenException(new Exception(errorDescr.toString()), null);
        }
    }
    
    /**
     * Requires every listed access; with none given it passes.
     */
    public void assertAccess(Access... accesses ) {
        assertThat( isPermittedTo( accesses ) );
    }
    
    /**
     * Each assert/can pair checks a single access: the assert method throws forbidden, and the can
     * method returns false instead.
     */
    public void assertCreate() throws WebApplicationException {
        assertThat( isPermittedTo(Access.CREATE) );
    }
    public boolean canCreate() {
        return checkIf( isPermittedTo(Access.CREATE));
    }
    
    public void assertUpdate() throws WebApplicationException {
        assertThat( isPermittedTo(Access.UPDATE) );
    }
    public boolean canUpdate() {
        return checkIf( isPermittedTo(Access.UPDATE));
    }
    
    public void assertRead() throws WebApplicationException {
        assertThat( isPermittedTo(Access.READ) );
    }
    public boolean canRead() {
        return checkIf( isPermittedTo(Access.READ) );
    }

    public void assertDelete() throws WebApplicationException {
        assertThat( isPermittedTo(Access.DELETE) );
    }
    public boolean canDelete() {
        return checkIf( isPermittedTo(Access.DELETE));
    }

    public void assertSelf() throws WebApplicationException {
        assertThat( isPermittedTo(Access.SELF) );
    }
    public boolean canSelf() {
        return checkIf( isPermittedTo(Access.SELF) );
    }
}
