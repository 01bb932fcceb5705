/*
 * Builds SelectorSettingsActivity on its own, with no connection made first, and checks that the
 * next activity it starts, as Robolectric records it, is StartupActivity.
 */
package com.obmelio.jp.onkyoremote.view.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.obmelio.jp.onkyoremote.view.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A settings screen that Android brings back after the process died: no Iscp exists yet. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWithoutIscpTest {
    @Test
    public void aSettingsListWithoutAnIscpSendsTheUserToTheStartup() {
        // setup runs create through resume, so any of those steps may start StartupActivity.
        Robolectric.buildActivity(SelectorSettingsActivity.class).setup();
        assertEquals(StartupActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
