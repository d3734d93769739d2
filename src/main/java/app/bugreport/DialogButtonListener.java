/*
 * Dialog click listener that starts an asynchronous BugReporter with the title and message it was
 * created with, whichever button was pressed. It keeps the application context instead of the
 * given one and holds the view only weakly, so an activity or its views are not kept alive. The
 * static show method starts the same report without a dialog.
 */
package app.bugreport;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.lang.ref.WeakReference;

public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final Context context;
    public final WeakReference viewRef;
    public final CharSequence title;
    public final CharSequence message;

    public DialogButtonListener(Activity activity, CharSequence title, CharSequence message) {
        this(activity, activity.findViewById(android.R.id.content), title, message);
    }

    public DialogButtonListener(Context context, View view, CharSequence title, CharSequence message) {
        this.context = context.getApplicationContext();
        this.viewRef = new WeakReference(view);
        this.title = title;
        this.message = message;
    }

    public static void show(Context context, WeakReference reference, CharSequence title,
                            CharSequence message) {
        new BugReporter(context, reference, title, message).sendAsync();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        DialogButtonListener.show(context, viewRef, title, message);
    }

}
