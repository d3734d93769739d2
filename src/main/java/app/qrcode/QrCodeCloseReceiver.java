/*
 * Broadcast receiver that finishes a QR code scan activity when it receives the action
 * "qrcode_scan_activity_close". The activity is held through a weak reference, so the receiver
 * does not keep it alive. getActivity returns null once the activity is collected, finishing or
 * destroyed, and the broadcast is then ignored.
 */
package app.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.hotswap.activities.QrCodeScanActivity;

import intents.IntentExtras;

import java.lang.ref.WeakReference;

public final class QrCodeCloseReceiver extends BroadcastReceiver {

    public final WeakReference activityRef;

    public QrCodeCloseReceiver(QrCodeScanActivity activity) {
      this.activityRef = new WeakReference(activity);
    }

    public final QrCodeScanActivity getActivity(){
        QrCodeScanActivity activity = (QrCodeScanActivity) this.activityRef.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

      final Activity activity = getActivity();
      if(activity == null) {
        return;
      }

      String action = IntentExtras.getAction(intent, null);
      if(TextUtils.equals("qrcode_scan_activity_close", action) == false) {
          return;
      }

      activity.finish();
    }
  }
