package app.contentpager;

/**
 * One loaded item of a grid page, as GridPageDispatcher publishes them to the UI thread in
 * batches. The dispatcher only passes it along; what it carries went with the code that filled it.
 */
public final class ContentNodeLookup {
}
