/*
 * Tests a path two ways: whether it matches, and whether it is excluded.
 */
package activitysupport;

public interface PathChecker {
    boolean matches(String path);
    boolean isExcluded(String path);
}
