// Stand-in for com.amazon.device.iap.model.RequestId: the id of one store request.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String mValue = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return mValue;
    }
}
