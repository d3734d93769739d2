package readers;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import activitysupport.ScreenController;

/**
 * Calls the script callback for every tag that comes near while reader mode is on, with an object
 * holding the tag id (hex) and its technologies. Reader mode stays on until the script turns it
 * off.
 */
public final class TagDiscoveredCallback implements NfcAdapter.ReaderCallback {
    private final Context context;
    private final IXoneApp appData;
    private final ScreenController screen;
    private final IXoneObject self;
    private final Object callback;

    public TagDiscoveredCallback(Context context, IXoneApp appData, ScreenController screen, IXoneObject self, Object callback) {
        this.context = context;
        this.appData = appData;
        this.screen = screen;
        this.self = self;
        this.callback = callback;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        try {
            final NativeObject result = new NativeObject();
            ScriptableObject.putProperty(result, "id", TagCallbacks.toHex(tag.getId()));
            final String[] techList = tag.getTechList();
            final NativeArray technologies = new NativeArray(techList.length);
            for (int i = 0; i < techList.length; i++) {
                ScriptableObject.putProperty(technologies, i, techList[i]);
            }
            ScriptableObject.putProperty(result, "techList", technologies);
            ScriptCallbacks.call(self, callback, result);
        } catch (Exception e) {
            TagCallbacks.reportError(screen, e);
        }
    }
}
