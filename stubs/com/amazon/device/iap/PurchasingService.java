// Stand-in for com.amazon.device.iap.PurchasingService: the app store's purchasing calls; there is no store here, so every request is answered NOT_SUPPORTED (nothing is ever bought).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {

    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    /** A new request id; the listener gets the reply made for it on the main thread. */
    private static RequestId answer(Consumer<RequestId> reply) {
        final RequestId id = new RequestId();
        if (sListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> reply.accept(id));
        }
        return id;
    }

    public static RequestId getUserData() {
        return answer(id -> sListener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.NOT_SUPPORTED)));
    }

    public static RequestId purchase(String sku) {
        return answer(id -> sListener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED)));
    }

    public static RequestId getProductData(Set<String> skus) {
        return answer(id -> sListener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.NOT_SUPPORTED)));
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        return answer(id -> sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED)));
    }
}
