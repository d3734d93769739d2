/*
 * Records whether a requested network became available, so another thread can block in
 * awaitAvailable until onAvailable or onUnavailable sets done. The remaining overrides only
 * delegate to the superclass and change no state.
 */
package app.callbacks;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Both flags are volatile because they are written on the connectivity callback thread and
     * read by the polling thread.
     */
    public volatile boolean available;
    public volatile boolean done;

    public NetworkAvailabilityCallback() {
        super();
    }

    /**
     * Polls done every 100 ms and returns the flag boxed; if neither onAvailable nor onUnavailable
     * is ever called, the loop never ends except by interruption.
     */
    public Boolean awaitAvailable() throws InterruptedException {
        for(;;){
            if(done)
                break;

            Thread.sleep(100);
        }

        return available;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        available = true;
        done = true;
    }

    @Override
    public void onBlockedStatusChanged(Network network, boolean blocked) {
        super.onBlockedStatusChanged(network, blocked);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        available = false;
        done = true;
    }
}
