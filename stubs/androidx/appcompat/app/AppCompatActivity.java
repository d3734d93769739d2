// Stand-in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity with the framework action bar.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    public AppCompatActivity() {
    }
}
