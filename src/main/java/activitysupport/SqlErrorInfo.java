/*
 * Holds the number, description and SQL text of a failed statement, with a Clear method.
 */
package activitysupport;

public interface SqlErrorInfo {
    void Clear();

    String getDescription();

    String getFailedSql();

    int getNumber();
}
