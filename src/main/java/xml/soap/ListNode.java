/*
 * Singly linked list node holding a value, an index and its successor.
 */
package xml.soap;

public final class ListNode {
    public Object value;
    public int index;
    public ListNode next;
}
