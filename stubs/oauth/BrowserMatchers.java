// Stand-in for the sign-in library's browser matchers; DEFAULT accepts any browser.
package oauth;

public enum BrowserMatchers {
    DEFAULT;

    public interface Matcher {
        boolean matches(BrowserInfo browser);
    }

    public Matcher getMatcher() {
        return browser -> true;
    }
}
