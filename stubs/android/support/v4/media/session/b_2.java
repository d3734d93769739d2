// Stand-in for the R8-made helper that the app's build placed in android.support.v4.media.session (class b, method a): a cast of its argument to a class the shrinker removed, whose result nothing uses; it does nothing.
package android.support.v4.media.session;

public final class b_2 {

    private b_2() {
    }

    public static void a(Object object) {
    }
}
