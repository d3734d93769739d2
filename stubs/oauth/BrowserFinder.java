// Stand-in for the sign-in library's browser selection: the first installed app that opens web
// pages and that the matcher accepts, or null.
package oauth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Collections;

public final class BrowserFinder {
    private BrowserFinder() {
    }

    public static BrowserInfo findBrowser(Context context, BrowserMatchers.Matcher matcher) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            final String packageName = info.activityInfo.packageName;
            String version = "";
            try {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                version = packageInfo.versionName == null ? "" : packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            // Signature hashes are always empty here, whereas the library reads them from the
            // app's signing certificates, so a matcher that checks signatures never accepts.
            final BrowserInfo browser = new BrowserInfo(packageName, version, Collections.<String>emptySet());
            if (matcher.matches(browser)) {
                return browser;
            }
        }
        return null;
    }
}
