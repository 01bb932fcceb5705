// Stand-in for the support library's ActionBarActivity (appcompat-v7), which no registry here
// serves: only what SettingsBaseActivity calls, handed on to the platform's own action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Extends Activity directly, whereas appcompat's class is a FragmentActivity.
 */
public class ActionBarActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
