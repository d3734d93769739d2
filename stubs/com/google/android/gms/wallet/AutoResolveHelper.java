// Stand-in for com.google.android.gms.wallet.AutoResolveHelper: hands a payment task's outcome back to the activity as an activity result (RESULT_OK with the payment data, or RESULT_ERROR with the status).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;
    static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : data.getParcelableExtra(EXTRA_STATUS, Status.class);
    }

    public static void resolveTask(Task<PaymentData> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(new OnCompleteListener<PaymentData>() {
            @Override
            public void onComplete(Task<PaymentData> done) {
                Intent data = new Intent();
                int resultCode;
                if (done.isSuccessful()) {
                    resultCode = Activity.RESULT_OK;
                    if (done.getResult() != null) {
                        data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, done.getResult().toJson());
                    }
                } else {
                    resultCode = RESULT_ERROR;
                    Exception e = done.getException();
                    // A failure only becomes a RESULT_ERROR status here. For a resolvable failure
                    // the library would first show the resolution screen, and that never happens
                    // in this stub.
                    Status status = e instanceof ApiException ? ((ApiException) e).getStatus()
                            : new Status(CommonStatusCodes.INTERNAL_ERROR, e == null ? null : e.getMessage());
                    data.putExtra(EXTRA_STATUS, status);
                }
                try {
                    activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                            .send(resultCode);
                } catch (PendingIntent.CanceledException ignored) {
                    // the activity is gone
                }
            }
        });
    }
}
