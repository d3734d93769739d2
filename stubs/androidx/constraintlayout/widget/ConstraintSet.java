// Stand-in for androidx.constraintlayout.widget.ConstraintSet: the constants of constraint ids.
package androidx.constraintlayout.widget;

public class ConstraintSet {

    public static final int UNSET = -1;
    public static final int PARENT_ID = 0;
    public static final int MATCH_CONSTRAINT = 0;
    public static final int WRAP_CONTENT = -2;
}
