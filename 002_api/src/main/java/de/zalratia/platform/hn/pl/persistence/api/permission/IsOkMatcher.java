/*
 * Matcher that accepts every item and describes itself as nothing; PermissionChecker returns it
 * when no accesses are requested, so such checks pass.
 */
package de.zalratia.platform.hn.pl.persistence.api.permission;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;

public class IsOkMatcher<T> extends CombinableMatcher<T> {
    public IsOkMatcher() {
        super(new BaseMatcher<T>() {
            public boolean matches(Object item) {
                return true;
            }

            public void describeTo(Description description) {            }
        });
    }
}
