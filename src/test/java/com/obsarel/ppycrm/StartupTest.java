/*
 * Robolectric checks of app start: the started MainActivity must belong to CargoApp.instance and
 * answer an unknown method as not implemented. After Host.run(1300) it must carry a task
 * description labelled Cargo in red, and a saved language must reach both the running activity and
 * the next one started.
 */
package com.obsarel.ppycrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager.TaskDescription;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void appStartsAndAnswersUnknownMethodsNotImplemented() throws Exception {
        Host.grantManifestPermissions();
        MainActivity activity = Host.start().get();
        assertSame(CargoApp.instance, activity.getApplication());

        assertTrue(Host.call(activity, "noSuchMethod", null).notImplemented);

        Host.run(1300);
        // mTaskDescription is Activity's own field, read by reflection to see the label and colour
        // last set on it.
        TaskDescription description = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals("Cargo", description.getLabel());
        assertEquals(Color.RED, description.getPrimaryColor());
    }

    @Test
    public void savedLanguageIsAppliedNowAndAtTheNextStart() {
        MainActivity activity = Host.start().get();
        Host.call(activity, "jumpToSaveAppLanguageToUserDefaults", "fr");

        assertEquals("fr", SPUtil.getString("language"));
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // A fresh start must also come up in French, not only the activity that took the call.
        MainActivity next = Host.start().get();
        assertEquals("fr", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
