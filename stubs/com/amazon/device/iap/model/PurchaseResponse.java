// Stand-in for com.amazon.device.iap.model.PurchaseResponse: the store's answer to a request, with its status.
package com.amazon.device.iap.model;

public final class PurchaseResponse {

    /** How the request ended. */
    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    @Override
    public String toString() {
        return "PurchaseResponse: requestId " + mRequestId + ", requestStatus " + mRequestStatus;
    }
}
