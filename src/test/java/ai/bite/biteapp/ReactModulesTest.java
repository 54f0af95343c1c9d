/*
 * Checks that MainActivity's packages register the expected native modules and that
 * CrashlyticsHelper reports a JS error as a non-fatal exception tied to the user set earlier.
 */
package ai.bite.biteapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.bite.crashlytics.CrashlyticsHelperModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    @Test
    public void mainActivityPackagesRegisterTheModulesUnderTheirNames() {
        // BridgeExample collects modules into a LinkedHashMap, so this list also fixes the order
        // of MainActivity's packages.
        assertEquals(Arrays.asList("Analytics", "CrashlyticsHelper", "ImageService"),
                Arrays.asList(BridgeExample.modules().keySet().toArray()));
    }

    @Test
    public void crashlyticsHelperReportsUserAndNonFatalException() {
        CrashlyticsHelperModule crashlytics =
                (CrashlyticsHelperModule) BridgeExample.modules().get("CrashlyticsHelper");
        crashlytics.setUserID("user-42");
        crashlytics.logJSException("undefined is not a function");

        // Robolectric's ShadowLog records android.util.Log calls, so the report shows up as one
        // entry under the tag "Crashlytics".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.contains("user-42"));
        assertEquals(RuntimeException.class, logs.get(0).throwable.getClass());
        assertEquals("undefined is not a function", logs.get(0).throwable.getMessage());
    }
}
