package androidx.appcompat.widget;

import android.content.Context;
import android.widget.RatingBar;

/**
 * Stand-in for AppCompat's AppCompatRatingBar: the platform rating bar.
 */
public class AppCompatRatingBar extends RatingBar {
    public AppCompatRatingBar(Context context) {
        super(context);
    }
}
