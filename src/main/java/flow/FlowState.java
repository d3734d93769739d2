package flow;

/**
 * Where the next child goes while a content frame lays its children out in rows: the view the
 * next one sits right of (anchorId), the last placed (leadId), the view that started the row,
 * the row's child index range and the check box of the row, if any. Ids of 0 mean none.
 */
public final class FlowState {
    public int anchorId;
    public int leadId;
    public int rowStartId;
    public int rowStartIndex;
    public int rowEndIndex;
    public int checkBoxId;
}
