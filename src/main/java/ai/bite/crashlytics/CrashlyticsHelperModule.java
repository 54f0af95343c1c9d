/*
 * Gives JavaScript access to Crashlytics under the name "CrashlyticsHelper". JavaScript can tag
 * crash reports with a user identifier, and it can record a JavaScript error message as a logged
 * exception without crashing the app. The module exports no constants.
 */
package ai.bite.crashlytics;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Map;

public class CrashlyticsHelperModule extends ReactContextBaseJavaModule {
    public CrashlyticsHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setUserID(String userID) {
        Crashlytics.setUserIdentifier(userID);
    }

    @ReactMethod
    public void logJSException(String message) {
        // Wraps the message in a new RuntimeException so that Crashlytics can record it as an
        // exception; the recorded stack trace is the native call site, so the message text is the
        // only JavaScript detail kept.
        Crashlytics.logException(new RuntimeException(message));
    }

    @Override
    public Map<String, Object> getConstants() {
        // Returning null exports no constants to JavaScript.
        return null;
    }

    @Override
    public String getName() {
        return "CrashlyticsHelper";
    }
}
