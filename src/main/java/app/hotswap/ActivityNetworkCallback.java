/*
 * Tells a SetupActivity to refresh its status when a network becomes available, or when link
 * properties change and the activity reports a changed IP. The activity is held through a
 * WeakReference, so this callback does not keep it alive. getActivity returns null once the
 * activity is collected or destroyed, and then both callbacks do nothing.
 */
package app.hotswap;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.pelvera.android.hotswap.activities.SetupActivity;

import java.lang.ref.WeakReference;

public final class ActivityNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final WeakReference activityRef;
    
    public ActivityNetworkCallback(SetupActivity activity) {
        this.activityRef = new WeakReference(activity);
    }
    
    public final SetupActivity getActivity() {
        SetupActivity activity = (SetupActivity)this.activityRef.get();
        if (activity == null) {
            return null;
        } else {
            // A destroyed activity is treated the same as a collected one, so no refresh reaches
            // it.
            return activity.isDestroyedCompat()? null: activity;
        }
    }
    
    @Override
    public void onAvailable(Network n) {
        SetupActivity activity = this.getActivity();
        if (activity != null) {
            activity.refreshStatus();
        }
    }
    
    @Override
    public void onLinkPropertiesChanged(Network n, LinkProperties linkProperties) {
        SetupActivity activity = this.getActivity();
        if (activity == null)
            return;
        
        if (activity.hasIpChanged(linkProperties)) {
            activity.refreshStatus();
        }
    }
}
