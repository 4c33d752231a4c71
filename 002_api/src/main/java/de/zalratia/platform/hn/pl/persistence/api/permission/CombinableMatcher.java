/*
 * Wraps a Hamcrest matcher so that matchers can be chained with and/or, each call yielding a new
 * CombinableMatcher around an AllOf or AnyOf of the current matcher and the added one. Matching
 * delegates to the wrapped matcher and, on failure, writes that matcher's mismatch text into the
 * diagnosing description.
 */
package de.zalratia.platform.hn.pl.persistence.api.permission;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.DiagnosingMatcher;
import org.hamcrest.Matcher;
import org.hamcrest.core.AllOf;
import org.hamcrest.core.AnyOf;

public class CombinableMatcher<T> extends DiagnosingMatcher<T> {

    private final Matcher<? super T> matcher;

    public CombinableMatcher(Matcher<? super T> matcher) {
        this.matcher = matcher;
    }

    @Override
    protected boolean matches(Object item, Description mismatch) {
        if (!matcher.matches(item)) {
            matcher.describeMismatch(item, mismatch);
            return false;
        }
        return true;
    }

    public void describeTo(Description description) {
        description.appendDescriptionOf(matcher);
    }

    /**
     * Returns a new instance and leaves this one unchanged, so a chain must keep using the
     * returned value.
     */
    public CombinableMatcher<T> and(Matcher<? super T> other) {
        List<Matcher<? super T>> matchers = new ArrayList<Matcher<? super T>>(2);
        matchers.add(matcher);
        matchers.add(other);
        Matcher<T> allOf = (Matcher)new AllOf(matchers);
        return new CombinableMatcher<T>(allOf);
    }
    public CombinableMatcher<T> or(Matcher<? super T> other) {
        List<Matcher<? super T>> matchers = new ArrayList<Matcher<? super T>>(2);
        matchers.add(matcher);
        matchers.add(other);
        Matcher<T> anyOf = new AnyOf<T>(matchers) {
            @Override
            public void describeMismatch(Object o, Description mismatch) {  
                boolean first = true;
                for (Matcher<? super T> m : matchers) {
                    if (!m.matches(o)) {
                        if (!first) { 
                            mismatch.appendText(", ");
                        }
                        first = false;
                        mismatch.appendDescriptionOf(m).appendText(" ");
                        m.describeMismatch(o, mismatch);
                    }
                }
            }
        };
        return new CombinableMatcher<T>(anyOf);
    }
}
