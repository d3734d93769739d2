// Stand-in for androidx.appcompat.widget.AppCompatCheckBox: the framework CheckBox.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * No AppCompat button tinting in this stub.
 */
public class AppCompatCheckBox extends android.widget.CheckBox {

    public AppCompatCheckBox(Context context) {
        super(context);
    }

    public AppCompatCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
