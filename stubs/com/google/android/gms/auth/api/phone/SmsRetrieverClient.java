// Stand-in for com.google.android.gms.auth.api.phone.SmsRetrieverClient: starting the retriever
// succeeds at once; a matching SMS then arrives as a SMS_RETRIEVED broadcast that the host delivers.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient(Context context) {
    }

    public Task<Void> startRetriever() {
        return Tasks.forResult(null);
    }
}
