/*
 * Watches one path for change, move, create and delete events and reports each to a script
 * callback through XOneJavascript, with a name such as "modify" or "folderCreated" and the
 * affected path. Directory events are recognised by the ISDIR bit combined with the base event.
 * Any exception, including the one thrown for an event value not listed, is shown through the
 * application's ScreenController or printed when there is none.
 */
package app.callbacks;

import android.os.FileObserver;

import com.pelvera.android.javascript.XOneJavascript;

import java.io.File;

import activitysupport.AppContext;
import activitysupport.ScreenController;

public final class FileEventObserver extends FileObserver {
    /** inotify's IN_ISDIR, which the platform adds to the event of a directory. */
    public static final int ISDIR = 0x40000000;
    /**
     * Source of the fragment manager used to show errors from callbacks.
     */
    public final AppContext app;
    /**
     * Can be swapped with setCallback while watching; the next event goes to the new callback.
     */
    public Object callback;

    /**
     * The mask limits the events the platform delivers to the seven listed here, plus the
     * IN_IGNORED and ISDIR bits the kernel may add.
     */
    public FileEventObserver(final AppContext app, final File file, final Object callback) {
        super(file.getAbsolutePath(), FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
        this.app = app;
        this.callback = callback;
    }

    public void setCallback(Object callback) {
        this.callback = callback;
    }

    @Override
    public void onEvent(final int event, final String path) {
        try {
            // The event is matched as a whole value, so a base event carrying any extra bit other
            // than the combinations below lands in default.
            switch (event) {
                case FileObserver.MODIFY:
                    XOneJavascript.callObject(callback, "modify", path);
                    return;
                case FileObserver.MOVED_FROM:
                    XOneJavascript.callObject(callback, "movedFrom", path);
                    return;
                case FileObserver.MOVED_TO:
                    XOneJavascript.callObject(callback, "movedTo", path);
                    return;
                case FileObserver.CREATE:
                    XOneJavascript.callObject(callback, "create", path);
                    return;
                case FileObserver.DELETE:
                    XOneJavascript.callObject(callback, "delete", path);
                    return;
                case FileObserver.DELETE_SELF:
                    XOneJavascript.callObject(callback, "deleteSelf", path);
                    return;
                case FileObserver.MOVE_SELF:
                    XOneJavascript.callObject(callback, "moveSelf", path);
                    return;
                // inotify IN_IGNORED: the watch was removed
                case 32768:
                    return;
                // The base event combined with ISDIR marks a directory rather than a file.
                case (FileObserver.CREATE | ISDIR):
                    XOneJavascript.callObject(callback, "folderCreated", path);
                    return;
                case (FileObserver.DELETE | ISDIR):
                    XOneJavascript.callObject(callback, "folderDeleted", path);
                    return;
                // Moved directories report the same names as moved files, so the callback cannot
                // tell them apart.
                case (FileObserver.MOVED_FROM | ISDIR):
                    XOneJavascript.callObject(callback, "movedFrom", path);
                    return;
                case (FileObserver.MOVED_TO | ISDIR):
                    XOneJavascript.callObject(callback, "movedTo", path);
                    return;
                // Thrown into the catch below, so an unexpected event is shown as an error rather
                // than escaping the observer thread.
                default:
                    throw new IllegalStateException("Unknown file event " + event);
            }

        } catch (final Exception e) {
            // The fragment manager is cast without a type check, so it must be a ScreenController
            // or null.
            final ScreenController manager = (ScreenController) app.getFragmentManager();
            if (manager == null) {
                e.printStackTrace();
                return;
            }
            manager.showError(e);
        }
    }
}
