/*
 * Contract for a screen that shows one data object, joining camera and runtime permission
 * callbacks, view lookup by name, screen state, selection and error reporting with window,
 * activity, keyboard and refresh operations. Many methods copy Activity signatures (getIntent,
 * getWindow, startActivityForResult, runOnUiThread), so an Activity-backed implementation can pass
 * them through. Opening or editing an object view returns a CompletedFuture. Shutdown stages are
 * separate flags (closing, closed, destroying, destroyed, disposed, released), so callers must
 * check the one they mean.
 */
package activitysupport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import app.permissions.PermissionRequestHandler;

import com.pelvera.interfaces.IXoneObject;

import actions.ActionEvent;

import java.util.Set;

import futures.CompletedFuture;

public interface ScreenController extends CameraPermissionCallback, PermissionRequestHandler, ViewLocator, ScreenState, Selectable, ErrorReporter {
    Context getApplicationContext();

    IXoneObject getDataObject();

    EventListener getViewHost();

    Handler getHandler();

    Integer getPendingResult();

    int getRequestCode();

    Intent getIntent();

    int getMaxScreenHeight();

    int getMaxScreenWidth();

    PackageManager getPackageManager();

    Window getWindow();

    void resizeWindow(int width, int height);

    void setResult2(int resultCode, Intent data);

    void setAdapter(ActionEvent adapterAction);

    void setCurrentTab(int tabIndex);

    void setPermissions(Set requiredPermissions);

    void setEnabledItems(boolean isEnabled, Set items);

    void setInteractive(boolean interactive);

    void setOrientation2(int orientation);

    void setPanel(ActionEvent actionEvent);

    void setPropertyText(IXoneObject xoneObject, String controlName, CharSequence text);

    void setSelectedView(View selected);

    void setTitle(String title);

    /**
     * Takes Object varargs, as do hideSoftwareKeyboard, pickFile and executeActionAfterDelay, so
     * argument count and types are checked only at run time.
     */
    int showSoftwareKeyboard(Object... viewRefs);

    int hideSoftwareKeyboard(Object... viewRefs);

    int pickFile(Object... params);

    CompletedFuture getObjectView(IXoneObject xoneObject);

    /**
     * Unlike getObjectView, takes a request code, the same pairing startActivityForResult and
     * editObjectForResult use.
     */
    CompletedFuture createObjectView(IXoneObject xoneObject, int requestCode);

    boolean isDestroyed2();

    boolean isLoading();

    void refresh();

    int relayout();

    void release();

    void runOnUiThread(Runnable runnable);

    void showDialog2(int code, CharSequence title, CharSequence message);

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);

    int executeActionAfterDelay(Object... args);

    boolean isVisible();

    boolean isDestroyed();

    boolean isClosing();

    boolean isClosed();

    boolean isDestroying();

    boolean isDisposed();

    boolean isReleased();

    boolean isInactive();

    boolean isMediaControllerDisabled();

    void setSelectedPropName(String propName);

    void setWaitMode(int mode);

    void updateFieldValue(IXoneObject object, String propName, String value);

    /**
     * Takes a typed Set<String> of property names, while refreshProperties and the other Set
     * parameters here are raw.
     */
    void refreshOwners(boolean full, Set<String> propNames);

    void refreshProperties(boolean full, Set propNames);

    void reload();

    CompletedFuture editObject(IXoneObject object);

    CompletedFuture editObjectForResult(IXoneObject object, int requestCode);

    void showErrorMessage(String message);

    void showException(Exception e);
}
