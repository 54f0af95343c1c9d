package ai.bite.biteapp;

import ai.bite.analytics.AnalyticsPackage;
import ai.bite.crashlytics.CrashlyticsHelperPackage;
import ai.bite.imageservice.ImageServicePackage;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: hosts the JS app and hands React Native the packages of its native modules.
 */
public class MainActivity extends ReactActivity {
    /**
     * The name of the main component registered from JS, used to schedule its rendering.
     */
    @Override
    protected String getMainComponentName() {
        return "biteapp";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
            new MainReactPackage(),
            new AnalyticsPackage(),
            new CrashlyticsHelperPackage(),
            new ImageServicePackage());
    }
}
