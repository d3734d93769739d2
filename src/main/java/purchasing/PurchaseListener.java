/*
 * Receives every answer from the Amazon in-app purchasing service and forwards it to the current
 * AmazonAppStore script object. attach may be called again to switch the target. Each callback
 * reads the target once under the lock and passes the response to the setter that matches its
 * kind. Responses that arrive before any attach are dropped.
 */
package purchasing;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import com.pelvera.android.script.runtimeobjects.AmazonAppStore;

/**
 * The one listener registered with the app store per process; it hands each answer to the
 * AmazonAppStore script object attached last.
 */
public class PurchaseListener implements PurchasingListener {
    private AmazonAppStore store;

    /**
     * The lock makes a target attached on one thread visible to the callbacks, which may run on
     * another.
     */
    public synchronized void attach(AmazonAppStore store) {
        this.store = store;
    }

    private synchronized AmazonAppStore getStore() {
        return store;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // The target is read once into a local, so a concurrent attach cannot change it between
        // the null check and the call.
        AmazonAppStore target = getStore();
        if (target != null)
            target.setUserDataResponse(response);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        AmazonAppStore target = getStore();
        if (target != null)
            target.setProductDataResponse(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        AmazonAppStore target = getStore();
        if (target != null)
            target.setPurchaseResponse(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        AmazonAppStore target = getStore();
        if (target != null)
            target.setPurchaseUpdatesResponse(response);
    }
}
