package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for AndroidX Browser's CustomTabsIntent: opens the page in the device's browser with
 * a plain ACTION_VIEW intent (no custom tab).
 */
public final class CustomTabsIntent {
    public final Intent intent;

    CustomTabsIntent(final Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(final Context context, final Uri url) {
        intent.setData(url);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static final class Builder {
        public Builder() {
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW));
        }
    }
}
