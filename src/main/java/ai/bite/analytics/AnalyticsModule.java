/*
 * Exposes a React Native native module to JS under the name "Analytics"; the class itself adds no
 * methods or constants.
 */
package ai.bite.analytics;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AnalyticsModule extends ReactContextBaseJavaModule {
    public AnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS reaches this module under this name.
        return "Analytics";
    }
}
