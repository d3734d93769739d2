/*
 * One-method contract for handing back a content object of unspecified type.
 */
package activitysupport;

public interface ContentProvider2
{
	Object getContent();
}
